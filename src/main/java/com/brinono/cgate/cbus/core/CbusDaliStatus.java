package com.brinono.cgate.cbus.core;

/**
 * Status a DALI gateway reports for an extended command; the code is the status byte of its reply.
 */
public enum CbusDaliStatus {
    SUCCESS(0x00),
    IN_PROGRESS(0x01),
    FAIL_BUSY(0x02),
    FAIL_INVALID_COMMAND(0x03),
    FAIL_CATASTROPHE(0xFF);

    public final int code;

    CbusDaliStatus(int code) {
        this.code = code;
    }

    /**
     * Any code not listed maps to FAIL_CATASTROPHE, so this never returns null. A real 0xFF and an
     * unknown code therefore look the same.
     */
    public static CbusDaliStatus fromCode(int code) {
        for (CbusDaliStatus status : values()) {
            if (status.code == code) {
                return status;
            }
        }
        return FAIL_CATASTROPHE;
    }
}
