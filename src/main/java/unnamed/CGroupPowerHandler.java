package unnamed;

final class CGroupPowerHandler extends ExposedCommandHandler
{

    /**
     * Shows the power summed over the members at the last update.
     */
    @Override
    public final void refresh()
    {
        owner.powerProperty.value = owner.getPower();
    }

    private CGroup owner;

    /**
     * cgroup is used on every refresh without a null check.
     */
    CGroupPowerHandler(CGroup cgroup)
    {
        super();
        owner = cgroup;
    }
}
