package unnamed;

/**
 * Checks that a unit answers: it asks the unit for its type string, and any reply will do.
 */
public class UnitPingCommand extends CBusStatusCommand {

    public UnitPingCommand() {
        super();
    }

    /**
     * Can be called again to point the same command at another unit address.
     */
    public final void setUnit(int unitAddress) {
        configure(unitAddress, 0x01);
    }
}
