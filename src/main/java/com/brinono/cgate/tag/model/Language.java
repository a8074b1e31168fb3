/*
 * Pairs an identifier string with a tag value string; both start null and take any text, null
 * included.
 */
package com.brinono.cgate.tag.model;

public class Language extends OIDType
{
    private String _iD;
    private String _tagValue;

    public String getID()
    {
        return _iD;
    }

    public void setID(String iD)
    {
        this._iD = iD;
    }

    public String getTagValue()
    {
        return _tagValue;
    }

    public void setTagValue(String tagValue)
    {
        this._tagValue = tagValue;
    }
}
