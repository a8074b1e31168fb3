/*
 * Declares no members; all its state and behaviour come from TaggedCBusEntityType.
 */
package com.brinono.cgate.tag.model;

public class LibraryChannelName extends TaggedCBusEntityType
{
}
