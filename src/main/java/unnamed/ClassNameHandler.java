/*
 * On refresh, stores the owner's fully qualified runtime class name in its class-name property.
 */
package unnamed;

final class ClassNameHandler extends ExposedCommandHandler
{
	private NetworkUnit owner;

	ClassNameHandler(NetworkUnit owner)
	{
		super();
		this.owner = owner;
	}

	@Override
	public final void refresh()
	{
		owner.classNameProp.value = owner.getClass().getName();
	}
}
