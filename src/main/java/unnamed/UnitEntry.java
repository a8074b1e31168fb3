package unnamed;

/**
 * What the network knows of one unit address from its MMI and identify queries.
 */
public final class UnitEntry {

    public int mmi;
    public String type;
    public String version;
    public boolean excluded = false;
    public boolean duplicate = false;

    public final boolean isPresent() {
        // MMI values 0 and 3 both mean no unit answers at this address.
        return mmi != 0 && mmi != 3;
    }
}
