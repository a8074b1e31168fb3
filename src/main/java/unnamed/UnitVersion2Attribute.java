/*
 * Exposes the unit's second firmware version string, or an empty string when there is none, on
 * each refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitVersion2Attribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitVersion2Attribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		String v = unit.getFirmwareVersion2();
		unit.version2Prop.value = v == null ? "" : v;
	}
}
