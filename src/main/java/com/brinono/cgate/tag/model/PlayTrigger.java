/*
 * Adds nothing to OIDType; play triggers carry only an OID under their own type.
 */
package com.brinono.cgate.tag.model;

public class PlayTrigger extends OIDType
{
}
