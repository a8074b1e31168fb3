/*
 * Holds one shared table of parameter definitions, built from the PARAMETERS rows, together with
 * their global values. The single instance is built when the class loads. initialise rebuilds the
 * table, load fills values from a file, setValue changes a value while running (globally or in a
 * project's ConfigContext), and getValue reads a global value with a fallback the caller supplies.
 * A null value means unset: load without keep and writeDefault both clear values this way, and
 * readers then get their own fallback.
 */
package unnamed;

import com.brinono.cgate.config.ConfigException;
import com.brinono.cgate.config.ConfigFileNotFoundException;
import com.brinono.cgate.config.ConfigUnknownParameterException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The configuration parameters and their global values. The configuration file holds one
 * "name=value" per line; empty lines and lines starting with "#" are skipped.
 */
public final class ConfigRegistry
{

    private ConfigRegistry()
    {
        // Insertion order is kept, so getNames and writeDefault follow the order of the PARAMETERS
        // rows. The synchronized wrapper guards single gets and puts, while every iteration below
        // locks the map itself.
        definitions = Collections.synchronizedMap(new LinkedHashMap<String, ConfigItem>());
        initialise();
    }

    /**
     * Defines every parameter with its default; all values are unset.
     */
    public final void initialise()
    {
        // Held across clear and refill, so a reader that iterates under the same lock never sees a
        // half-built table.
        synchronized(definitions)
        {
            // Fresh items replace the old ones, so every value set earlier is dropped, and an item
            // reference taken from definitions before this call is no longer the live one.
            definitions.clear();
            for(int i = 0; i < PARAMETERS.length; i++)
                definitions.put(PARAMETERS[i][0], new ConfigItem(PARAMETERS[i][0], PARAMETERS[i][1], PARAMETERS[i][2]));
        }
    }

    /**
     * Reads a configuration file. A line without "=", or naming no known parameter, is reported in
     * the result's errors and skipped; with strict set it fails the load instead. Unless keep is set,
     * parameters the file does not name go back to their defaults.
     */
    public final MethodResult load(String s, boolean strict, boolean keep)
        throws ConfigException
    {
        MethodResult methodresult = new MethodResult(true);
        BufferedReader bufferedreader;
        try
        {
            // A missing file fails here, before any value is cleared, so on this path keep makes
            // no difference.
            bufferedreader = new BufferedReader(new FileReader(s));
        }
        catch(FileNotFoundException filenotfoundexception)
        {
            throw new ConfigFileNotFoundException((new StringBuilder("Config file not found: ")).append(s).toString());
        }
        try
        {
            if(!keep)
                synchronized(definitions)
                {
                    // The loop body is empty: the update clause sets each value to null, so
                    // getValue returns its caller's fallback. The lock is needed because the
                    // synchronized wrapper does not guard iteration.
                    for(Iterator<ConfigItem> iterator = definitions.values().iterator(); iterator.hasNext(); iterator.next().value = null);
                }
            // Counts every line from 1, blank and comment lines included, so the reported number
            // matches the file.
            int i = 0;
            String s1;
            while((s1 = bufferedreader.readLine()) != null)
            {
                i++;
                // Trimming first means indented comments and lines of only spaces are skipped too;
                // error text still shows the untrimmed line.
                String s2 = s1.trim();
                if(s2.length() == 0 || s2.startsWith("#"))
                    continue;
                int j = s2.indexOf('=');
                String s3 = null;
                if(j <= 0)
                {
                    s3 = (new StringBuilder("line ")).append(i).append(": ").append(s1).toString();
                } else
                {
                    // Name and value are trimmed separately, so "sync.interval = 300 " sets "300",
                    // and "name=" sets an empty string. A later line for the same name overwrites
                    // an earlier one.
                    String s4 = s2.substring(0, j).trim();
                    ConfigItem configitem = definitions.get(s4);
                    // Unknown names are only reported; they are never added to definitions.
                    if(configitem == null)
                        s3 = (new StringBuilder("line ")).append(i).append(": unknown parameter ").append(s4).toString();
                    else
                        configitem.value = s2.substring(j + 1).trim();
                }
                if(s3 != null)
                {
                    // This ConfigException is not caught by the IOException handler below. The
                    // finally block still closes the reader, and values set by earlier lines stay
                    // set.
                    if(strict)
                        throw new ConfigException(s3);
                    methodresult.errors.add(s3);
                }
            }
        }
        catch(IOException ioexception)
        {
            // Read failures are wrapped with the file name and the I/O message.
            throw new ConfigException((new StringBuilder("Can not read config file ")).append(s).append(": ").append(ioexception.getMessage()).toString());
        }
        finally
        {
            // Close failures are ignored, so they can not replace the result or an exception
            // already leaving the method.
            try
            {
                bufferedreader.close();
            }
            catch(IOException ioexception1)
            {
            }
        }
        return methodresult;
    }

