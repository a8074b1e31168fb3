package unnamed;

final class UnitsHandler extends ExposedCommandHandler
{

    /**
     * Shows the addresses of the units that use the group.
     */
    @Override
    public final void refresh()
    {
        // The value is replaced on every refresh, so it follows changes to the group's units.
        owner.unitsProp.value = owner.getUnitList();
    }

    private CBusGroup owner;

    UnitsHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
