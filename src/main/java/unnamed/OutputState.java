package unnamed;

/**
 * The level of an output and the ramp time that goes with it.
 */
public class OutputState {

    public int value;

    public int potential;

    public OutputState() {
    }

    public final int getValue() {
        return value;
    }

    public final void setValue(int value) {
        this.value = value;
    }

    /**
     * Sets both together; the one-argument form leaves potential as it was.
     */
    public final void setValue(int value, int potential) {
        this.value = value;
        this.potential = potential;
    }
}
