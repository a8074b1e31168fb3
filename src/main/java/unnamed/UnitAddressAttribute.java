package unnamed;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.sys.expose.ParameterException;

public final class UnitAddressAttribute implements IPropertyHandler
{
	private CBusUnit unit;

	public UnitAddressAttribute(CBusUnit unit)
	{
		super();
		this.unit = unit;
	}

	@Override
	public final void getAttributes(ManagedObject object, Property property)
	{
		// Every read takes the address from the unit, replacing whatever the property held.
		unit.addressProp.value = unit.getUnitAddress();
	}

	/**
	 * Readdresses the unit on the network; a failure puts the old address back.
	 */
	@Override
	public final void setAttributes(ManagedObject object, Property property)
		throws ParameterException
	{
		// The new address is the value already put in the property, and the unit's own session is
		// used.
		unit.changeAddress(unit.getSession(), unit.addressProp.value);
	}
}
