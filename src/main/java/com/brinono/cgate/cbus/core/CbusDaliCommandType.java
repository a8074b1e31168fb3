package com.brinono.cgate.cbus.core;

/**
 * DALI command class carried in an extended CAL request to a DALI gateway.
 */
public enum CbusDaliCommandType {
    /**
     * Each class has a fixed code, so reordering the constants leaves the codes unchanged.
     */
    QUERY(0x01),
    COMMAND(0x02),
    CONFIGURE(0x03),
    SPECIAL(0x04);

    public final int code;

    CbusDaliCommandType(int code) {
        this.code = code;
    }
}
