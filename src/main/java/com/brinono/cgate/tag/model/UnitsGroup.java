package com.brinono.cgate.tag.model;

public class UnitsGroup extends TaggedCBusEntityType
{
}
