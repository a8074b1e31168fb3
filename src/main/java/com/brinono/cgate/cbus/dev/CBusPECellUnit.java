/*
 * Models a light-sensing input unit that holds its reading and its thresholds as raw logarithmic
 * bytes and shows them to users in lux. isValid polls the current raw level. readUnitFlags reads
 * the raw target and margin bytes and derives a lux midpoint and range from them. The Target and
 * Margin settings call setTarget and setMargin, which turn a lux band back into raw bytes through
 * sendTargetAndMargin and write both parameters in turn. Both conversions truncate, so a value
 * written and then read back can differ slightly from the one requested.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.ParameterException;

import unnamed.AccessSession;
import unnamed.CBusCommandRequest;
import unnamed.IntegerSetting;
import unnamed.IntegerSettingHandler;
import unnamed.UnitParamWriteCommand;

public class CBusPECellUnit extends CBusInputSensorUnit {

    /**
     * Registers five settings in attributes. LightLevel, RawTarget and RawMargin only report
     * cached values, while Target and Margin also accept writes that go out to the unit.
     * currentLevel starts at 0, so LightLevel reads 25 lux until isValid has succeeded.
     */
    public CBusPECellUnit(CBusNetwork bus, int address, String name,
            String description, int appID, int portID, int appGroups) {
        super(bus, address, name, description, appID, portID, appGroups);
        currentLevel = 0;
        lightLevelSetting = new IntegerSetting("LightLevel", "The light level from this sensor (lux)", 2, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return rawToLux(currentLevel);
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(lightLevelSetting);
        targetSetting = new IntegerSetting("Target", "The target light level for this sensor (lux)", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return midpoint;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusPECellUnit.this.setTarget(session, i);
            }

        }, 0, 0, 1600);
        attributes.add(targetSetting);
        marginSetting = new IntegerSetting("Margin", "The margin light level for this sensor (lux)", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return range;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusPECellUnit.this.setMargin(session, i);
            }

        }, 0, 0, 1600);
        attributes.add(marginSetting);
        rawTargetSetting = new IntegerSetting("RawTarget", "The raw target light level for this sensor (unscaled)", 2, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return targetLevel;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(rawTargetSetting);
        rawMarginSetting = new IntegerSetting("RawMargin", "The raw margin light level for this sensor (unscaled)", 2, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return marginLevel;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(rawMarginSetting);
    }

    /**
     * Builds the same five settings as the public constructor, for a unit known only by its
     * address on the network.
     */
    private CBusPECellUnit(int address, CBusNetwork network) {
        super(address, network);
        currentLevel = 0;
        lightLevelSetting = new IntegerSetting("LightLevel", "The light level from this sensor (lux)", 2, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return rawToLux(currentLevel);
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(lightLevelSetting);
        targetSetting = new IntegerSetting("Target", "The target light level for this sensor (lux)", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return midpoint;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusPECellUnit.this.setTarget(session, i);
            }

        }, 0, 0, 1600);
        attributes.add(targetSetting);
        marginSetting = new IntegerSetting("Margin", "The margin light level for this sensor (lux)", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return range;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusPECellUnit.this.setMargin(session, i);
            }

        }, 0, 0, 1600);
        attributes.add(marginSetting);
        rawTargetSetting = new IntegerSetting("RawTarget", "The raw target light level for this sensor (unscaled)", 2, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return targetLevel;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(rawTargetSetting);
        rawMarginSetting = new IntegerSetting("RawMargin", "The raw margin light level for this sensor (unscaled)", 2, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return marginLevel;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(rawMarginSetting);
    }

    @Override
    public final boolean isValid(AccessSession session) {
        return readLightLevel(session);
    }

    /**
     * Requests one value at 153 and keeps it in currentLevel. A send error is reported and gives
     * false, and a missing register also gives false; in both cases the previous currentLevel
     * stays in place.
     */
    private boolean readLightLevel(AccessSession session) {
        CBusCommandRequest command = new CBusCommandRequest();
        command.listener = session;
        command.setNetwork(network);
        command.setRange(unitAddress, 153, 1);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            return false;
        }
        int data[] = command.getRegisters(153, 1);
        if (data != null) {
            currentLevel = data[0];
            return true;
        } else {
            return false;
        }
    }

    // Raw sensor values are logarithmic: lux = 25 * e^(raw / 52)
    public static int rawToLux(int rawValue) {
        // Worked values: raw 0 gives 25 lux, raw 52 gives 25 * e = 67.9, truncated to 67, and raw
        // 255 gives roughly 3370. Negative raw values give less than 25.
        double linear = rawValue;
        double dB = linear / 52D;
        double lux = 25D * Math.exp(dB);
        return (int) lux;
    }

    /**
     * Inverse of rawToLux, capped at 255 and held at 0 below 25 lux (0 lux gives Math.log(0) =
     * negative infinity).
     */
    private static int luxToRaw(int lux) {
        // Worked value: 68 lux gives ln(2.72) * 52 = 52.03, truncated to 52. Negative lux makes
        // Math.log return NaN, which fails the > 255 test, passes through Math.max and casts to 0.
        double linear = lux;
        double conv = linear / 25D;
        double dB = Math.log(conv);
        dB *= 52D;
        if (dB > 255D) {
            return 255;
        } else {
            return (int) Math.max(0D, dB);
        }
    }

    /**
     * Reads the raw target at 63 and the raw margin at 111, bumping the change count only when a
     * byte differs from the cached one. It then turns the raw band target ± margin into lux.
     * Example: target 100 and margin 10 give raw 90 and 110, which are 141 and 207 lux, so range
     * becomes 66 and midpoint 174. If the second read fails, it returns false with the new
     * targetLevel already stored and range and midpoint not recomputed.
     */
    @Override
    public final boolean readUnitFlags(AccessSession session) {
        int flag[] = readBytes(session, 63, 1);
        if (flag == null) {
            return false;
        }
        if (targetLevel != flag[0]) {
            incrementChangeCount();
            targetLevel = flag[0];
        }
        flag = readBytes(session, 111, 1);
        if (flag == null) {
            return false;
        }
        if (marginLevel != flag[0]) {
            incrementChangeCount();
            marginLevel = flag[0];
        }
        // low goes negative when the margin exceeds the target; rawToLux then gives values under
        // 25 lux rather than failing.
        int low = targetLevel - marginLevel;
        int high = targetLevel + marginLevel;
        int lowLux = rawToLux(low);
        int highLux = rawToLux(high);
        range = highLux - lowLux;
        midpoint = (highLux + lowLux) / 2;
        return true;
    }

    /**
     * Turns a lux midpoint and full band width into a raw target (the mean of the raw ends) and a
     * raw margin (half their difference), then writes each as a separate command. Example: lux 174
     * and range 66 give 141 and 207 lux, which are raw 89 and 109, so target 99 and margin 10 are
     * sent. If the margin write fails, targetLevel already holds the new target while marginLevel
     * keeps the old one.
     */
    final boolean sendTargetAndMargin(AccessSession session, int lux, int range) {
        // range / 2 truncates, so an odd range loses one lux from the band width.
        int luxHigh = lux + range / 2;
        int luxLow = lux - range / 2;
        int low = luxToRaw(luxLow);
        int high = luxToRaw(luxHigh);
        int lowHigh = (high - low) / 2;
        // Only the upper end is clamped; luxToRaw gives no negative raw values.
        if (lowHigh > 255) {
            lowHigh = 255;
        }
        int target = (high + low) / 2;
        if (target > 255) {
            target = 255;
        }
        UnitParamWriteCommand command = new UnitParamWriteCommand();
        command.listener = session;
        command.setNetwork(network);
        command.setParameter(unitAddress, 63, 0, target);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            return false;
        }
        if (!command.isComplete()) {
            SysEvent.log(5, 840, signature, "No response to setting Target on PE Cell unit " + Integer.toString(unitAddress));
            return false;
        }
        if (command.isNegativeAck()) {
            SysEvent.log(5, 840, signature, "Received Negative Acknowledge response to setting Target on PE Cell unit " + Integer.toString(unitAddress));
            return false;
        }
        targetLevel = target;
        command = new UnitParamWriteCommand();
        command.listener = session;
        command.setNetwork(network);
        command.setParameter(unitAddress, 111, 0, lowHigh);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            return false;
        }
        if (!command.isComplete()) {
            SysEvent.log(5, 840, signature, "No response to setting Margin on PE Cell unit " + Integer.toString(unitAddress));
            return false;
        }
        if (command.isNegativeAck()) {
            SysEvent.log(5, 840, signature, "Received Negative Acknowledge response to setting Margin on PE Cell unit " + Integer.toString(unitAddress));
            return false;
        } else {
            marginLevel = lowHigh;
            return true;
        }
    }

    /**
     * Keeps the current lux range and moves its centre. On success midpoint stores the requested
     * lux, not the value the raw bytes round to, so a later readUnitFlags may give a slightly
     * different midpoint. On failure midpoint is unchanged.
     */
    final void setTarget(AccessSession session, int lux) throws ParameterException {
        if (sendTargetAndMargin(session, lux, range)) {
            midpoint = lux;
        } else {
            throw new ParameterException("Can not set target");
        }
    }

    /**
     * Keeps the current midpoint and changes the band width, storing the requested range only on
     * success.
     */
    final void setMargin(AccessSession session, int lux) throws ParameterException {
        if (sendTargetAndMargin(session, midpoint, lux)) {
            range = lux;
        } else {
            throw new ParameterException("Can not set margin");
        }
    }

    /**
     * Converts the last polled raw level, so it is only as fresh as the latest successful isValid.
     */
    public final int getLightLevel() {
        return rawToLux(currentLevel);
    }
    /**
     * Last raw level read at 153.
     */
    public int currentLevel;
    /**
     * Raw bytes as last read or written; midpoint and range hold their lux equivalents.
     */
    int targetLevel;
    private int marginLevel;
    int midpoint;
    int range;
    IntegerSetting lightLevelSetting;
    IntegerSetting targetSetting;
    IntegerSetting marginSetting;
    private IntegerSetting rawTargetSetting;
    private IntegerSetting rawMarginSetting;

}
