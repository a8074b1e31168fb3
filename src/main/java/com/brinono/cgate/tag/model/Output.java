/*
 * Adds nothing to TaggedCBusEntityType; outputs get their own type and nothing more.
 */
package com.brinono.cgate.tag.model;

public class Output extends TaggedCBusEntityType
{
}
