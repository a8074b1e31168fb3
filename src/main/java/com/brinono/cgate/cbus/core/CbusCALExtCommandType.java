package com.brinono.cgate.cbus.core;

import java.util.Locale;

/**
 * Kind of extended CAL request sent to a DALI gateway: EXECUTE starts a command, POLL asks for the
 * result of the one in progress.
 */
public enum CbusCALExtCommandType {
    EXECUTE(0x01),
    POLL(0x02);

    public final int code;

    CbusCALExtCommandType(int code) {
        this.code = code;
    }

    /**
     * Null when the text names no type, so a caller can read the token as something else.
     */
    public static CbusCALExtCommandType parse(String text) {
        // A null text gives null, like any other text that names no type.
        if (text == null) {
            return null;
        }
        try {
            // Trimmed and upper-cased with a fixed locale, so " poll " gives POLL on any machine's
            // default locale.
            return valueOf(text.trim().toUpperCase(Locale.ENGLISH));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
