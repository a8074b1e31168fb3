/*
 * Adds nothing to OIDType; each entry carries only an OID under its own type.
 */
package com.brinono.cgate.tag.model;

public class TagDLT extends OIDType
{
}
