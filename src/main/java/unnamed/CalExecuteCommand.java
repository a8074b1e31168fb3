package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;

/**
 * Builds reset, power supply and dimmer test commands.
 */
public final class CalExecuteCommand extends CalExtendedCommand {

    /**
     * Reset command.
     *
     * @param addr target address
     */
    public final void sendReset(int addr) {
        // A reset carries no data, so the trailer is empty.
        initFields(addr, 227, 129, 0, 4);
        parseGroup("");
    }

    /**
     * Reset factory defaults command.
     *
     * @param addr target address
     * @param sn serial number of the target cbus component
     * @exception CBusCommandException if sn is invalid
     */
    public final void resetFactoryDefaults(int addr, byte sn[]) throws CBusCommandException {
        if(sn == null || sn.length != 4)
            throw new CBusCommandException("Invalid serial number used for Reset Factory default command.");
        // The serial is written last byte first, and & 0xff keeps negative bytes in the 0..255
        // range. Bytes {0x01, 0x02, 0x03, 0x04} give "04030201".
        String s = (new StringBuilder()).append(toHexByte(sn[3] & 0xff)).append(toHexByte(sn[2] & 0xff)).append(toHexByte(sn[1] & 0xff)).append(toHexByte(sn[0] & 0xff)).toString();
        parseGroup(s);
        initFields(addr, 231, 129, 0, 1);
    }

    /**
     * Set power supply command.
     *
     * @param addr target address
     * @param state value of power supply state
     * @param sn serial number of the target cbus component
     * @exception CBusCommandException if sn is invalid
     */
    public final void setPowerSupply(int addr, boolean state, byte sn[]) throws CBusCommandException {
        if(sn == null || sn.length != 4)
            throw new CBusCommandException("Invalid serial number used for Set Power Supply command.");
        // On (true) is sent as "00" and off as "01", followed by the serial in reversed byte
        // order.
        String s = (new StringBuilder()).append(state ? "00" : "01").append(toHexByte(sn[3] & 0xff)).append(toHexByte(sn[2] & 0xff)).append(toHexByte(sn[1] & 0xff)).append(toHexByte(sn[0] & 0xff)).toString();
        parseGroup(s);
        initFields(addr, 232, 129, 221, 1);
    }

    /**
     * Test dimmer channel conduction command.
     *
     * @param addr target address
     * @param lvl channel number (up to 0xff)
     * @param time conduction time (500 - 9900) or 0xffff
     * @exception CBusCommandException if lvl is > 0xff, or if time is < 500 or > 9900
     *              (except when time = 0xffff)
     */
    public final void testDimmerConduction(int addr, int lvl, int time) throws CBusCommandException {
        if(lvl > 255) {
            throw new CBusCommandException("Invalid Channel number is used for Test Dimmer Channel Conduction command.");
        }
        // 0xffff is accepted as a special value outside the 500..9900 range.
        if(!(time >= 500 && time <= 9900) && time != 0xffff) {
            throw new CBusCommandException("Invalid Conduction time is used for Test Dimmer Channel Conduction command.");
        } else {
            String timeString = toHexPadded(time, 2);
            // The time is written low byte first: if toHex gives "01F4" for 500, the data is
            // "F401".
            String s = (new StringBuilder()).append(toHexByte(lvl)).append(timeString.substring(2, 4)).append(timeString.substring(0, 2)).toString();
            parseGroup(s);
            initFields(addr, 230, 129, 221, 16);
            return;
        }
    }

    /**
     * Test dimmer channel kickstart command.
     *
     * @param addr target address
     * @param cond startup conduction time (500 - 9500)
     * @param dur startup duration time (0x00 - 0x3a98)
     * @param fadeup startup fade time (1 - 9000)
     * @param target target fade time (1 - 9000)
     * @exception CBusCommandException if any of the times is out of range
     */
    public final void kickstartDimmer(int addr, int cond, int dur, int fadeup, int target) throws CBusCommandException {
        // Each value is range-checked before it is formatted. The upper duration limit, 0x3a98, is
        // 15000.
        if(!(cond >= 500 && cond <= 9500)) {
            throw new CBusCommandException("Invalid Startup Conduction time is used for Test Dimmer Channel Kickstart command.");
        }
        String condStr = toHexPadded(cond, 2);
        if(!(dur >= 0 && dur <= 0x3a98)) {
            throw new CBusCommandException("Invalid Startup Duration is used for Test Dimmer Channel Kickstart command.");
        }
        String durStr = toHexPadded(dur, 2);
        if(!(fadeup > 0 && fadeup <= 9000)) {
            throw new CBusCommandException("Invalid Startup Fade time is used for Test Dimmer Channel Kickstart command.");
        }
        String fadeupStr = toHexPadded(fadeup, 2);
        if(!(target > 0 && target <= 9000)) {
            throw new CBusCommandException("Invalid Fade To Target time is used for Test Dimmer Channel Kickstart command.");
        } else {
            String targetStr = toHexPadded(target, 2);
            // All four values are written low byte first, in the order conduction, duration,
            // fade-up, target.
            String s = (new StringBuilder()).append(condStr.substring(2, 4)).append(condStr.substring(0, 2)).append(durStr.substring(2, 4)).append(durStr.substring(0, 2)).append(fadeupStr.substring(2, 4)).append(fadeupStr.substring(0, 2)).append(targetStr.substring(2, 4)).append(targetStr.substring(0, 2)).toString();
            parseGroup(s);
            initFields(addr, 235, 129, 221, 32);
            return;
        }
    }

    /**
     * Test dimmer channel fades command.
     *
     * @param addr target address
     * @param fadeon fade time while on (1 - 9000)
     * @param fadeoff fade time to off (1 - 9000)
     * @exception CBusCommandException if either fade time is out of range
     */
    public final void testDimmerFades(int addr, int fadeon, int fadeoff) throws CBusCommandException {
        if(!(fadeon > 0 && fadeon <= 9000)) {
            throw new CBusCommandException("Invalid Fade While On time is used for Test Dimmer Channel Fades command.");
        }
        String onStr = toHexPadded(fadeon, 2);
        if(!(fadeoff > 0 && fadeoff <= 9000)) {
            throw new CBusCommandException("Invalid Fade To Off time is used for Test Dimmer Channel Fades command.");
        } else {
            String offStr = toHexPadded(fadeoff, 2);
            // Both fade times are written low byte first, on-fade before off-fade.
            String s = (new StringBuilder()).append(onStr.substring(2, 4)).append(onStr.substring(0, 2)).append(offStr.substring(2, 4)).append(offStr.substring(0, 2)).toString();
            parseGroup(s);
            initFields(addr, 231, 129, 221, 64);
            return;
        }
    }

    /**
     * Sets the command data, using an empty string for null.
     *
     * @param group the command data
     */
    private void parseGroup(String group) {
        if(group == null)
            group = "";
        trailer = group;
    }
}
