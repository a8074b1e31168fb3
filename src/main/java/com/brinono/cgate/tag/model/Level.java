/*
 * Holds a value kept as a string rather than a number, and an optional TagsDLT reference; both are
 * null until set.
 */
package com.brinono.cgate.tag.model;

public class Level extends TaggedCBusEntityType
{
    private String _value;
    private TagsDLT _tagsDLT;

    public String getValue()
    {
        return _value;
    }

    public void setValue(String value)
    {
        this._value = value;
    }

    public TagsDLT getTagsDLT()
    {
        return _tagsDLT;
    }

    public void setTagsDLT(TagsDLT tagsDLT)
    {
        this._tagsDLT = tagsDLT;
    }
}
