/*
 * Adds nothing to OIDType; record triggers carry only an OID under their own type.
 */
package com.brinono.cgate.tag.model;

public class RecordTrigger extends OIDType
{
}
