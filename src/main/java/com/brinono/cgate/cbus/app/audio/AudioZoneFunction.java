package com.brinono.cgate.cbus.app.audio;

/**
 * An audio zone code split into its fields: multiplexer (bits 6-7), zone (bits 3-5) and function
 * (bits 0-2).
 */
public class AudioZoneFunction {

    public int code;

    public int multiplexer;

    public int zone;

    public int function;

    public AudioZoneFunction(int code) {
        // Only the low byte is kept. For example, 0x5A gives multiplexer 1, zone 3 and function 2.
        this.code = code & 0xFF;
        multiplexer = (this.code >> 6) & 0x03;
        zone = (this.code >> 3) & 0x07;
        function = this.code & 0x07;
    }
}
