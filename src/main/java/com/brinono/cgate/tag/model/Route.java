/*
 * Adds nothing to OIDType; routes carry only an OID under their own type.
 */
package com.brinono.cgate.tag.model;

public class Route extends OIDType
{
}
