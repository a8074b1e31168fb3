/*
 * Exposes the unit's group list as its slot groups property, copied in from getGroupList on each
 * refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitSlotGroupsAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitSlotGroupsAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.slotGroupsProp.value = unit.getGroupList();
	}
}
