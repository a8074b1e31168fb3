package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

/**
 * Shows the learn enable flag, derived again from unitFlags on every refresh.
 */
public final class UnitLearnEnableAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitLearnEnableAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		// Bit 0x80 of the unit flags is the learn enable flag.
		unit.learnEnableProp.value = (unit.unitFlags & 0x80) != 0;
	}
}
