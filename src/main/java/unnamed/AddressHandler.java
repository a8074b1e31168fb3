/*
 * On refresh, copies the owning unit's current unitAddress into the value of its address property.
 */
package unnamed;

final class AddressHandler extends ExposedCommandHandler
{
	private NetworkUnit owner;

	AddressHandler(NetworkUnit owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void refresh()
	{
		owner.addressProp.value = owner.unitAddress;
	}
}
