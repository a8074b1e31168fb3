/*
 * Wraps one unit's two-bit MMI code: any nonzero code counts as reporting, only 1 as MMI-capable
 * and only 3 as an error.
 */
package unnamed;

/**
 * The MMI state one unit address reported.
 */
public final class MmiEntry {

    private int data;

    public final void setData(int data) {
        this.data = data;
    }

    public final int getData() {
        return data;
    }

    public final boolean isReporting() {
        return data != 0;
    }

    public final boolean isMmiCapable() {
        return data == 1;
    }

    public final boolean isError() {
        return data == 3;
    }
}
