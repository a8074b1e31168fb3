/*
 * Exposes the unit's first application number through applicationProp: refresh copies it in, and
 * apply writes it back while keeping the second application.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitApplicationAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitApplicationAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.applicationProp.value = unit.getApplications()[0];
	}

	@Override
	public final void apply()
	{
		unit.setApplications(new int[] {unit.applicationProp.value, unit.getApplications()[1]});
	}
}
