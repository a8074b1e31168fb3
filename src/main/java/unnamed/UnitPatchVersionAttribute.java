/*
 * Exposes the unit's raw versionByte as its patch version property, copied in on each refresh.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitPatchVersionAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitPatchVersionAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.patchVersionProp.value = unit.versionByte;
	}
}
