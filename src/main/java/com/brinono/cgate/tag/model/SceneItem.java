/*
 * Adds nothing to OIDType; scene items carry only an OID under their own type.
 */
package com.brinono.cgate.tag.model;

public class SceneItem extends OIDType
{
}
