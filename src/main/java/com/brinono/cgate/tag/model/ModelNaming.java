package com.brinono.cgate.tag.model;

import org.exolab.castor.xml.AbstractXMLNaming;

/**
 * XML names of the tag database: the Java property or class name with a capital first letter,
 * so getNetworkNumber() is the element NetworkNumber and Installation the element Installation.
 */
public class ModelNaming extends AbstractXMLNaming
{
    public String toXMLName(String name)
    {
        // A property named like a Java keyword comes as "_interface".
        if (name != null && name.startsWith("_"))
        {
            // Only one leading underscore is stripped, so "_oSName" becomes "OSName" and
            // "_interface" becomes "Interface".
            name = name.substring(1);
        }
        if (name == null || name.length() == 0)
        {
            // A null name, or one that was only "_", comes back unchanged.
            return name;
        }
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public String createXMLName(Class<?> c)
    {
        String name = c.getName();
        // With no dot, lastIndexOf gives -1 and the whole name is kept; a nested class keeps its
        // "Outer$Inner" form.
        return toXMLName(name.substring(name.lastIndexOf('.') + 1));
    }
}
