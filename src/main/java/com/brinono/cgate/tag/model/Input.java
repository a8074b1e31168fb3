/*
 * Declares no members; all its state and behaviour are inherited from TaggedCBusEntityType.
 */
package com.brinono.cgate.tag.model;

public class Input extends TaggedCBusEntityType
{
}