    /**
     * Writes a configuration file holding every parameter that has a default, at its default, and
     * sets all values back to their defaults.
     */
    public final void writeDefault(String s)
        throws ConfigException
    {
        try
        {
            // FileWriter creates or truncates the file; a failure to open it is wrapped below like
            // a write failure.
            PrintWriter printwriter = new PrintWriter(new FileWriter(new File(s)));
            printwriter.println("# Configuration: one name=value per line.");
            synchronized(definitions)
            {
                for(Iterator<ConfigItem> iterator = definitions.values().iterator(); iterator.hasNext();)
                {
                    ConfigItem configitem = iterator.next();
                    // Every value is cleared here, including those of rows that are not written.
                    configitem.value = null;
                    // Rows whose default is null, such as project.path and init, are left out. An
                    // empty default like event-printer's is written as "event-printer=".
                    if(configitem.defaultValue != null)
                        printwriter.println((new StringBuilder(configitem.name)).append("=").append(configitem.defaultValue).toString());
                }
            }
            printwriter.close();
            // PrintWriter swallows IOExceptions, so checkError after close is the only way a
            // failed write shows. It is rethrown as an IOException to share the wrapping below.
            if(printwriter.checkError())
                throw new IOException("write failed");
        }
        catch(IOException ioexception)
        {
            throw new ConfigException((new StringBuilder("Can not write config file ")).append(s).append(": ").append(ioexception.getMessage()).toString());
        }
    }

    public final Iterator<String> getNames()
    {
        synchronized(definitions)
        {
            // The names are copied under the lock, so callers iterate a snapshot that later
            // changes to the map can not disturb.
            return (new ArrayList<String>(definitions.keySet())).iterator();
        }
    }

    /**
     * A copy of the parameter, with its current global value.
     */
    public final ConfigItem getItem(String s)
        throws ConfigException
    {
        ConfigItem configitem = definitions.get(s);
        if(configitem == null)
            throw new ConfigUnknownParameterException((new StringBuilder("Unknown parameter: ")).append(s).toString());
        // Being a copy, changing or releasing it leaves the registry untouched, and later changes
        // to the registry do not reach it.
        return new ConfigItem(configitem);
    }

    /**
     * Sets a parameter: in the given project's settings when it is a project parameter, otherwise
     * globally. Parameters read only at start-up can not be set.
     */
    public final void setValue(String s, String s1, ConfigContext configcontext)
        throws ConfigException
    {
        ConfigItem configitem = definitions.get(s);
        if(configitem == null)
            throw new ConfigUnknownParameterException((new StringBuilder("Unknown parameter: ")).append(s).toString());
        // Rows with an empty flag string, such as command-port, are refused here; unknown names
        // have already failed above.
        if(!configitem.isUpdatable())
            throw new ConfigException((new StringBuilder("Parameter can only be set in the config file: ")).append(s).toString());
        // Only the p flag routes a value to the context; isNetworkParameter is not consulted. With
        // a null context even a project parameter is set globally.
        if(configcontext != null && configitem.projectParameter)
        {
            // An existing entry is changed in place. Otherwise ConfigContext.add copies the
            // definition, global value included, and the copy's value is overwritten, so the
            // global value stays as it was.
            if(configcontext.contains(s))
                configcontext.get(s).value = s1;
            else
                configcontext.add(configitem).value = s1;
        } else
        {
            configitem.value = s1;
        }
    }

    public final boolean isProjectParameter(String s)
    {
        ConfigItem configitem = definitions.get(s);
        // Unknown names answer false instead of throwing, unlike setValue and getItem.
        return configitem != null && configitem.projectParameter;
    }

    public final boolean isNetworkParameter(String s)
    {
        ConfigItem configitem = definitions.get(s);
        return configitem != null && configitem.networkParameter;
    }

