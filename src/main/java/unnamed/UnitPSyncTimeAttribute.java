/*
 * Exposes the unit's psyncInterval as a property: refresh copies the interval into psyncTimeProp,
 * and apply copies the property value back.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitPSyncTimeAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitPSyncTimeAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.psyncTimeProp.value = unit.psyncInterval;
	}

	@Override
	public final void apply()
	{
		unit.psyncInterval = unit.psyncTimeProp.value;
	}
}
