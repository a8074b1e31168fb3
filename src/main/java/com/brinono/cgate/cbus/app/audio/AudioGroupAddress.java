package com.brinono.cgate.cbus.app.audio;

/**
 * An audio group address. Multiplexers 0 to 2 address an amplifier function (multiplexer, zone,
 * function code); multiplexer 3 addresses a general function given by the whole address.
 */
public class AudioGroupAddress {

    public enum AudioGroupType { AMPLIFIER_FUNCTION, GENERAL_FUNCTION }

    public AudioGroupType type;

    public int address;

    public int multiplexer;

    public int zone;

    public int functionCode;

    public AudioGroupAddress(int address) {
        // Only the low byte is kept. For example, 0xCB gives multiplexer 3, zone 1 and function 3,
        // which makes it a general function.
        this.address = address & 0xFF;
        multiplexer = (this.address >> 6) & 0x03;
        zone = (this.address >> 3) & 0x07;
        functionCode = this.address & 0x07;
        // Multiplexers 0, 1 and 2 give an amplifier function; only 3 gives a general one.
        type = multiplexer <= 2 ? AudioGroupType.AMPLIFIER_FUNCTION : AudioGroupType.GENERAL_FUNCTION;
    }
}
