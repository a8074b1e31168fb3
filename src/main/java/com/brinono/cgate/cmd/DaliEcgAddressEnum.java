package com.brinono.cgate.cmd;

/**
 * DALI object address ranges of a gateway line: 64 short addresses, 16 groups and broadcast.
 */
public enum DaliEcgAddressEnum {
    SHORT(0, 63),
    GROUP(64, 79),
    /**
     * A single address, so MIN and MAX are both 80.
     */
    BROADCAST(80, 80);

    public final int MIN;
    public final int MAX;

    DaliEcgAddressEnum(int min, int max) {
        this.MIN = min;
        this.MAX = max;
    }

    /**
     * Both bounds are inclusive. For example, GROUP matches 64 and 79.
     */
    public boolean matches(int address) {
        return address >= MIN && address <= MAX;
    }
}
