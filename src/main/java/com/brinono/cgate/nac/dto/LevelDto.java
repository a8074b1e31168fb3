/*
 * Mutable pair of a text and a boxed value; the value may be null because it is an Integer.
 */
package com.brinono.cgate.nac.dto;

public class LevelDto
{
    private String text;
    private Integer value;

    public void setText(String text)
    {
        this.text = text;
    }

    public void setValue(Integer value)
    {
        this.value = value;
    }
}
