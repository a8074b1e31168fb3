package unnamed;

import com.brinono.cgate.sys.expose.ParameterException;
import com.brinono.cgate.sys.expose.ParameterNotFoundException;

import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The attributes of a managed object, kept under their normalised names in the order they were
 * added; reads and writes are checked against each attribute's access levels.
 */
public class AttributeTable
{

    public AttributeTable()
    {
        // With no owner, every property added is attached to null.
        this(null);
    }

    public AttributeTable(ManagedObject managedobject)
    {
        owner = managedobject;
        properties = new LinkedHashMap<String, Property>();
    }

    /**
     * Adds an attribute; one of the same name is replaced.
     */
    public final synchronized void add(Property property)
    {
        // The new property is attached before it is stored. The one it replaces is detached only
        // when it is a different object, so re-adding the same property keeps it attached.
        property.attach(owner);
        Property property1 = properties.put(AddressResolver.normalise(property.name), property);
        if(property1 != null && property1 != property)
            property1.detach();
    }

    public final synchronized void remove(String s)
    {
        Property property = properties.remove(AddressResolver.normalise(s));
        if(property != null)
            property.detach();
    }

    /**
     * The value of the attribute of normalised name s, for a caller at access level i.
     */
    public final String get(String s, int i)
        throws ParameterException
    {
        // Neither get nor set normalises s, so callers must pass the normalised name. Only the
        // lookup is synchronised, not the read or write.
        return find(s).get(i);
    }

    /**
     * Writes s1 to the attribute of normalised name s, for a caller at access level i.
     */
    public final void set(String s, String s1, int i)
        throws ParameterException
    {
        find(s).set(s1, i);
    }

    /**
     * The attribute names, separated by commas.
     */
    public final synchronized String getNames()
    {
        StringBuilder stringbuilder = new StringBuilder();
        for(Property property : properties.values())
        {
            if(stringbuilder.length() > 0)
                stringbuilder.append(",");
            stringbuilder.append(property.name);
        }

        return stringbuilder.toString();
    }

    public final synchronized String[] getKeys()
    {
        // A snapshot: later adds or removes do not change the returned array.
        String as[] = new String[properties.size()];
        int i = 0;
        for(Property property : properties.values())
            as[i++] = property.name;

        return as;
    }

    public final Enumeration<String> getKeyEnumeration()
    {
        // Enumerates a snapshot taken now.
        return Collections.enumeration(Arrays.asList(getKeys()));
    }

    /**
     * One "name - description" line per attribute.
     */
    public final synchronized String[] getDescriptions()
    {
        String as[] = new String[properties.size()];
        int i = 0;
        for(Property property : properties.values())
            as[i++] = (new StringBuilder(property.name)).append(" - ").append(property.description).toString();

        return as;
    }

    private synchronized Property find(String s)
        throws ParameterNotFoundException
    {
        // An unknown name throws rather than returning null.
        Property property = properties.get(s);
        if(property == null)
            throw new ParameterNotFoundException((new StringBuilder("Parameter ")).append(s).append(" not found").toString());
        else
            return property;
    }

    /**
     * Insertion order is kept, so names, keys and descriptions come out in the order added. A
     * replaced name keeps its first position.
     */
    private Map<String, Property> properties;
    private ManagedObject owner;
}
