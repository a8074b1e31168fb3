/*
 * Exposes the unit's catalog number: refresh copies getCatalogNumber into catalogNumberProp.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;

public final class UnitCatalogNumberAttribute extends ExposedCommandHandler
{
	private CBusUnit unit;

	public UnitCatalogNumberAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void refresh()
	{
		unit.catalogNumberProp.value = unit.getCatalogNumber();
	}
}