    /**
     * The global value of a parameter, or the given default when it is unknown or unset.
     */
    final String getValue(String s, String s1)
    {
        // Unknown and unset look the same to the caller, and the definition's own default is not
        // used; e.g. getValue("sync.interval", "600") returns "600" until a file or setValue sets
        // a value.
        ConfigItem configitem = definitions.get(s);
        if(configitem == null || configitem.value == null)
            return s1;
        return configitem.value;
    }

    /**
     * Callers that iterate this map must lock it, as the methods here do.
     */
    public final Map<String, ConfigItem> definitions;

    // name, default, flags: u = may be set while running, p = a project may set it,
    // n = a network may set it, o = obsolete.
    private static final String PARAMETERS[][] = {
        {"cgate-name", "Home Gateway", ""},
        {"global-event-level", "5", ""},
        {"command-port", "20023", ""},
        {"command.encoding", "utf-8", ""},
        {"command.show-time", "no", ""},
        {"command.show-responses", "yes", ""},
        {"accept-connections-from", "all", "u"},
        {"console.enable-commands", "yes", ""},
        {"event-mode", "server", ""},
        {"event-host", "localhost", ""},
        {"event-port", "20024", ""},
        {"event-printer", "", ""},
        {"use-event-file", "yes", ""},
        {"event-filename", "event.log", ""},
        {"event-file.split", "no", ""},
        {"event-file.split-size", "0", ""},
        {"event-file.split-count", "0", ""},
        {"event-file.buffer-size", "2000", ""},
        {"event-file.startup-dump", "yes", ""},
        {"heartbeat-time", "0", ""},
        {"use-load-change-port", "no", ""},
        {"load-change-port", "20025", ""},
        {"use-config-change-port", "no", ""},
        {"config-change-port", "20026", ""},
        {"ccp.display-oids", "yes", ""},
        {"ccp.display-state", "yes", ""},
        {"config-path", "config", ""},
        {"unitcatalog.directory", "unitspec", ""},
        {"unitcatalog.filename", "cbusunits.xml", ""},
        {"pp.spec-base-directory", "unitspec/", ""},
        {"project.dir", "projects", ""},
        {"project.store", "file", ""},
        {"project.path", null, ""},
        {"project.default", "system", ""},
        {"project.start", "", ""},
        {"project.default.archive-dir", null, ""},
        {"network.state-interval", "0", ""},
        {"use-tags", "yes", ""},
        {"tagname-prefix", "yes", "up"},
        {"tag-autosave", "no", "up"},
        {"use-cgroups", "no", ""},
        {"cgroups-file", "Cgroups.txt", ""},
        {"use-scenes", "no", ""},
        {"scene-base", "scene", ""},
        {"enable-xml-to-sql-background-job", "yes", ""},
        {"allow-recall-write", "yes", "up"},
        {"clock.master", "no", "up"},
        {"enable.master", "no", "up"},
        {"enable.save-state", "no", "up"},
        {"sync.app-stage.psync", "yes", "upn"},
        {"serial.fixbaud", "yes", "upn"},
        {"sweep-timeout", "2000", "upn"},
        {"allow-v3-pci", "yes", "upn"},
        {"pci-flow-control", "no", "upn"},
        {"pci.local-sal", "yes", "upn"},
        {"cbus.tx-cache", "yes", "upn"},
        {"cbus.tx-compress", "yes", "upn"},
        {"unit-auto-update-db", "no", "upn"},
        {"unit-auto-delete", "yes", "upn"},
        {"sync.sync-free.periods", "", "upn"},
        {"sync.interval", "600", "upn"},
        {"network.error.units-failed", "3", "upn"},
        {"network.error.units-failed-hysteresis", "0", "upn"},
        {"application.show-command-failure", "yes", "upn"},
        {"application.model-change-events", "yes", "upn"},
        {"lighting.auto-phantom-groups", "yes", "upn"},
        {"lighting.learn-update", "yes", "upn"},
        {"unravel.debug", "no", "upn"},
        {"unravel.readress-bridge", "no", "upn"},
        {"init", null, "upn"},
        {"number", null, "upn"},
        {"username", null, "upn"},
        {"password", null, "upn"}
    };
    /**
     * Declared after PARAMETERS: static fields are set in textual order, so when the constructor
     * calls initialise the table already exists.
     */
    public static final ConfigRegistry instance = new ConfigRegistry();
}
