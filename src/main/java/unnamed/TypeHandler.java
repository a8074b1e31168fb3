package unnamed;

final class TypeHandler extends ExposedCommandHandler
{

    /**
     * Shows "area" for a group created as an area and "group" otherwise.
     */
    @Override
    public final void refresh()
    {
        owner.typeProp.value = owner.area ? "area" : "group";
    }

    /**
     * The group whose area flag decides the type shown.
     */
    private CBusGroup owner;

    TypeHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
