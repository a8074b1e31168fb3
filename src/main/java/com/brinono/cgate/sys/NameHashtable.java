package com.brinono.cgate.sys;

import java.util.Hashtable;
import java.util.Locale;

/**
 * A table of objects by name; names match without regard to case.
 */
public class NameHashtable extends Hashtable<String, Object>
{

    public NameHashtable()
    {
        super();
    }

    @Override
    public synchronized Object put(String s, Object obj)
    {
        // Keys are upper-cased with a fixed English locale, so matching does not change with the
        // default locale. A null name throws here.
        return super.put(s.toUpperCase(Locale.ENGLISH), obj);
    }

    @Override
    public synchronized Object get(Object obj)
    {
        // Every stored key is a String, so any other key can never match.
        if(!(obj instanceof String))
            return null;
        return super.get(((String)obj).toUpperCase(Locale.ENGLISH));
    }
}
