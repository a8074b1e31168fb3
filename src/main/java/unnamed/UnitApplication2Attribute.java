/*
 * On refresh, copies the unit's second application into its property; on apply, writes the
 * property back and keeps the first application unchanged.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitApplication2Attribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitApplication2Attribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.application2Prop.value = unit.getApplications()[1];
	}

	@Override
	public final void apply()
	{
		unit.setApplications(new int[] {unit.getApplications()[0], unit.application2Prop.value});
	}
}
