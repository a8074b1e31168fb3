/*
 * Base for a loaded project. It ties a name to its address root, a tag database and a ConfigSource
 * that owns the networks. The constructor registers the project under its name and builds the
 * ConfigSource; subclasses supply loading, saving and database creation through the abstract
 * methods. Lifecycle calls hand off to the ConfigSource and set the holder state: start sets 3 and
 * stop sets 1. shutdown runs stop and then dispose, which removes the networks and discards the
 * database. Settings fall back from project tags to global config, and addresses below the project
 * are resolved network by network.
 */
package com.brinono.cgate.project;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.config.ConfigUnknownParameterException;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.tag.TagUpdateException;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.AddressMatchSet;
import unnamed.ComponentRegistry;
import unnamed.ConfigItem;
import unnamed.ConfigSource;
import unnamed.ManagedObject;
import unnamed.GlobalConfig;
import unnamed.TagDatabase;
import unnamed.TagHolder;

/**
 * A loaded project: its tag database, its settings and its networks.
 */
public abstract class Project extends TagHolder
{
    public String name;
    /** The base that addresses of the project's objects resolve against, "//NAME". */
    public String objectRoot;
    public TagDatabase tagDatabase;
    /** Level values resolved from tag names, keyed by scope and tag name. */
    public Hashtable<String, Integer> cache = new Hashtable<String, Integer>();
    private ConfigSource configSource;

    public Project(String name)
    {
        this.name = name;
        // For a project named Home this gives "//Home", which is also the name given to the
        // signature.
        this.objectRoot = "//" + name;
        signature.setName(objectRoot, null, false);
        configSource = new ConfigSource(this);
        // Registration happens in the constructor, so every instance is registered under its name,
        // including one that is never opened.
        ComponentRegistry.register(name, this);
    }

    public abstract TagDatabase getTagDatabase();

    public abstract void setTagDatabase(TagDatabase tagDatabase);

    public abstract void open(String fileName) throws ProjectException;

    public abstract void createTagDatabase();

    public abstract void saveConfig() throws ProjectException;

    public abstract void loadConfig() throws ProjectException;

    protected void discardTagDatabase()
    {
        if (tagDatabase != null)
        {
            // reset runs before the reference is cleared; with no database, reset is skipped but
            // the field still ends null.
            tagDatabase.reset();
        }
        tagDatabase = null;
    }

    protected void closeDatabase()
    {
        // Closing here only discards the database; the method is protected and not final, so a
        // subclass can override it to do more.
        discardTagDatabase();
    }

    /**
     * Creates an empty tag database for a project that is not loaded from a store.
     */
    public void initialise()
    {
        // What an empty database holds is left to the subclass's createTagDatabase; state 3 is the
        // same value that start sets.
        createTagDatabase();
        setState(3);
    }

    /**
     * Builds the networks from the tag database (or the networks file, as configured).
     */
    public void refresh()
    {
        configSource.loadNetworks();
    }

    public void start()
    {
        configSource.startAll();
        // The state is set only after startAll returns, so an exception from startAll leaves the
        // state unchanged.
        setState(3);
    }

    public void stop()
    {
        configSource.closeAll();
        // As in start, the state changes to 1 only after closeAll returns.
        setState(1);
    }

    public void releaseResources()
    {
        configSource.removeAllNetworks();
    }

    public void dispose()
    {
        releaseResources();
        closeDatabase();
    }

    public void shutdown()
    {
        // stop runs first, so the networks are closed before dispose removes them and discards the
        // database.
        stop();
        dispose();
    }

    public final ConfigSource getConfigSource()
    {
        return configSource;
    }

    public final Vector<CBusBaseNetwork> getNetworks()
    {
        // Returns the ConfigSource's own vector, not a copy, so changes made through it change the
        // project's networks.
        return configSource.networks;
    }

