/*
 * Pairs an address string with a CBusTagMapDto; both are mutable and stay null until their setters
 * are called.
 */
package com.brinono.cgate.nac.dto;

public class TagDto
{
    private String address;
    private CBusTagMapDto cbusTagMap;

    public String getAddress()
    {
        return address;
    }

    public void setAddress(String address)
    {
        this.address = address;
    }

    public CBusTagMapDto getCbusTagMap()
    {
        return cbusTagMap;
    }

    public void setCbusTagMap(CBusTagMapDto cbusTagMap)
    {
        this.cbusTagMap = cbusTagMap;
    }
}
