/*
 * Exposes the unit's type name as its type property, copied in from getTypeName on each refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitTypeAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitTypeAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.typeProp.value = unit.getTypeName();
	}
}
