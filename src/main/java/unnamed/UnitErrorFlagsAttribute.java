/*
 * Exposes the unit's raw unitFlags bits as its error flags property, copied in on refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitErrorFlagsAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitErrorFlagsAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.errorFlagsProp.value = unit.unitFlags;
	}
}
