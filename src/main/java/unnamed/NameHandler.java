/*
 * Ties a unit's name property to its label: refresh copies the label into the property, apply
 * copies it back.
 */
package unnamed;

final class NameHandler extends ExposedCommandHandler
{
	private NetworkUnit owner;

	NameHandler(NetworkUnit owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void refresh()
	{
		owner.nameProp.value = owner.getLabel();
	}

	@Override
	public final void apply()
	{
		owner.label = owner.nameProp.value;
	}
}
