package unnamed;

/**
 * The NetStateInterval attribute of the project manager: refresh shows the interval between
 * network state reports, apply sets it.
 */
final class NetStateIntervalAttribute extends ExposedCommandHandler
{

    @Override
    public final void refresh()
    {
        owner.stateIntervalSetting.value = ProjectManager.networkStateInterval;
    }

    @Override
    public final void apply()
    {
        // networkStateInterval is static, so applying it on one manager changes it for every
        // ProjectManager.
        ProjectManager.networkStateInterval = owner.stateIntervalSetting.value;
    }

    private ProjectManager owner;

    NetStateIntervalAttribute(ProjectManager projectmanager)
    {
        super();
        owner = projectmanager;
    }
}