    public final int getUnitCount()
    {
        // Sums the per-network unit counts; with no networks the result is 0.
        int count = 0;
        for (Enumeration<CBusBaseNetwork> e = configSource.networks.elements(); e.hasMoreElements(); )
        {
            count += e.nextElement().getUnitCount();
        }
        return count;
    }

    public final String getNetworksFile()
    {
        // A project named Home gives "home.networks"; toLowerCase uses the default locale.
        return name.toLowerCase() + ".networks";
    }

    /**
     * A project setting, else the global setting, else the default.
     */
    public final String getConfigValue(String key, String defaultValue)
    {
        // A project item whose value is null counts as absent, so the global lookup, given
        // defaultValue, decides instead.
        ConfigItem item = findProperty(key);
        if (item != null && item.value != null)
        {
            return item.value;
        }
        return GlobalConfig.get(key, defaultValue);
    }

    public ConfigItem findProperty(String key)
    {
        try
        {
            // A ConfigUnknownParameterException from the lookup becomes null, so callers test for
            // null instead of catching.
            return tags.get(key);
        }
        catch (ConfigUnknownParameterException ex)
        {
            return null;
        }
    }

    public final void updateUnitTags(CBusBaseNetwork network, CBusUnit unit)
            throws ProjectTagUpdateException
    {
        TagDatabase db = getTagDatabase();
        // With no tag database the unit update is skipped and no exception is thrown.
        if (db == null)
        {
            return;
        }
        try
        {
            db.updateUnit(network, unit, null);
        }
        catch (TagUpdateException ex)
        {
            // Only the message is carried over; the TagUpdateException itself is not attached as a
            // cause.
            throw new ProjectTagUpdateException(ex.getMessage());
        }
    }

    /**
     * The level value named by a tag within a scope (the address of a network variable).
     * @throws NumberFormatException if no such level tag exists
     */
    public final int resolveLevelTag(String tagName, String scope)
    {
        // Scope "S" and tag "Bright" give the key "S/Bright"; because the scope is part of the
        // key, the same tag name in two scopes is cached separately.
        String key = scope + "/" + tagName;
        Integer value = cache.get(key);
        // A hit never reaches the database; this method adds entries to cache but never removes
        // them.
        if (value == null)
        {
            TagDatabase db = getTagDatabase();
            if (db == null)
            {
                // Thrown as NumberFormatException, so a caller parsing a level handles a missing
                // database the same way as an unparseable number.
                throw new NumberFormatException("No tag database");
            }
            // Hashtable rejects null values, so a null from getLevelValue makes the put below
            // throw NullPointerException.
            value = db.getLevelValue(tagName, scope);
            cache.put(key, value);
        }
        return value;
    }

    /**
     * An address below the project starts with a network name, or "*" for every network.
     */
    @Override
    public void visitAddress(StringTokenizer tokens, boolean create, AddressMatchSet matches, boolean inCommand, String option)
            throws AddressParseException
    {
        // An address that ends at the project, with nothing after its root, matches the project
        // itself.
        if (!tokens.hasMoreTokens())
        {
            matches.add(this);
            return;
        }
        String token = tokens.nextToken();
        if (token.equals("*"))
        {
            String rest = tokens.hasMoreTokens() ? tokens.nextToken("") : "";
            for (Enumeration<CBusBaseNetwork> e = configSource.networks.elements(); e.hasMoreElements(); )
            {
                e.nextElement().visitAddress(new StringTokenizer(rest, "/"), create, matches, inCommand, option);
            }
            // A "*" with no networks adds no matches and throws nothing.
            return;
        }
        ManagedObject network = configSource.getNetworkByName(token);
        if (network == null)
        {
            // An unknown network name fails the whole lookup instead of matching nothing.
            throw new DoesNotExistException("No network " + token);
        }
        // The same tokenizer carries on, so the network reads the tokens that follow its name.
        network.visitAddress(tokens, create, matches, inCommand, option);
    }
}
