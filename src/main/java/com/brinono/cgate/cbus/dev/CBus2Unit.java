/*
 * Base for second-generation C-Bus units: it reads a 12-value extended diagnostic block and
 * derives the summary flags, network burden, serial number, voltage, unit flags and learn-mode
 * flag from it. These values are exposed as computed config properties that both constructors
 * register. syncUnit runs the cycle: reset change flags, read diagnostics, stop if the unit is not
 * responding, set state 2, validate, flush changes, then end in state 3 or 4. The private setters
 * count a change only when the stored value actually differs, and a serial mismatch triggers
 * resyncUnit and may mark the unit as not responding.
 */
package com.brinono.cgate.cbus.dev;

import java.util.Arrays;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.BooleanConfigProperty;
import unnamed.CBusStatusCommand;
import unnamed.ConfigProperty;

public class CBus2Unit extends CBusUnit {

    ConfigProperty netVoltageInfo = new ConfigProperty("NetVoltage", "The voltage of the C-Bus network at this unit",
            3, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String value) {
                    return voltageText();
                }
            }, "");

    ConfigProperty serialInfo = new ConfigProperty("Serial", "The serial number of this unit",
            3, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String ignore) {
                    return serialText();
            }
        }, "");
    ConfigProperty serialNumberInfo = new ConfigProperty("SerialNumber", "The serial number of this unit",
            3, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String ignore) {
                    return serialText();
            }
        }, "");

    /**
     * Has no computed reader; readExtendoDiagnostics sets its value directly from bit 0x80 of the
     * unit flags.
     */
    private BooleanConfigProperty learnActiveFlag = new BooleanConfigProperty("LearnActive",
            "Flag indicating that learn mode is active for this unit.",
            2, 8, null, false);

    ConfigProperty summaryFlags = new ConfigProperty("SummaryFlags", "Unit summary flags",
            2, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String ignore) {
                    String summaryText = "";

                    // The flag word is the two summary bytes, high byte first; each set bit adds
                    // one line, and bits 0x800 through 0x4000 are not reported.
                    int localFlags = (summaryBytes[0] << 8) + summaryBytes[1];

                    if((localFlags & 0x01) > 0){
                        summaryText += "Application Status: Error: Gate Unresponsive\n";
                    }

                    if((localFlags & 0x02) > 0){
                        summaryText += "Application Error Detected: As per error class byte\n";
                    }

                    if((localFlags & 0x04) > 0){
                        summaryText += "Critical Application Hardware Fault: As per error class byte\n";
                    }

                    if((localFlags & 0x08) > 0){
                        summaryText += "Non-Critical Application Hardware Fault: As per error class byte\n";
                    }

                    if((localFlags & 0x10) > 0){
                        summaryText += "Processor On Chip Failure\n";
                    }

                    if((localFlags & 0x20) > 0){
                        summaryText += "Invalid Configuration Data\n";
                    }

                    if((localFlags & 0x40) > 0){
                        summaryText += "Critical App Hardware Fault: As per class register bit\n";
                    }

                    if((localFlags & 0x80) > 0){
                        summaryText += "Non-Critical App Hardware Fault: As per class register bit\n";
                    }

                    if((localFlags & 0x100) > 0){
                        summaryText += "C-BUS Network Interface Hardware Issue\n";
                    }

                    if((localFlags & 0x200) > 0){
                        summaryText += "Uninitialised EEPROM\n";
                    }

                    if((localFlags & 0x400) > 0){
                        summaryText += "Networked Application ROM Checksum Error\n";
                    }

                    if((localFlags & 0x8000) > 0){
                        summaryText += "Processor Faulted\n";
                    }

                    return summaryText;
                }
            }, "");

    BooleanConfigProperty generatingClockFlag = new BooleanConfigProperty("GeneratingClock",
            "Flag indicating that the unit is generating a C-Bus clock.",
            2, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String ignore) {
                    if(isGeneratingClock()) return "true";
                    else return "false";
                }
            }, false);

    BooleanConfigProperty clockGenActiveFlag = new BooleanConfigProperty("ClockGenActive",
            "Flag indicating that the unit Clock Generation is Active.",
            2, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String ignore) {
                    if(isClockGenActive()) return "true";
                    else return "false";
                }
            }, false);

    BooleanConfigProperty burdenActiveFlag = new BooleanConfigProperty("BurdenActive",
            "Flag indicating that the unit has an active network burden.",
            2, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String ignore) {
                    // Either of the top two bits of the second summary byte counts as a burden;
                    // for example, 0x40 gives "true". This is the same test as hasBurden.
                    if((summaryBytes[1] & 0xc0) > 0) return "true";
                    else return "false";
                }
            }, false);

    @Override
    public boolean hasBurden() {
        return (summaryBytes[1] & 0xc0) > 0;
    }

    public CBus2Unit(CBusNetwork baseNetwork, int unitNumber, String unitType, String className,
            int cycleBaseTime, int downPollInterval, int percentBurdenLimit) {

        super(baseNetwork, unitNumber, unitType, className, cycleBaseTime,
                downPollInterval, percentBurdenLimit);

        attributes.add(netVoltageInfo);
        attributes.add(serialInfo);
        attributes.add(serialNumberInfo);
        attributes.add(learnActiveFlag);
        attributes.add(summaryFlags);
        attributes.add(generatingClockFlag);
        attributes.add(clockGenActiveFlag);
        attributes.add(burdenActiveFlag);
    }

    public CBus2Unit(int unitNumber, CBusNetwork baseNetwork) {

        super(unitNumber, baseNetwork);

        attributes.add(netVoltageInfo);
        attributes.add(serialInfo);
        attributes.add(serialNumberInfo);
        attributes.add(learnActiveFlag);
        attributes.add(summaryFlags);
        attributes.add(generatingClockFlag);
        attributes.add(clockGenActiveFlag);
        attributes.add(burdenActiveFlag);
    }

    @Override
    public final boolean syncUnit(AccessSession session, int knownPassword) {
        boolean result = true;

        resetChangeFlags();

        result = result & readExtendoDiagnostics(session);
        if(notResponding){ return unitReplaced; }

        setState(2);

        result = result & validateAll(session, knownPassword);

        if(isState(2) || isState(3) || isState(4)){ flushChanges(); }

        if(result && isEnabled()){
            setState(3);
        }else{
            setState(4);
        }

        return result;
    }

    @Override
    public boolean validateAll(AccessSession session, int knownPassword) {
        boolean result = false;

        result = true;
        result = result & readApplications(session);
        result = result & checkNetworkLevel(session, knownPassword);
        result = result & checkVersion(session, knownPassword);

        return result;
    }

    @Override
    public boolean isValid(AccessSession session) {
        boolean result = true;

        result = result & this.readStatusBytes(session);
        result = result & this.readExtendoDiagnostics(session);

        return result;
    }

    @Override
    public boolean readFromNetwork(AccessSession session) {
        boolean result = true;

        result = result & readApplications(session);

        return result;
    }

    @Override
    public final String readSerialText(AccessSession session) {
        boolean res;

        if(summaryPending){
            summaryPending = false;
            return getSerialNumber();
        }else{
            res = readExtendoDiagnostics(session);
            if(res){
                return getSerialNumber();
            }else{
                return null;
            }
        }
    }

    /**
     * Expects exactly 12 values. Indices 0-1 are the summary bytes, 2 goes to the base class's
     * unitFlags, 3-4 are the burden, 5-8 are the serial, 9 is the raw voltage, 10 is this class's
     * own unitFlags and 11 is the extra status. Any other length, or null, logs and returns false
     * with nothing updated.
     */
    public final boolean readExtendoDiagnostics(AccessSession session) {
        int diagnostics[] = readCachedRegisters(session, 4);
        long tempHigh = 0L;
        long tempLow = 0L;

        if(diagnostics == null){
            SysEvent.log(8, 785, signature,
                    "Bad extendo-diagnostic summary (null) for unit: " + Integer.toString(unitAddress));

            return false;
        }else{
            if(diagnostics.length != 12){
                SysEvent.log(8, 785, signature,
                        "Bad extendo-diagnostic summary (" + Arrays.toString(diagnostics) +
                        ") for unit: " + Integer.toString(unitAddress));

                return false;
            }
        }

        // Summary bytes change only while trackChanges is set; each differing byte is recorded
        // with the network and counted as a change.
        if(trackChanges){
            for(int idx = 0; idx < 2; idx ++){
                if(summaryBytes[idx] != diagnostics[idx]){
                    network.recordByte(diagnostics[idx]);
                    incrementChangeCount();
                    configChanged = true;
                    summaryBytes[idx] = diagnostics[idx];
                }
            }
        }

        super.unitFlags = diagnostics[2];

        // High byte first; for example, 1 and 44 give 300.
        setNetworkBurden((diagnostics[3] << 8) + diagnostics[4]);

        // + binds tighter than <<, so high = ((d5 << 8) + d6) << 4 plus the top nibble of d7, and
        // low = the low nibble of d7 followed by d8. Example: 0x12, 0x34, 0x56, 0x78 give high
        // 0x12345 and low 0x678.
        tempHigh = ((diagnostics[5] << 8) + diagnostics[6] << 4) + (diagnostics[7] & 0xf0)/16;
        tempLow = ((diagnostics[7] & 0x0f) << 8) + diagnostics[8];
        // A zero serial means none is known yet, so the first read stores the serial without a
        // resync. A different serial counts as a replaced unit and is stored only if resyncUnit
        // succeeds; otherwise the method marks the unit not responding and returns before the
        // voltage and flags are updated.
        if(this.serialLow != 0 || this.serialHigh != 0){
            if(this.serialHigh != tempHigh || this.serialLow != tempLow){
                if(resyncUnit(session)){
                    setSerialHigh(tempHigh);
                    setSerialLow(tempLow);

                    SysEvent.log(5, 839, signature, "Unit replaced: new serial=" + serialText());
                }else{
                    notResponding = true;
                    return false;
                }
            }else{
                setSerialHigh(tempHigh);
                setSerialLow(tempLow);
            }
        }else{
            setSerialHigh(tempHigh);
            setSerialLow(tempLow);
        }

        voltageRaw = diagnostics[9];

        unitFlags = diagnostics[10];

        extraStatus = diagnostics[11];

        // Bit 0x80 of this class's unitFlags, taken from diagnostics[10], drives the LearnActive
        // property.
        learnActiveFlag.value = (unitFlags & 0x80) != 0;

        notResponding = false;

        return true;
    }

    /**
     * Keeps only the first value of the 16-bit status query. Bit 0x80 of it backs
     * isGeneratingClock and bit 0x01 backs isClockGenActive; a null or empty result returns false
     * and leaves statusFlags unchanged.
     */
    boolean readStatusBytes(AccessSession session) {
        CBusStatusCommand command = null;
        int stats[] = null;

        command = new CBusStatusCommand();

        stats = command.queryInts16(session, network, unitAddress);

        if(stats == null){ return false; }

        if(stats.length > 0){ statusFlags = stats[0]; }
        else{ return false; }

        return true;
    }

    /**
     * Each of these setters returns whether the value changed and bumps the change count once per
     * actual change.
     */
    private boolean setNetworkBurden(int newBurden) {
        if(networkBurden != newBurden){
            incrementChangeCount();
            networkBurden = newBurden;
            return true;
        }

        return false;
    }

    private boolean setSerialHigh(long newSerHigh) {
        if(serialHigh != newSerHigh){
            incrementChangeCount();
            serialHigh = newSerHigh;
            return true;
        }

        return false;
    }

    private boolean setSerialLow(long newSerLow) {
        if(serialLow != newSerLow){
            incrementChangeCount();
            serialLow = newSerLow;
            return true;
        }

        return false;
    }


    /**
     * Example: a raw value of 100 gives 0.15904 * 100 + 0.5 + 0.05 = 16.454, which times 10
     * truncates to 164 and is shown as "16.4". Adding 0.05 before truncating rounds to the nearest
     * tenth, and a raw value of 0 gives "0.5".
     */
    private String voltageText() {
        int hundredthsVolts;
        String result = "";

        double voltsFloat = 0.15904 * voltageRaw + 0.5;

        voltsFloat += 0.05;

        hundredthsVolts = (new Double(voltsFloat * 10)).intValue();

        int wholepart = hundredthsVolts / 10;

        int hundreths = hundredthsVolts % 10;

        result = Integer.toString(wholepart) + "." + Integer.toString(hundreths);

        return result;
    }

    @Override
    public final  String getVoltage() { return voltageText(); }

    @Override
    public final String getSerialNumber() {
        return (Long.toString(serialHigh) + "." + Long.toString(serialLow));
    }

    private String serialText() {
        return (Long.toString(serialHigh) + "." + Long.toString(serialLow));
    }

    /**
     * Places the high part above the 12-bit low part and returns the four low bytes, least
     * significant first. Example: high 0x12345 and low 0x678 pack to 0x12345678, giving 0x78,
     * 0x56, 0x34, 0x12.
     */
    public final byte[] getSerialBytes() {
        long packed = 0L;
        byte bytes[] = new byte[4];

        packed = (serialHigh << 12) | (serialLow & 0xfff);
        bytes[0] = (byte)(packed & 0xff);
        bytes[1] = (byte)((packed >> 8) & 0xff);
        bytes[2] = (byte)((packed >> 16) & 0xff);
        bytes[3] = (byte)((packed >> 24) & 0xff);

        return bytes;
    }

    @Override
    public final boolean isGeneratingClock() {
        if((statusFlags & 0x80) > 0){ return true; }
        else{ return false; }
    }

    @Override
    public final boolean isClockGenActive() {
        if((statusFlags & 0x01) > 0){ return true; }
        else{ return false; }
    }

    @Override
    public final void clearSerial() {
        serialHigh = 0L;
        serialLow = 0L;
        summaryPending = false;
    }

    @Override
    public final void loadSerial(int[] serDat) {
        if((serDat == null)||(serDat.length < 4)) return;

        serialHigh = (long) (((serDat[0] << 8) + serDat[1] << 4) + (serDat[2] & 0xf0)/16);
        serialLow = (long) (((serDat[2] & 0xf) << 8) + serDat[3]);

        summaryPending = true;
    }

    /**
     * Casts each value to a char and stops at the first 0; for example, {65, 66, 0, 67} gives
     * "AB", and an empty array gives "".
     */
    protected static String readAsciiString(int[] dat) {
        int idx = 0;
        boolean go = true;
        String result = "";

        while((idx < dat.length) && go){
            if((go = dat[idx] != 0)){
                result += (char)(dat[idx]);
            }
            idx++;
        }

        return result;
    }

    private String unitText;

    private int voltageRaw = 0;
    /**
     * The high part holds 20 bits and the low part 12 bits; both zero means no serial is known.
     */
    private Long serialHigh = 0L;
    private Long serialLow = 0L;
    private long networkBurden = 0L;
    private int unitFlags = 0;
    int statusFlags = 0;
    private int reserved;

    /**
     * When false, readExtendoDiagnostics leaves summaryBytes unchanged, so SummaryFlags,
     * BurdenActive and hasBurden keep reporting their earlier values.
     */
    protected boolean trackChanges = true;
    private boolean initialized;
    private boolean flagged;
    private boolean summaryPending = false;
    /**
     * Index 0 is the high summary byte and index 1 the low one; both start at zero until a tracked
     * diagnostics read changes them.
     */
    private int[] summaryBytes = {0, 0};
    private int extraStatus = 0;
}
