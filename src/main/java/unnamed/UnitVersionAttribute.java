/*
 * Exposes the unit's version string as its version property, using an empty string when
 * getVersionString returns null.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitVersionAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitVersionAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		String v = unit.getVersionString();
		unit.versionProp.value = v == null ? "" : v;
	}
}
