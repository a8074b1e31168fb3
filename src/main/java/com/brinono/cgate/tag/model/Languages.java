/*
 * Ordered, Vector-backed list of Language entries; nothing stops two entries sharing an ID, and
 * lookups go by position or by equals, not by ID.
 */
package com.brinono.cgate.tag.model;

import java.util.Enumeration;
import java.util.Vector;

public class Languages extends OIDType
{
    private Vector<Language> _languageList = new Vector<Language>();

    public void addLanguage(Language vLanguage)
    {
        _languageList.addElement(vLanguage);
    }

    public Enumeration<Language> enumerateLanguage()
    {
        return _languageList.elements();
    }

    public Language[] getLanguage()
    {
        return _languageList.toArray(new Language[0]);
    }

    public boolean removeLanguage(Language vLanguage)
    {
        return _languageList.remove(vLanguage);
    }

    /**
     * Zero-based, in insertion order less any removed entries.
     */
    public Language getLanguage(int index)
    {
        return _languageList.get(index);
    }
}
