package com.brinono.cgate.cbus.dev.cdg_model;

/**
 * Status of a DALI gateway as its status parameter reports it.
 */
public class CdgStatus {
    private final int[] values;

    private CdgStatus(int[] values) {
        this.values = values;
    }

    /**
     * Null when there is no byte at the offset.
     */
    public static CdgStatus parse(int[] values, int offset) {
        // A null array, a negative offset, or an offset past the end all give null.
        if (values == null || offset < 0 || offset >= values.length) {
            return null;
        }
        // Copies from the offset to the end, so later changes to the caller's array do not show.
        int[] copy = new int[values.length - offset];
        System.arraycopy(values, offset, copy, 0, copy.length);
        return new CdgStatus(copy);
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("status=$");
        for (int i = 0; i < values.length; i++) {
            // Two uppercase hex digits per byte; & 0xFF keeps the low byte, so {1, 171} prints
            // status=$01AB.
            b.append(String.format("%02X", values[i] & 0xFF));
        }
        return b.toString();
    }
}
