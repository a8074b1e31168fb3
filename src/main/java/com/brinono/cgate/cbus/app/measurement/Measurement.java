package com.brinono.cgate.cbus.app.measurement;

/**
 * One measurement received for a channel: the value, its multiplier (a power of ten) and the
 * units code.
 */
public class Measurement {

    public int units;

    public int multiplier;

    public int value;

    public Measurement(int units, int multiplier, int value) {
        this.units = units;
        this.multiplier = multiplier;
        this.value = value;
    }

    /**
     * The same text the trace gets: value, multiplier, units.
     */
    public String toString() {
        // The order differs from the constructor's: Measurement(1, -2, 2150) gives "2150 -2 1".
        return Integer.toString(value) + " " + Integer.toString(multiplier) + " " + Integer.toString(units);
    }
}
