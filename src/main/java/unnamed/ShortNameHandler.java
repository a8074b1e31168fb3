/*
 * On refresh, sets the owner's short name to namePrefix followed by its unit address in decimal.
 */
package unnamed;

final class ShortNameHandler extends ExposedCommandHandler
{
	private NetworkUnit owner;

	ShortNameHandler(NetworkUnit owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void refresh()
	{
		owner.shortNameProp.value = owner.namePrefix + Integer.toString(owner.unitAddress);
	}
}
