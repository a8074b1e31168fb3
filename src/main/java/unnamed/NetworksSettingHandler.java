package unnamed;

/**
 * Fills the Networks attribute of a project's network list with the network names when it is
 * read.
 */
final class NetworksSettingHandler extends ExposedCommandHandler {
    private ConfigSource owner;

    NetworksSettingHandler(ConfigSource configSource) {
        super();
        owner = configSource;
    }

    @Override
    public final void refresh() {
        // Recomputed on every read, so networks added or removed since the last read show up.
        owner.networksSetting.value = owner.getNetworkNames();
    }
}
