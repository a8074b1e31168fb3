/*
 * Exposes the unit's label as its part name property, copied in on each refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitPartNameAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitPartNameAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.partNameProp.value = unit.getLabel();
	}
}
