package com.brinono.cgate.cbus.dev.cdg_model;

/**
 * Status of the two DALI lines of a gateway as its line status parameter reports it.
 */
public class CdgLineStatus {
    private final int[] values;

    private CdgLineStatus(int[] values) {
        this.values = values;
    }

    /**
     * Null when there is no byte at the offset.
     */
    public static CdgLineStatus parse(int[] values, int offset) {
        // A null array, a negative offset, or an offset past the end all give null.
        if (values == null || offset < 0 || offset >= values.length) {
            return null;
        }
        // Copies from the offset to the end, so six values at offset 2 keep four, and later
        // changes by the caller do not show.
        int[] copy = new int[values.length - offset];
        System.arraycopy(values, offset, copy, 0, copy.length);
        return new CdgLineStatus(copy);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("linestatus=$");
        for (int i = 0; i < values.length; i++) {
            // Two uppercase hex digits per byte; & 0xFF keeps the low byte, so -1 prints FF and
            // {1, 171} prints $01AB.
            b.append(String.format("%02X", values[i] & 0xFF));
        }
        return b.toString();
    }
}
