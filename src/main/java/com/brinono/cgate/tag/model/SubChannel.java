/*
 * Adds nothing to TaggedCBusEntityType; sub-channels get their own type and nothing more.
 */
package com.brinono.cgate.tag.model;

public class SubChannel extends TaggedCBusEntityType
{
}
