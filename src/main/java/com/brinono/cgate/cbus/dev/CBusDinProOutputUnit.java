/*
 * Drives a DIN output unit with up to 16 terminals, pulling its state from the bus and pushing it
 * into CBusDinProTerminal objects and group slots. Per-terminal replies from CBusStatusCommand
 * queries or cached registers pass through mapTerminalValues and must match terminalCount before
 * any terminal is touched. isValid fills flags, extraSettings and extraFlag, which back five
 * boolean properties and the hold rule in computeScore. validateAll and readUnitFlags chain the
 * reads, while supportsDimming and usesCurrentSense choose which queries run.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import java.math.BigInteger;

import unnamed.AccessSession;
import unnamed.AttributeGetter;
import unnamed.BooleanConfigProperty;
import unnamed.CBusStatusCommand;

public class CBusDinProOutputUnit extends CBus2OutputUnit {
    private String label = null;
    /**
     * extraSettings[0] is a bit set filled by isValid: bits 0x01, 0x02, 0x04, 0x08 and 0x10 drive
     * the five boolean properties. extraSettings[1] is stored alongside it.
     */
    private int[] extraSettings = new int[]{0, 0};
    /**
     * Both fields are package-visible and filled by isValid. Bit 4 of flags is tested in
     * computeScore, and extraFlag is read by the relay subclass.
     */
    int extraFlag = 0;
    int flags = 0;
    private int configValue = 0;
    private String configName;
    private boolean configEnabled = false;
    private Long configTimeout;
    /**
     * Read-only views of extraSettings[0] bits; their getters evaluate when read, so they follow
     * the latest isValid result.
     */
    BooleanConfigProperty clockGenActive;
    BooleanConfigProperty localToggleActive;
    BooleanConfigProperty remoteOnActive;
    BooleanConfigProperty remoteOffActive;
    BooleanConfigProperty mainsPresent;

    /**
     * Registers the five properties and then creates the terminals. Both constructors build the
     * same property set, but this one leaves groupCount and typeName to the superclass.
     */
    public CBusDinProOutputUnit(CBusNetwork network, int address, String name, String unitType, int model, int outputCount, int options) {
        super(network, address, name, unitType, model, outputCount, options);
        Long.valueOf(0L);
        this.clockGenActive = new BooleanConfigProperty("ClockGenActive", "If set to yes, unit is generating clock", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x01) != 0);
            }
        }, false);
        this.attributes.add(this.clockGenActive);
        this.localToggleActive = new BooleanConfigProperty("LocalToggleActive", "If set to yes, local toggle is active for the unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x02) != 0);
            }
        }, false);
        this.attributes.add(this.localToggleActive);
        this.remoteOnActive = new BooleanConfigProperty("RemoteOnActive", "If set to yes, the remote on is active for this unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x04) != 0);
            }
        }, false);
        this.attributes.add(this.remoteOnActive);
        this.remoteOffActive = new BooleanConfigProperty("RemoteOffActive", "If set to yes, the remote off is active for this unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x08) != 0);
            }
        }, false);
        this.attributes.add(this.remoteOffActive);
        this.mainsPresent = new BooleanConfigProperty("MainsPresent", "If set to yes, then mains power is available to the unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x10) != 0);
            }
        }, false);
        this.attributes.add(this.mainsPresent);
        this.createTerminals(outputCount);
    }

    /**
     * Unlike the other constructor, this one fixes groupCount at 16, which verifyExtra uses as the
     * number of group values to read, and it takes the type name directly.
     */
    public CBusDinProOutputUnit(int address, CBusNetwork network, int outputCount, String unitType) {
        super(address, network);
        Long.valueOf(0L);
        this.clockGenActive = new BooleanConfigProperty("ClockGenActive", "If set to yes, unit is generating clock", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x01) != 0);
            }
        }, false);
        this.attributes.add(this.clockGenActive);
        this.localToggleActive = new BooleanConfigProperty("LocalToggleActive", "If set to yes, local toggle is active for the unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x02) != 0);
            }
        }, false);
        this.attributes.add(this.localToggleActive);
        this.remoteOnActive = new BooleanConfigProperty("RemoteOnActive", "If set to yes, the remote on is active for this unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x04) != 0);
            }
        }, false);
        this.attributes.add(this.remoteOnActive);
        this.remoteOffActive = new BooleanConfigProperty("RemoteOffActive", "If set to yes, the remote off is active for this unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x08) != 0);
            }
        }, false);
        this.attributes.add(this.remoteOffActive);
        this.mainsPresent = new BooleanConfigProperty("MainsPresent", "If set to yes, then mains power is available to the unit", 3, 8, new AttributeGetter() {
            @Override
            public String get() {
                return Boolean.toString((extraSettings[0] & 0x10) != 0);
            }
        }, false);
        this.attributes.add(this.mainsPresent);
        this.groupCount = 16;
        this.typeName = unitType;
        this.createTerminals(outputCount);
    }

    /**
     * Always allocates 16 slots, but fills them only when count is 1 to 16. For 0, a negative
     * count or one above 16, the array stays empty and terminalCount keeps its previous value.
     * Example: count 4 creates terminals 0 to 3 and leaves 4 to 15 null.
     */
    synchronized void createTerminals(int count) {
        this.terminals = new CBusDinProTerminal[16];
        if (count > 0 && count < 17) {
            this.terminalCount = count;
            for (int index = 0; index < this.terminalCount; ++index) {
                if (this.terminals[index] == null) {
                    this.terminals[index] = new CBusDinProTerminal(this, index);
                }
            }
        }
    }

    /**
     * Both return false here. They choose between query variants and between current-sense and
     * settings reads, so overriding them changes which reads run.
     */
    protected boolean supportsDimming() {
        return false;
    }

    protected boolean usesCurrentSense() {
        return false;
    }

    /**
     * Called from a terminal's updateLevel with its previous level, the combined group level and
     * its threshold. A non-dimming unit with bit 4 of flags set keeps the previous level;
     * otherwise levels under the threshold become 0. Example: threshold 20 with level 15 gives 0,
     * and level 180 gives 180.
     */
    @Override
    public int computeScore(int current, int level, int threshold, int maximum) {
        if (!this.supportsDimming() && (this.flags & 4) != 0) {
            return current;
        } else {
            return level < threshold ? 0 : level;
        }
    }

    /**
     * Pushes levels from the queryInts5 reply into each terminal. When the reply is missing or its
     * length differs from terminalCount, it logs and updates nothing.
     */
    private void loadOutputRatings(AccessSession session) {
        int[] values;
        if ((values = this.mapTerminalValues(new CBusStatusCommand().queryInts5(session, this.network, this.unitAddress))) == null) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 781, baseNetwork.signature, "No network levels available for unit:" + Integer.toString(this.unitAddress));
        } else if (values.length != this.terminalCount) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 781, baseNetwork.signature, "Terminal count does not match for unit:" + Integer.toString(this.unitAddress));
        } else {
            for (int index = 0; index < this.terminalCount; ++index) {
                this.terminals[index].setLevel(values[index]);
            }
        }
    }

    /**
     * Returns false with no network, and true without querying when level is below
     * physicalOutputLevelsParameter (e.g. parameter 3 and level 2). Otherwise it returns the
     * result of readOutputLevels.
     */
    public final boolean readOutputLevelsIfDue(AccessSession session, int level) {
        if (this.network != null) {
            if (level >= this.network.physicalOutputLevelsParameter) {
                return this.readOutputLevels(session);
            }
            return true;
        }
        return false;
    }

    public final boolean readOutputLevels(AccessSession session) {
        CBusStatusCommand command = new CBusStatusCommand();
        int[] values;
        // Non-dimming units are read with queryInts6 and dimming units with queryInts5.
        if (!this.supportsDimming()) {
            values = this.mapTerminalValues(command.queryInts6(session, this.network, this.unitAddress));
        } else {
            values = this.mapTerminalValues(command.queryInts5(session, this.network, this.unitAddress));
        }

        // The reply must hold exactly one value per terminal. Any other length updates nothing, so
        // terminals are refreshed all together or not at all.
        if (values == null) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 781, baseNetwork.signature, "No output levels available for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else if (values.length != this.terminalCount) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 781, baseNetwork.signature, "Terminal count does not match for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else {
            for (int index = 0; index < this.terminalCount; ++index) {
                this.terminals[index].setLevel(values[index]);
            }

            return true;
        }
    }

    /**
     * Reads cached register 13 and stores each value as the terminal's rate, the threshold later
     * passed to computeScore. The change count rises once per terminal whose value differs, so two
     * changed terminals out of four add 2.
     */
    public final boolean readThresholds(AccessSession session) {
        int[] values;
        if ((values = this.mapTerminalValues(this.readCachedRegisters(session, 13))) == null) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 782, baseNetwork.signature, "No output thresholds available for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else if (values.length != this.terminalCount) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 782, baseNetwork.signature, "Min level terminal count does not match for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else {
            for (int index = 0; index < this.terminalCount; ++index) {
                int threshold = values[index];
                if (this.terminals[index].rate != threshold) {
                    this.incrementChangeCount();
                    this.terminals[index].rate = threshold;
                }
            }

            return true;
        }
    }

    /**
     * Single-terminal form of the loop in readThresholds; returns true only when the stored rate
     * changed.
     */
    private boolean setTerminalMinLevel(int index, int threshold) {
        if (this.terminals[index].rate != threshold) {
            this.incrementChangeCount();
            this.terminals[index].rate = threshold;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads groupCount group values from register block 17, stores each in groupSlots and forwards
     * it, with this unit's address, to any handler registered for that group. A missing reply and
     * a wrong length both fail with the same log entry.
     */
    @Override
    public boolean verifyExtra(AccessSession session) {
        int[] values;
        if ((values = this.readRegisterBlock(session, 17, this.groupCount, false)) == null) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 783, baseNetwork.signature, "Group Value count does not match for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else if (values.length != this.groupCount) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 783, baseNetwork.signature, "Group Value count does not match for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else {
            for (int index = 0; index < this.groupCount; ++index) {
                this.groupSlots[index].setValue(values[index]);
                if (this.groupHandlers[index] != null) {
                    this.groupHandlers[index].updateLevel(values[index], this.unitAddress, 0);
                }
            }

            return true;
        }
    }

    /**
     * Same gating as readOutputLevelsIfDue, but using currentSenseLevelsParameter.
     */
    public final boolean readCurrentSenseIfDue(AccessSession session, int level) {
        if (this.network != null) {
            if (level >= this.network.currentSenseLevelsParameter) {
                return this.readCurrentSense(session);
            }
            return true;
        }
        return false;
    }

    /**
     * Hands each value to the terminal's onLevelEvent, which records it as the terminal's
     * current-sense reading.
     */
    public final boolean readCurrentSense(AccessSession session) {
        int[] values;
        if ((values = this.mapTerminalValues((new CBusStatusCommand()).queryInts15(session, this.network, this.unitAddress))) == null) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 784, baseNetwork.signature, "No current sense levels available from unit:" + Integer.toString(this.unitAddress));
            return false;
        } else if (values.length != this.terminalCount) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 784, baseNetwork.signature, "Current sense does not match for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else {
            for (int index = 0; index < this.terminalCount; ++index) {
                this.terminals[index].onLevelEvent(values[index]);
            }

            return true;
        }
    }

    /**
     * Runs every step in a fixed order and accumulates with &=, so a failing step does not skip
     * later ones. Thresholds and logic assignments are read before settings and output levels, and
     * several steps use level to decide whether they are due.
     */
    @Override
    public boolean validateAll(AccessSession session, int level) {
        boolean result = true;
        result &= this.refreshUnitKey(session);
        result &= this.checkNetworkLevel(session, level);
        result &= this.readArea(session);
        result &= this.checkDelayed(session, level);
        result &= this.readThresholds(session);
        result &= this.readLogicAssignments(session);
        result &= this.validateExtra(session);
        // Units with current sense read it here; the rest read the four-value settings reply
        // instead.
        if (this.usesCurrentSense()) {
            result &= this.readCurrentSenseIfDue(session, level);
        } else {
            result &= this.readSettingsIfDue(session, level);
        }

        result &= this.readOutputLevelsIfDue(session, level);
        return result & this.checkVersion(session, level);
    }

    /**
     * Returns true here, so it never fails validateAll unless a subclass overrides it.
     */
    boolean validateExtra(AccessSession session) {
        return true;
    }

    /**
     * Reads cached register 11, one logic-assignment byte per terminal, into each terminal,
     * counting a change only where the byte differs. A length mismatch returns false without
     * logging. The cast relies on createTerminals filling the array with CBusDinProTerminal
     * instances.
     */
    boolean readLogicAssignments(AccessSession session) {
        int[] values;
        if ((values = this.mapTerminalValues(this.readCachedRegisters(session, 11))) == null) {
            CBusBaseNetwork baseNetwork = this.network;
            SysEvent.log(8, 782, baseNetwork.signature, "No logic assignments available for unit:" + Integer.toString(this.unitAddress));
            return false;
        } else if (values.length != this.terminalCount) {
            return false;
        } else {
            for (int index = 0; index < this.terminalCount; ++index) {
                if (((CBusDinProTerminal) this.terminals[index]).setLevelInternal(values[index])) {
                    this.incrementChangeCount();
                }
            }

            return true;
        }
    }

    /**
     * Gated by unitSummaryParameter; when due, it fetches the settings through isValid.
     */
    public final boolean readSettingsIfDue(AccessSession session, int level) {
        if (this.network != null) {
            if (level >= this.network.unitSummaryParameter) {
                return this.isValid(session);
            }
            return true;
        }
        return false;
    }

    /**
     * Expects exactly four values, in the order flags, extraSettings[0], extraSettings[1] and
     * extraFlag. Any other reply leaves all four fields unchanged and returns false.
     */
    @Override
    public final boolean isValid(AccessSession session) {
        CBusStatusCommand command;
        int[] values;
        if ((values = (command = new CBusStatusCommand()).queryInts16(session, this.network, this.unitAddress)) == null) {
            return false;
        } else if (values.length != 4) {
            return false;
        } else {
            this.flags = values[0];
            this.extraSettings[0] = values[1];
            this.extraSettings[1] = values[2];
            this.extraFlag = values[3];
            return true;
        }
    }

    private String describe() {
        String unitType = null;
        return "(name=" + this.userName + " type=" + unitType + " version=" + this.versionString + ")";
    }

    // Unpacks eight 6-bit character codes from a hex string; code 30 stands for a space.
    private static String convertToChars(String hex) {
        // Characters are filled from the end, so the lowest 6 bits become chars[7]. Codes other
        // than 30 map to code + 33: code 0 gives '!', code 32 gives 'A', and hex "20" yields
        // "!!!!!!!A". Bits above the lowest 48 are ignored, and a string that is not valid hex
        // makes the BigInteger constructor throw NumberFormatException.
        BigInteger value = new BigInteger(hex, 16);
        char[] chars = new char[8];
        BigInteger mask = new BigInteger("3F", 16);

        for (int index = 0; index < 8; ++index) {
            BigInteger bits = value.and(mask);
            value = value.shiftRight(6);
            char c;
            if ((c = (char) (bits.intValue() & 63)) == 30) {
                c = 32;
            } else {
                c = (char) (c + 33);
            }

            chars[7 - index] = c;
        }

        return new String(chars);
    }

    /**
     * Returns its input unchanged here. Every per-terminal reply passes through it before the
     * length check, and a null stays null and is treated as no data.
     */
    protected int[] mapTerminalValues(int[] values) {
        return values;
    }

    /**
     * Reads current sense or settings as validateAll does, then reads output levels whatever the
     * first result was, returning true only if both succeed.
     */
    @Override
    public boolean readUnitFlags(AccessSession session) {
        boolean result = true;
        if (this.usesCurrentSense()) {
            result &= this.readCurrentSense(session);
        } else {
            result &= this.isValid(session);
        }

        return result & this.readOutputLevels(session);
    }

    @Override
    public final int getUnitKind() {
        return -2;
    }
}
