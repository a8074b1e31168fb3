/*
 * Exposes the unit's getNetworkInfo value as its project name property, copied in on each refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitProjectNameAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitProjectNameAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.projectNameProp.value = unit.getNetworkInfo();
	}
}
