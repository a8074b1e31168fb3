/*
 * Models a networked output unit with up to sixteen terminals and exposes its state as named
 * attributes whose refresh handlers copy raw fields into property values. The raw fields are
 * filled only by status queries: isValid stores the four-word summary (flags, supply flags, mains
 * status), while readUnitFlags and readStatusFields read the version, power-supply and
 * temperature-log blocks and one status block per channel. validateAll and syncUnit drive these
 * reads, and the terminal helpers push level, threshold and logic-assignment replies into the
 * terminal objects. Both constructors must build the terminal array before the per-channel status
 * objects, which are sized from the same terminal count. An attribute is only as fresh as the last
 * query that wrote its raw field and the last refresh that copied it.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import java.math.BigInteger;
import java.util.ArrayList;

import unnamed.AccessSession;
import unnamed.AttributeTable;
import unnamed.BooleanConfigProperty;
import unnamed.CBusStatusCommand;
import unnamed.ConfigProperty;
import unnamed.ExposedCommandHandler;
import unnamed.IntegerSetting;
import unnamed.LongProperty;

/**
 * Unit state lives in package-private raw fields declared near the end of the class; the attribute
 * handlers created in the constructors read those fields lazily, so the order in which queries run
 * decides what a refresh shows.
 */
public class CBus3DinDigOutputUnit extends CBus3OutputUnit {

    /**
     * validateAll ANDs this constant in, so with true it never changes that method's result.
     */
    private static boolean isCapable() {
        return true;
    }

    private static boolean getTerminalCount() {
        return false;
    }

    private static boolean isLegacyUnit() {
        return false;
    }

    /**
     * clockGenActive is built by a field initializer, which Java runs right after super returns
     * and before the rest of this body, so it is non-null when first added here.
     */
    public CBus3DinDigOutputUnit(CBusNetwork net, int port, String name, String vers, int conf, int term, int options) {
        super(net, port, name, vers, conf, term, options);

        attributes.add(clockGenActive);

        // Each refresh handler reads the outer field at refresh time, not at construction; the
        // local-toggle state is bit value 4 of flags, which computeScore also tests. Example:
        // flags = 21 gives clockGen true (1), localToggle true (4), remoteOn true (16), remoteOff
        // false (32).
        localToggleActive = new BooleanConfigProperty("LocalToggleActive", "If set to yes, local toggle is active for the unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                localToggleActive.value = ((flags & 4) > 0);
            }
        }, false);
        attributes.add(localToggleActive);

        // Bit value 16 of the flags word stored by isValid.
        remoteOnActive = new BooleanConfigProperty("RemoteOnActive", "If set to yes, the remote on is active for this unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                remoteOnActive.value = ((flags & 16) > 0);
            }
        }, false);
        attributes.add(remoteOnActive);

        // Bit value 32 of the flags word stored by isValid.
        remoteOffActive = new BooleanConfigProperty("RemoteOffActive", "If set to yes, the remote off is active for this unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                remoteOffActive.value = ((flags & 32) > 0);
            }
        }, false);
        attributes.add(remoteOffActive);

        // Any positive mainsStatus counts as present; zero or a negative value reads as absent.
        mainsPresent = new BooleanConfigProperty("MainsPresent", "If set to yes, then mains power is available to the unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                mainsPresent.value = (mainsStatus > 0);
            }
        }, false);
        attributes.add(mainsPresent);

        // The default text is only what the property holds before its first refresh; a refresh
        // copies firmwareVersionText, which is empty until a version query succeeds.
        firmwareVersion = new ConfigProperty("FirmwareVersion", "Firmware version string", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                firmwareVersion.value = firmwareVersionText;
            }
        }, "123.456.789");
        attributes.add(firmwareVersion);

        hardwareVersion = new ConfigProperty("HardwareVersion", "Hardware version string", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                hardwareVersion.value = hardwareVersionText;
            }
        }, "");
        attributes.add(hardwareVersion);

        // The 0 to 65535 range matches the two-byte value (high << 8) + low that the version query
        // stores in absMinConduction.
        absMinConductionTime = new IntegerSetting("AbsMinConductionTime", "Absolute Min Conduction Time in second", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                absMinConductionTime.value = absMinConduction;
            }
        }, 0, 0, 65535);
        attributes.add(absMinConductionTime);

        absMaxConductionTime = new IntegerSetting("AbsMaxConductionTime", "Absolute Max Conduction Time in second", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                absMaxConductionTime.value = absMaxConduction;
            }
        }, 0, 0, 65535);
        attributes.add(absMaxConductionTime);

        // A single reply byte, hence the 0 to 255 range.
        controlValue = new IntegerSetting("ControlValue", "Status Information about C-Bus Power Supply : Control value", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                controlValue.value = supplyControlValue;
            }
        }, 0, 0, 255);
        attributes.add(controlValue);

        // Built from two reply bytes; for example bytes 3 and 232 give (3 << 8) + 232 = 1000.
        loadCurrent = new IntegerSetting("LoadCurrent", "Status Information about C-Bus Power Supply : Load Current in mA", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                loadCurrent.value = supplyLoadCurrent;
            }
        }, 0, 0, 65535);
        attributes.add(loadCurrent);

        regulatorOutVoltage = new IntegerSetting("RegulatorOutVoltage", "Status Information about C-Bus Power Supply : Regulator Output Voltage in mV", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                regulatorOutVoltage.value = supplyRegulatorVoltage;
            }
        }, 0, 0, 65535);
        attributes.add(regulatorOutVoltage);

        regulatorOutPower = new IntegerSetting("RegulatorOutPower", "Status Information about C-Bus Power Supply : Regulator Output Power in mW", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                regulatorOutPower.value = supplyRegulatorPower;
            }
        }, 0, 0, 65535);
        attributes.add(regulatorOutPower);

        temperature = new IntegerSetting("Temperature", "Status Information about C-Bus Power Supply : Temperature in \u00b0C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                temperature.value = supplyTemperature;
            }
        }, 0, 0, 255);
        attributes.add(temperature);

        // longValue unboxes the Long field; the field starts at 0L and the status reads only store
        // non-null values, so this call has a value to read.
        unitTemperatureSecondsAbove50C = new LongProperty("UnitTemperatureHoursAbove50C", "Unit Temperature Log : Time run above 50C (in seconds)", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureSecondsAbove50C.setValue(unitSecondsAbove50C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureSecondsAbove50C);

        unitTemperatureHoursAbove60C = new LongProperty("UnitTemperatureHoursAbove60C", "Unit Temperature Log : Hours run above 60C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursAbove60C.setValue(unitHoursAbove60C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursAbove60C);

        unitTemperatureHoursAbove70C = new LongProperty("UnitTemperatureHoursAbove70C", "Unit Temperature Log : Hours run above 70C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursAbove70C.setValue(unitHoursAbove70C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursAbove70C);

        // Like the 50C counter, this is a seconds counter even though its attribute name says
        // hours; the name string is what the attribute table is keyed by, so changing it changes
        // the exposed name.
        unitTemperatureSecondsAbove80C = new LongProperty("UnitTemperatureHoursAbove80C", "Unit Temperature Log : Time run above 80C (in seconds)", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureSecondsAbove80C.setValue(unitSecondsAbove80C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureSecondsAbove80C);

        unitTemperatureHoursAbove90C = new LongProperty("UnitTemperatureHoursAbove90C", "Unit Temperature Log : Hours run above 90C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursAbove90C.setValue(unitHoursAbove90C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursAbove90C);

        unitTemperatureHoursBelow0C = new LongProperty("UnitTemperatureHoursBelow0C", "Unit Temperature Log : Hours run below 0C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursBelow0C.setValue(unitHoursBelow0C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursBelow0C);

        // Terminals must exist before channel statuses, and initChannelStatuses uses term as
        // given, so a count outside 1 to 16 still creates that many channel statuses while every
        // terminal slot stays null.
        getTerminal(term);

        initChannelStatuses(term);
    }

    /**
     * This form passes no terminal count to the superclass, so it sets groupCount and typeName
     * itself; groupCount is the register count that verifyExtra reads.
     */
    public CBus3DinDigOutputUnit(int unitAddress, CBusNetwork net, int terminalCount, String productName) {
        super(unitAddress, net);

        attributes.add(clockGenActive);

        localToggleActive = new BooleanConfigProperty("LocalToggleActive", "If set to yes, local toggle is active for the unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                localToggleActive.value = ((flags & 4) > 0);
            }
        }, false);
        attributes.add(localToggleActive);

        remoteOnActive = new BooleanConfigProperty("RemoteOnActive", "If set to yes, the remote on is active for this unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                remoteOnActive.value = ((flags & 16) > 0);
            }
        }, false);
        attributes.add(remoteOnActive);

        remoteOffActive = new BooleanConfigProperty("RemoteOffActive", "If set to yes, the remote off is active for this unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                remoteOffActive.value = ((flags & 32) > 0);
            }
        }, false);
        attributes.add(remoteOffActive);

        mainsPresent = new BooleanConfigProperty("MainsPresent", "If set to yes, then mains power is available to the unit", 3, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                mainsPresent.value = (mainsStatus > 0);
            }
        }, false);
        attributes.add(mainsPresent);

        firmwareVersion = new ConfigProperty("FirmwareVersion", "Firmware version string", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                firmwareVersion.value = firmwareVersionText;
            }
        }, "123.456.789");
        attributes.add(firmwareVersion);

        hardwareVersion = new ConfigProperty("HardwareVersion", "Hardware version string", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                hardwareVersion.value = hardwareVersionText;
            }
        }, "");
        attributes.add(hardwareVersion);

        absMinConductionTime = new IntegerSetting("AbsMinConductionTime", "Absolute Min Conduction Time in second", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                absMinConductionTime.value = absMinConduction;
            }
        }, 0, 0, 65535);
        attributes.add(absMinConductionTime);

        absMaxConductionTime = new IntegerSetting("AbsMaxConductionTime", "Absolute Max Conduction Time in second", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                absMaxConductionTime.value = absMaxConduction;
            }
        }, 0, 0, 65535);
        attributes.add(absMaxConductionTime);

        controlValue = new IntegerSetting("ControlValue", "Status Information about C-Bus Power Supply : Control value", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                controlValue.value = supplyControlValue;
            }
        }, 0, 0, 255);
        attributes.add(controlValue);

        loadCurrent = new IntegerSetting("LoadCurrent", "Status Information about C-Bus Power Supply : Load Current in mA", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                loadCurrent.value = supplyLoadCurrent;
            }
        }, 0, 0, 65535);
        attributes.add(loadCurrent);

        regulatorOutVoltage = new IntegerSetting("RegulatorOutVoltage", "Status Information about C-Bus Power Supply : Regulator Output Voltage in mV", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                regulatorOutVoltage.value = supplyRegulatorVoltage;
            }
        }, 0, 0, 65535);
        attributes.add(regulatorOutVoltage);

        regulatorOutPower = new IntegerSetting("RegulatorOutPower", "Status Information about C-Bus Power Supply : Regulator Output Power in mW", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                regulatorOutPower.value = supplyRegulatorPower;
            }
        }, 0, 0, 65535);
        attributes.add(regulatorOutPower);

        temperature = new IntegerSetting("Temperature", "Status Information about C-Bus Power Supply : Temperature in \u00b0C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                temperature.value = supplyTemperature;
            }
        }, 0, 0, 255);
        attributes.add(temperature);

        unitTemperatureSecondsAbove50C = new LongProperty("UnitTemperatureHoursAbove50C", "Unit Temperature Log : Time run above 50C (in seconds)", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureSecondsAbove50C.setValue(unitSecondsAbove50C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureSecondsAbove50C);

        unitTemperatureHoursAbove60C = new LongProperty("UnitTemperatureHoursAbove60C", "Unit Temperature Log : Hours run above 60C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursAbove60C.setValue(unitHoursAbove60C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursAbove60C);

        unitTemperatureHoursAbove70C = new LongProperty("UnitTemperatureHoursAbove70C", "Unit Temperature Log : Hours run above 70C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursAbove70C.setValue(unitHoursAbove70C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursAbove70C);

        unitTemperatureSecondsAbove80C = new LongProperty("UnitTemperatureHoursAbove80C", "Unit Temperature Log : Time run above 80C (in seconds)", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureSecondsAbove80C.setValue(unitSecondsAbove80C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureSecondsAbove80C);

        unitTemperatureHoursAbove90C = new LongProperty("UnitTemperatureHoursAbove90C", "Unit Temperature Log : Hours run above 90C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursAbove90C.setValue(unitHoursAbove90C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursAbove90C);

        unitTemperatureHoursBelow0C = new LongProperty("UnitTemperatureHoursBelow0C", "Unit Temperature Log : Hours run below 0C", 2, 8, new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                unitTemperatureHoursBelow0C.setValue(unitHoursBelow0C.longValue());
            }
        }, 0L, 0L, Long.MAX_VALUE);
        attributes.add(unitTemperatureHoursBelow0C);

        // verifyExtra indexes groupSlots and groupLinks from 0 to groupCount - 1, so both arrays
        // must hold at least 16 entries.
        groupCount = 16;
        this.typeName = productName;

        getTerminal(terminalCount);

        initChannelStatuses(terminalCount);
    }

    /**
     * A new 16-slot array replaces any previous terminals on every call. Only a count of 1 to 16
     * fills slots and sets terminalCount; for example 4 fills slots 0 to 3 and leaves 4 to 15
     * null, while 0 or 20 leaves all slots null and terminalCount as it was.
     */
    private synchronized void getTerminal(int terminals) {
        this.terminals = new CBusDinProTerminal[16];
        if (terminals > 0 && terminals < 17) {
            this.terminalCount = terminals;
            for (int i = 0; i < terminalCount; i++) {
                if (this.terminals[i] == null) {
                    this.terminals[i] = new CBusDinProTerminal(this, i);
                }
            }
        }
    }

    /**
     * With the local-toggle bit (value 4) set in flags the caller's value passes through
     * untouched. Otherwise a level below threshold becomes 0; for example level 30 with threshold
     * 50 gives 0, and level 60 gives 60.
     */
    @Override
    public final int computeScore(int value, int level, int threshold, int max) {
        if ((flags & 4) != 0) {
            return value;
        }

        if (level < threshold) {
            level = 0;
        }

        return level;
    }

    /**
     * Applies one network-level reply per terminal. A null reply or one whose length differs from
     * terminalCount is logged with code 781 and leaves every terminal unchanged, so terminals are
     * never partly updated.
     */
    private void parseRatings(AccessSession access) {
        CBusStatusCommand statusCommand = new CBusStatusCommand();

        int[] levels = statusCommand.queryInts5(access, network, unitAddress);
        if (levels == null) {
            SysEvent.log(8, 781, network.signature, new StringBuilder("No network levels available for unit:").append(Integer.toString(unitAddress)).toString());
            return;
        }
        if (levels.length != terminalCount) {
            SysEvent.log(8, 781, network.signature, new StringBuilder("Terminal count does not match for unit:").append(Integer.toString(unitAddress)).toString());
            return;
        }
        // Relies on slots 0 to terminalCount - 1 being non-null, which getTerminal ensures for
        // counts of 1 to 16.
        for (int i = 0; i < terminalCount; i++) {
            terminals[i].setLevel(levels[i]);
        }
    }

    /**
     * Reads groupCount registers starting at register 17. A null reply and a wrong-length reply
     * both log code 783 and return false before any slot is touched.
     */
    @Override
    public final boolean verifyExtra(AccessSession access) {
        int[] levels = readRegisterBlock(access, 17, groupCount, false);
        if (levels == null) {
            SysEvent.log(8, 783, network.signature, new StringBuilder("Group Value count does not match for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        if (levels.length != groupCount) {
            SysEvent.log(8, 783, network.signature, new StringBuilder("Group Value count does not match for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        // Each value is stored in its group slot and, where a link exists, forwarded with this
        // unit's address; null links are skipped rather than treated as errors.
        for (int i = 0; i < groupCount; i++) {
            groupSlots[i].setValue(levels[i]);
            if (groupLinks[i] != null) {
                groupLinks[i].updateLevel(levels[i], unitAddress, 0);
            }
        }
        return true;
    }

    /**
     * The result comes only from the superclass sync; readStatusFields runs afterwards to refresh
     * the cached version, supply, temperature-log and channel fields, zeroing the unit-level ones
     * on a bad reply.
     */
    @Override
    public final boolean syncUnit(AccessSession access, int netLevel) {
        boolean flag = true;

        flag &= super.syncUnit(access, netLevel);

        this.readStatusFields(access);

        return flag;
    }

    /**
     * Uses &= rather than &&, so every step still runs after an earlier one fails and the result
     * is true only when all of them succeed. The order matters: the terminal configuration is read
     * before the status summary and version checks.
     */
    @Override
    public final boolean validateAll(AccessSession access, int netLevel) {
        boolean flag = true;

        flag &= this.readApplications(access);
        flag &= this.updateGroupAddresses(access);
        flag &= this.checkNetworkLevel(access, netLevel);
        flag &= this.checkTerminalConfiguration(access);

        flag &= isCapable();

        flag &= this.applyStatusAbove(access, netLevel);
        flag &= this.checkVersion(access, netLevel);
        return flag;
    }

    /**
     * A null or wrong-length current-sense reply logs code 784 and returns false; otherwise each
     * terminal gets its value through onLevelEvent. Unlike the gated form below, this one does not
     * test network for null before using it.
     */
    private boolean applyCurrentSense(AccessSession access) {
        CBusStatusCommand statusCommand = new CBusStatusCommand();

        int[] levels = statusCommand.queryInts15(access, network, unitAddress);
        if (levels == null) {
            SysEvent.log(8, 784, network.signature, new StringBuilder("No current sense levels available from unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        if (levels.length != terminalCount) {
            SysEvent.log(8, 784, network.signature, new StringBuilder("Current sense does not match for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        for (int i = 0; i < terminalCount; i++) {
            terminals[i].onLevelEvent(levels[i]);
        }
        return true;
    }

    /**
     * Returns false only when there is no network. When level is below the network's current-sense
     * threshold nothing is queried and the result is true, so a low level never fails validation.
     */
    private boolean applyCurrentSenseAbove(AccessSession access, int level) {
        if (network != null) {
            if (level >= network.currentSenseLevelsParameter) {
                CBusStatusCommand statusCommand = new CBusStatusCommand();

                int[] levels = statusCommand.queryInts15(access, network, unitAddress);
                if (levels == null) {
                    SysEvent.log(8, 784, network.signature, new StringBuilder("No current sense levels available from unit:").append(Integer.toString(unitAddress)).toString());
                    return false;
                }
                if (levels.length != terminalCount) {
                    SysEvent.log(8, 784, network.signature, new StringBuilder("Current sense does not match for unit:").append(Integer.toString(unitAddress)).toString());
                    return false;
                }
                for (int i = 0; i < terminalCount; i++) {
                    terminals[i].onLevelEvent(levels[i]);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Same gating as applyCurrentSenseAbove but keyed on the physical-output threshold, using the
     * output-level query and setLevel; failures log code 781.
     */
    private boolean applyOutputLevelsAbove(AccessSession access, int level) {
        if (network != null) {
            if (level >= network.physicalOutputLevelsParameter) {
                CBusStatusCommand statusCommand = new CBusStatusCommand();

                int[] levels = statusCommand.queryInts6(access, network, unitAddress);
                if (levels == null) {
                    SysEvent.log(8, 781, network.signature, new StringBuilder("No output levels available for unit:").append(Integer.toString(unitAddress)).toString());
                    return false;
                }
                if (levels.length != terminalCount) {
                    SysEvent.log(8, 781, network.signature, new StringBuilder("Terminal count does not match for unit:").append(Integer.toString(unitAddress)).toString());
                    return false;
                }
                for (int i = 0; i < terminalCount; i++) {
                    terminals[i].setLevel(levels[i]);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Ungated form of applyOutputLevelsAbove: it always queries and dereferences network directly.
     */
    private boolean applyOutputLevels(AccessSession access) {
        CBusStatusCommand statusCommand = new CBusStatusCommand();

        int[] levels = statusCommand.queryInts6(access, network, unitAddress);
        if (levels == null) {
            SysEvent.log(8, 781, network.signature, new StringBuilder("No output levels available for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        if (levels.length != terminalCount) {
            SysEvent.log(8, 781, network.signature, new StringBuilder("Terminal count does not match for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        for (int i = 0; i < terminalCount; i++) {
            terminals[i].setLevel(levels[i]);
        }
        return true;
    }

    /**
     * Reads cached register block 13 and counts a change only where a terminal's rate differs.
     * Example: rates {10, 20} and reply {10, 25} give one increment and rate[1] = 25.
     */
    private boolean applyOutputThresholds(AccessSession access) {
        int[] levels = readCachedRegisters(access, 13);
        if (levels == null) {
            SysEvent.log(8, 782, network.signature, new StringBuilder("No output thresholds available for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        if (levels.length != terminalCount) {
            SysEvent.log(8, 782, network.signature, new StringBuilder("Min level terminal count does not match for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        for (int i = 0; i < terminalCount; i++) {
            if (terminals[i].rate != levels[i]) {
                incrementChangeCount();
                terminals[i].rate = levels[i];
            }
        }
        return true;
    }

    /**
     * The terminal index must be below 16 and its slot non-null, otherwise indexing throws;
     * returns true only when the stored rate actually changed.
     */
    private boolean setGroupAddress(int terminal, int address) {
        if (terminals[terminal].rate != address) {
            incrementChangeCount();
            terminals[terminal].rate = address;
            return true;
        }
        return false;
    }

    /**
     * Reads cached register block 11. A length mismatch returns false without logging, unlike a
     * null reply, which is logged with code 782.
     */
    private boolean applyLogicAssignments(AccessSession access) {
        int[] assignments = readCachedRegisters(access, 11);
        if (assignments == null) {
            SysEvent.log(8, 782, network.signature, new StringBuilder("No logic assignments available for unit:").append(Integer.toString(unitAddress)).toString());
            return false;
        }
        if (assignments.length != terminalCount) {
            return false;
        }
        for (int i = 0; i < terminalCount; i++) {
            // The cast needs each slot to hold a CBusDinProTerminal, which getTerminal guarantees;
            // the change count rises only when setLevelInternal reports a change.
            if (((CBusDinProTerminal) terminals[i]).setLevelInternal(assignments[i])) {
                incrementChangeCount();
            }
        }
        return true;
    }

    /**
     * Per-terminal settings: thresholds and logic assignments. Both are read even when the first
     * fails.
     */
    private boolean checkTerminalConfiguration(AccessSession access) {
        return applyOutputThresholds(access) & applyLogicAssignments(access);
    }

    /**
     * Returns false only for a missing network. At or above the unit-summary threshold the result
     * is isValid's; below it nothing is queried and the result is true.
     */
    private boolean applyStatusAbove(AccessSession access, int netLevel) {
        if (network != null) {
            if (netLevel >= network.unitSummaryParameter) {
                return isValid(access);
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * Expects exactly four words: flags, two supply-flag words and mains status. On a null or
     * wrong-length reply it returns false and leaves all four fields at their previous values, so
     * the attribute handlers keep showing the last good summary.
     */
    @Override
    public final boolean isValid(AccessSession access) {
        CBusStatusCommand statusCommand = new CBusStatusCommand();

        int[] levels = statusCommand.queryInts16(access, network, unitAddress);
        if (levels == null) {
            return false;
        }
        if (levels.length != 4) {
            return false;
        }
        flags = levels[0];
        supplyFlags[0] = levels[1];
        supplyFlags[1] = levels[2];
        mainsStatus = levels[3];
        return true;
    }

    /**
     * Appending a null String to a StringBuilder writes the text "null", so the result looks like
     * "(name=<userName> type=null version=<versionString>)".
     */
    private String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("(name=").append(userName).append(" type=").append(
            (String) null).append(" version=").append(
                versionString).append(
                    ")");

        return sb.toString();
    }

    // Decodes eight 6-bit characters from the hex value; code 30 stands for a space.
    private static String convertHexPayload(String payload) {
        // The payload is read as base-16 text, so a non-hex string throws NumberFormatException;
        // only the low 48 bits take part in the output.
        BigInteger val = new BigInteger(payload, 16);
        char[] c_val = new char[8];

        String s = "3F";

        BigInteger mask = new BigInteger(s, 16);

        // The lowest six bits are taken first and written from the right end. Example: payload
        // "1E" is 30, so index 7 becomes a space and the seven higher groups, all 0, each become
        // character 33 ("!").
        for (int i = 0; i < 8; i++) {
            BigInteger decoded = val.and(mask);
            val = val.shiftRight(6);
            char c = (char) (decoded.intValue() & 63);
            if (c == 30) {
                c = ' ';
            } else {
                // Codes other than 30 map to 33 + code, so 0 to 63 gives characters 33 to 96.
                c = (char) (33 + c);
            }
            c_val[(7 - i)] = c;
        }
        return new String(c_val);
    }

    /**
     * Hands back the same array reference; no copy is made.
     */
    private static int[] passThrough(int[] values) {
        return values;
    }

    /**
     * Starts with the summary read (isValid), then the version, supply and temperature-log blocks
     * and one block per channel. flag2 gathers failures of the later reads, and none of them stops
     * the ones after it, so the result is true only when every read succeeds.
     */
    @Override
    public final boolean readUnitFlags(AccessSession access) {
        boolean flag = true;

        flag &= isValid(access);

        boolean flag2 = true;

        int[] response = null;
        CBusStatusCommand statusCommand;

        statusCommand = new CBusStatusCommand();
        response = statusCommand.queryInts40(access, network, unitAddress);
        if (response != null && response.length == 9) {
            // Example reply {1,2,3,4,5,0,10,1,44}: firmware "1.2.3", hardware "4.5",
            // absMinConduction (0 << 8) + 10 = 10, absMaxConduction (1 << 8) + 44 = 300.
            firmwareVersionText = (response[0] + "." + response[1] + "." + response[2]);
            hardwareVersionText = (response[3] + "." + response[4]);
            absMinConduction = (response[5] << 8) + response[6];
            absMaxConduction = (response[7] << 8) + response[8];
        } else {
            flag2 = false;
            firmwareVersionText = ("");
            hardwareVersionText = ("");
            absMinConduction = 0;
            absMaxConduction = 0;
        }
        statusCommand = new CBusStatusCommand();
        response = statusCommand.queryInts41(access, network, unitAddress);
        if (response != null && response.length == 8) {
            supplyControlValue = response[0];
            // Each two-byte figure is high byte shifted left eight plus low byte; the control
            // value and temperature are single bytes.
            supplyLoadCurrent = (response[1] << 8) + response[2];
            supplyRegulatorVoltage = (response[3] << 8) + response[4];
            supplyRegulatorPower = (response[5] << 8) + response[6];
            supplyTemperature = response[7];
        } else {
            flag2 = false;
            supplyControlValue = 0;
            supplyLoadCurrent = 0;
            supplyRegulatorVoltage = 0;
            supplyRegulatorPower = 0;
            supplyTemperature = 0;
        }
        statusCommand = new CBusStatusCommand();
        response = statusCommand.queryInts42(access, network, unitAddress);
        if (response != null && response.length == 12) {
            // Each counter is built in three boxed steps: the high byte widened to long, shifted
            // left eight, then the low byte added. Example: bytes {1, 0} give 256.
            unitSecondsAbove50C = (long) response[0];
            unitSecondsAbove50C = (unitSecondsAbove50C << 8);
            unitSecondsAbove50C = (unitSecondsAbove50C + (long) response[1]);
            unitHoursAbove60C = (long) response[2];
            unitHoursAbove60C = (unitHoursAbove60C << 8);
            unitHoursAbove60C = (unitHoursAbove60C + (long) response[3]);
            unitHoursAbove70C = (long) response[4];
            unitHoursAbove70C = (unitHoursAbove70C << 8);
            unitHoursAbove70C = (unitHoursAbove70C + (long) response[5]);
            unitSecondsAbove80C = (long) response[6];
            unitSecondsAbove80C = (unitSecondsAbove80C << 8);
            unitSecondsAbove80C = (unitSecondsAbove80C + (long) response[7]);
            unitHoursAbove90C = (long) response[8];
            unitHoursAbove90C = (unitHoursAbove90C << 8);
            unitHoursAbove90C = (unitHoursAbove90C + (long) response[9]);
            unitHoursBelow0C = (long) response[10];
            unitHoursBelow0C = (unitHoursBelow0C << 8);
            unitHoursBelow0C = (unitHoursBelow0C + (long) response[11]);
        } else {
            flag2 = false;
            unitSecondsAbove50C = 0L;
            unitHoursAbove60C = 0L;
            unitHoursAbove70C = 0L;
            unitSecondsAbove80C = 0L;
            unitHoursAbove90C = 0L;
            unitHoursBelow0C = 0L;
        }
        // One query per channel, using the channel index as the query code. A bad reply for one
        // channel clears only flag2; that channel keeps its previous values, and the later
        // channels are still read.
        for (int i = 0; i < channelStatuses.size(); i++) {
            statusCommand = new CBusStatusCommand();
            response = statusCommand.queryIntsByCode(access, network, unitAddress, i);
            OutputChannelStatus channelStatus = channelStatuses.get(i);
            if (response != null && response.length == 12) {
                // Status byte bits: 1 over-temp wind-back, 2 no load, 4 over-current, 8 mode
                // error, 16 mode ("1" when set), 32 load incompatible, 64 offline, 128 over-temp
                // shutdown. Example: 18 sets no load and mode "1" and clears the rest.
                channelStatus.setOverTempWindBackFlag((response[0] & 1) > 0);
                channelStatus.setNoLoadFlag((response[0] & 2) > 0);
                channelStatus.setOverCurrentFlag((response[0] & 4) > 0);
                channelStatus.setModeErrorFlag((response[0] & 8) > 0);
                channelStatus.setModeText(((response[0] & 16) > 0) ? "1" : "0");
                channelStatus.setLoadIncompatibleFlag((response[0] & 32) > 0);
                channelStatus.setChannelOfflineFlag((response[0] & 64) > 0);
                channelStatus.setOverTemperatureShutdownFlag((response[0] & 128) > 0);
                channelStatus.setChannelTemperatureValue(response[1]);
                channelStatus.setRequestedConductionValue((response[2] << 8) + response[3]);
                channelStatus.setActualConductionValue((response[4] << 8) + response[5]);
                channelStatus.setLoadZeroCrossingTimeValue((response[6] << 8) + response[7]);
                channelStatus.setMainPeriodValue((response[8] << 8) + response[9]);
                channelStatus.setLoadZeroCrossingJitterValue((response[10] << 8) + response[11]);
            } else {
                flag2 = false;
            }
        }
        flag &= flag2;

        return flag;
    }

    /**
     * Replaces the list from the field initializer and registers 14 attributes per channel into
     * the unit's table. Zero gives an empty list, and a negative count makes the ArrayList
     * constructor throw IllegalArgumentException.
     */
    private void initChannelStatuses(int term) {
        channelStatuses = new ArrayList<CBus3DinDigOutputUnit.OutputChannelStatus>(term);
        for (int i = 0; i < term; i++) {
            OutputChannelStatus outputChannelStatus = new OutputChannelStatus(this, i);
            outputChannelStatus.registerAll(attributes);
            channelStatuses.add(outputChannelStatus);
        }
    }

    /**
     * Performs the same block and per-channel reads as readUnitFlags, but without the summary
     * read, and returns whether all of them succeeded.
     */
    private boolean readStatusFields(AccessSession access) {
        boolean flag = true;

        int[] response = null;
        CBusStatusCommand statusCommand = new CBusStatusCommand();

        response = statusCommand.queryInts40(access, network, unitAddress);
        if (response != null && response.length == 9) {
            firmwareVersionText = (response[0] + "." + response[1] + "." + response[2]);
            hardwareVersionText = (response[3] + "." + response[4]);
            absMinConduction = (response[5] << 8) + response[6];
            absMaxConduction = (response[7] << 8) + response[8];
        } else {
            flag = false;
            firmwareVersionText = ("");
            hardwareVersionText = ("");
            absMinConduction = 0;
            absMaxConduction = 0;
        }
        statusCommand = new CBusStatusCommand();
        response = statusCommand.queryInts41(access, network, unitAddress);
        if (response != null && response.length == 8) {
            supplyControlValue = response[0];
            supplyLoadCurrent = (response[1] << 8) + response[2];
            supplyRegulatorVoltage = (response[3] << 8) + response[4];
            supplyRegulatorPower = (response[5] << 8) + response[6];
            supplyTemperature = response[7];
        } else {
            flag = false;
            supplyControlValue = 0;
            supplyLoadCurrent = 0;
            supplyRegulatorVoltage = 0;
            supplyRegulatorPower = 0;
            supplyTemperature = 0;
        }
        statusCommand = new CBusStatusCommand();
        response = statusCommand.queryInts42(access, network, unitAddress);
        if (response != null && response.length == 12) {
            unitSecondsAbove50C = (long) response[0];
            unitSecondsAbove50C = (unitSecondsAbove50C << 8);
            unitSecondsAbove50C = (unitSecondsAbove50C + (long) response[1]);
            unitHoursAbove60C = (long) response[2];
            unitHoursAbove60C = (unitHoursAbove60C << 8);
            unitHoursAbove60C = (unitHoursAbove60C + (long) response[3]);
            unitHoursAbove70C = (long) response[4];
            unitHoursAbove70C = (unitHoursAbove70C << 8);
            unitHoursAbove70C = (unitHoursAbove70C + (long) response[5]);
            unitSecondsAbove80C = (long) response[6];
            unitSecondsAbove80C = (unitSecondsAbove80C << 8);
            unitSecondsAbove80C = (unitSecondsAbove80C + (long) response[7]);
            unitHoursAbove90C = (long) response[8];
            unitHoursAbove90C = (unitHoursAbove90C << 8);
            unitHoursAbove90C = (unitHoursAbove90C + (long) response[9]);
            unitHoursBelow0C = (long) response[10];
            unitHoursBelow0C = (unitHoursBelow0C << 8);
            unitHoursBelow0C = (unitHoursBelow0C + (long) response[11]);
        } else {
            flag = false;
            unitSecondsAbove50C = 0L;
            unitHoursAbove60C = 0L;
            unitHoursAbove70C = 0L;
            unitSecondsAbove80C = 0L;
            unitHoursAbove90C = 0L;
            unitHoursBelow0C = 0L;
        }
        for (int i = 0; i < channelStatuses.size(); i++) {
            statusCommand = new CBusStatusCommand();
            response = statusCommand.queryIntsByCode(access, network, unitAddress, i);
            OutputChannelStatus channelStatus = channelStatuses.get(i);
            if (response != null && response.length == 12) {
                channelStatus.setOverTempWindBackFlag((response[0] & 1) > 0);
                channelStatus.setNoLoadFlag((response[0] & 2) > 0);
                channelStatus.setOverCurrentFlag((response[0] & 4) > 0);
                channelStatus.setModeErrorFlag((response[0] & 8) > 0);
                channelStatus.setModeText(((response[0] & 16) > 0) ? "1" : "0");
                channelStatus.setLoadIncompatibleFlag((response[0] & 32) > 0);
                channelStatus.setChannelOfflineFlag((response[0] & 64) > 0);
                channelStatus.setOverTemperatureShutdownFlag((response[0] & 128) > 0);
                channelStatus.setChannelTemperatureValue(response[1]);
                channelStatus.setRequestedConductionValue((response[2] << 8) + response[3]);
                channelStatus.setActualConductionValue((response[4] << 8) + response[5]);
                channelStatus.setLoadZeroCrossingTimeValue((response[6] << 8) + response[7]);
                channelStatus.setMainPeriodValue((response[8] << 8) + response[9]);
                channelStatus.setLoadZeroCrossingJitterValue((response[10] << 8) + response[11]);
            } else {
                flag = false;
            }
        }
        return flag;
    }

    /**
     * Bit value 1 of flags. As a field initializer it exists before either constructor body runs,
     * which is why both constructors can add it first.
     */
    BooleanConfigProperty clockGenActive = new BooleanConfigProperty("ClockGenActive", "If set to yes, unit is generating clock", 3, 8,
        new ExposedCommandHandler() {
            @Override
            public final void refresh() {
                clockGenActive.value = ((flags & 1) > 0);
            }
        }, false);
    BooleanConfigProperty localToggleActive;
    BooleanConfigProperty remoteOnActive;
    BooleanConfigProperty remoteOffActive;
    BooleanConfigProperty mainsPresent;
    ConfigProperty firmwareVersion;
    ConfigProperty hardwareVersion;
    IntegerSetting absMinConductionTime;
    IntegerSetting absMaxConductionTime;
    IntegerSetting controlValue;
    IntegerSetting loadCurrent;
    IntegerSetting regulatorOutVoltage;
    IntegerSetting regulatorOutPower;
    IntegerSetting temperature;
    LongProperty unitTemperatureSecondsAbove50C;
    LongProperty unitTemperatureHoursAbove60C;
    LongProperty unitTemperatureHoursAbove70C;
    LongProperty unitTemperatureSecondsAbove80C;
    LongProperty unitTemperatureHoursAbove90C;
    LongProperty unitTemperatureHoursBelow0C;
    /**
     * Raw values written by readUnitFlags and readStatusFields and copied out by the refresh
     * handlers; -1 means no query has run yet, and 0 follows a failed reply.
     */
    String firmwareVersionText = "";
    String hardwareVersionText = "";
    int absMinConduction = -1;
    int absMaxConduction = -1;
    int supplyControlValue = -1;
    int supplyLoadCurrent = -1;
    int supplyRegulatorVoltage = -1;
    int supplyRegulatorPower = -1;
    int supplyTemperature = -1;
    /**
     * Boxed counters start at 0L so the longValue calls in the refresh handlers always have a
     * value to unbox.
     */
    Long unitSecondsAbove50C = 0L;
    Long unitHoursAbove60C = 0L;
    Long unitHoursAbove70C = 0L;
    Long unitSecondsAbove80C = 0L;
    Long unitHoursAbove90C = 0L;
    Long unitHoursBelow0C = 0L;
    private ArrayList<OutputChannelStatus> channelStatuses = new ArrayList<CBus3DinDigOutputUnit.OutputChannelStatus>();
    private String label = null;
    /**
     * Second and third words of the summary reply, stored by isValid.
     */
    private int[] supplyFlags = new int[] { 0, 0 };
    /**
     * Fourth summary word; mainsPresent treats any positive value as mains available.
     */
    int mainsStatus = 0;
    /**
     * First summary word. Bit values 1, 4, 16 and 32 drive the clock, local-toggle and remote
     * on/off attributes, and bit 4 also changes computeScore.
     */
    int flags = 0;

    /**
     * Holds one channel's status: raw fields set by the unit's per-channel read and fourteen
     * properties whose refresh handlers copy those raw fields. Property names carry the channel
     * index, so channel 2 exposes "NoLoadDetected2".
     */
    static class OutputChannelStatus {

        /**
         * Replaces each placeholder property built by the field initializers; the handlers read
         * the raw fields of this object when refreshed.
         */
        public OutputChannelStatus(final CBus3DinDigOutputUnit in, final int channel) {
            this.overTempWindBackActive = new BooleanConfigProperty(new StringBuilder("OverTempWindBackActive").append(channel).toString(), new StringBuilder(
                "Output Channel Status : OverTempWindBackActive (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        overTempWindBackActive.value = (overTempWindBackFlag);
                    }
                }, false);
            // Unlike the other flags this property defaults to true, so it reads as no load
            // detected until a refresh copies noLoadFlag.
            this.noLoadDetected = new BooleanConfigProperty(new StringBuilder("NoLoadDetected").append(channel).toString(), new StringBuilder(
                "Output Channel Status : No Load detected flag (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        noLoadDetected.value = (noLoadFlag);
                    }
                }, true);
            this.overCurrentShutdown = new BooleanConfigProperty(new StringBuilder("OverCurrentShutdown").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Over Current Shutdown flag (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        overCurrentShutdown.value = (overCurrentFlag);
                    }
                }, false);
            this.modeError = new BooleanConfigProperty(new StringBuilder("ModeError").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Mode Error flag (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        modeError.value = (modeErrorFlag);
                    }
                }, false);
            // Holds "1" or "0" from bit value 16 of the status byte once read; it is empty text
            // until then.
            this.mode = new ConfigProperty(new StringBuilder("Mode").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Mode (0 = TE, 1 = LE) (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        mode.value = (modeText);
                    }
                }, "");
            this.loadIncompatible = new BooleanConfigProperty(new StringBuilder("LoadIncompatible").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Load Incompatible flag (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        loadIncompatible.value = (loadIncompatibleFlag);
                    }
                }, false);
            this.channelOffline = new BooleanConfigProperty(new StringBuilder("ChannelOffline").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Channel Offline flag (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        channelOffline.value = (channelOfflineFlag);
                    }
                }, false);
            this.overTemperatureShutdown = new BooleanConfigProperty(new StringBuilder("OverTemperatureShutdown").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Over-Temp Shutdown (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        overTemperatureShutdown.value = (overTemperatureShutdownFlag);
                    }
                }, false);
            // Single reply byte, hence the 0 to 255 range; the other channel figures are two-byte
            // values, hence 0 to 65535.
            this.channelTemperature = new IntegerSetting(new StringBuilder("ChannelTemperature").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Channel Temperature (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        channelTemperature.value = (channelTemperatureValue);
                    }
                }, 0, 0, 255);
            this.requestedConduction = new IntegerSetting(new StringBuilder("RequestedConduction").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Requested Conduction in microseconds (Channel ").append(channel).append(")").toString(), 2, 8,
                new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        requestedConduction.value = (requestedConductionValue);
                    }
                }, 0, 0, 65535);
            this.actualConduction = new IntegerSetting(new StringBuilder("ActualConduction").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Actual Conduction in microseconds (Channel ").append(channel).append(")").toString(), 2, 8,
                new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        actualConduction.value = (actualConductionValue);
                    }
                }, 0, 0, 65535);
            this.loadZeroCrossingTime = new IntegerSetting(new StringBuilder("LoadZeroCrossingTime").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Load Zero Crossing Time in microseconds (Channel ").append(channel).append(")").toString(), 2, 8,
                new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        loadZeroCrossingTime.value = (loadZeroCrossingTimeValue);
                    }
                }, 0, 0, 65535);
            this.mainPeriod = new IntegerSetting(new StringBuilder("MainPeriod").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Mains Period in microseconds (Channel ").append(channel).append(")").toString(), 2, 8, new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        mainPeriod.value = (mainPeriodValue);
                    }
                }, 0, 0, 65535);
            this.loadZeroCrossingJitter = new IntegerSetting(new StringBuilder("LoadZeroCrossingJitter").append(channel).toString(), new StringBuilder(
                "Output Channel Status : Load Zero Crossing Jitter in microseconds (Channel ").append(channel).append(")").toString(), 2, 8,
                new ExposedCommandHandler() {
                    @Override
                    public final void refresh() {
                        loadZeroCrossingJitter.value = (loadZeroCrossingJitterValue);
                    }
                }, 0, 0, 65535);
        }

        /**
         * Adds all fourteen properties in a fixed order; initChannelStatuses calls it once, right
         * after construction.
         */
        public final void registerAll(final AttributeTable table) {
            table.add(overTempWindBackActive);
            table.add(noLoadDetected);
            table.add(overCurrentShutdown);
            table.add(modeError);
            table.add(mode);
            table.add(loadIncompatible);
            table.add(channelOffline);
            table.add(overTemperatureShutdown);
            table.add(channelTemperature);
            table.add(requestedConduction);
            table.add(actualConduction);
            table.add(loadZeroCrossingTime);
            table.add(mainPeriod);
            table.add(loadZeroCrossingJitter);
        }

        /**
         * Each placeholder is overwritten by the constructor before any handler can run, so the
         * properties exposed are always the named, channel-specific ones.
         */
        BooleanConfigProperty overTempWindBackActive = new BooleanConfigProperty();
        BooleanConfigProperty noLoadDetected = new BooleanConfigProperty();
        BooleanConfigProperty overCurrentShutdown = new BooleanConfigProperty();
        BooleanConfigProperty modeError = new BooleanConfigProperty();
        ConfigProperty mode = new ConfigProperty();
        BooleanConfigProperty loadIncompatible = new BooleanConfigProperty();
        BooleanConfigProperty channelOffline = new BooleanConfigProperty();
        BooleanConfigProperty overTemperatureShutdown = new BooleanConfigProperty();
        IntegerSetting channelTemperature = new IntegerSetting();
        IntegerSetting requestedConduction = new IntegerSetting();
        IntegerSetting actualConduction = new IntegerSetting();
        IntegerSetting loadZeroCrossingTime = new IntegerSetting();
        IntegerSetting mainPeriod = new IntegerSetting();
        IntegerSetting loadZeroCrossingJitter = new IntegerSetting();
        /**
         * Raw values set through the setters by the unit's per-channel read; numbers stay -1 until
         * a good reply arrives, and a failed reply leaves them untouched.
         */
        boolean overTempWindBackFlag = false;
        boolean noLoadFlag = false;
        boolean overCurrentFlag = false;
        boolean modeErrorFlag = false;
        String modeText = "";
        boolean loadIncompatibleFlag = false;
        boolean channelOfflineFlag = false;
        boolean overTemperatureShutdownFlag = false;
        int channelTemperatureValue = -1;
        int requestedConductionValue = -1;
        int actualConductionValue = -1;
        int loadZeroCrossingTimeValue = -1;
        int mainPeriodValue = -1;
        int loadZeroCrossingJitterValue = -1;

        private boolean getOverTempWindBackFlag() {
            return overTempWindBackFlag;
        }

        /**
         * Setters only store the raw field; the exposed property changes only when its refresh
         * handler next runs.
         */
        public final void setOverTempWindBackFlag(boolean overTempWindBackFlag) {
            this.overTempWindBackFlag = overTempWindBackFlag;
        }

        private boolean getNoLoadFlag() {
            return noLoadFlag;
        }

        public final void setNoLoadFlag(boolean noLoadFlag) {
            this.noLoadFlag = noLoadFlag;
        }

        private boolean getOverCurrentFlag() {
            return overCurrentFlag;
        }

        public final void setOverCurrentFlag(boolean overCurrentFlag) {
            this.overCurrentFlag = overCurrentFlag;
        }

        private boolean getModeErrorFlag() {
            return modeErrorFlag;
        }

        public final void setModeErrorFlag(boolean modeErrorFlag) {
            this.modeErrorFlag = modeErrorFlag;
        }

        private String getModeText() {
            return modeText;
        }

        public final void setModeText(String modeText) {
            this.modeText = modeText;
        }

        private boolean getLoadIncompatibleFlag() {
            return loadIncompatibleFlag;
        }

        public final void setLoadIncompatibleFlag(boolean loadIncompatibleFlag) {
            this.loadIncompatibleFlag = loadIncompatibleFlag;
        }

        private boolean getChannelOfflineFlag() {
            return channelOfflineFlag;
        }

        public final void setChannelOfflineFlag(boolean channelOfflineFlag) {
            this.channelOfflineFlag = channelOfflineFlag;
        }

        private boolean getOverTemperatureShutdownFlag() {
            return overTemperatureShutdownFlag;
        }

        public final void setOverTemperatureShutdownFlag(boolean overTemperatureShutdownFlag) {
            this.overTemperatureShutdownFlag = overTemperatureShutdownFlag;
        }

        private int getChannelTemperatureValue() {
            return channelTemperatureValue;
        }

        public final void setChannelTemperatureValue(int channelTemperatureValue) {
            this.channelTemperatureValue = channelTemperatureValue;
        }

        private int getRequestedConductionValue() {
            return requestedConductionValue;
        }

        public final void setRequestedConductionValue(int requestedConductionValue) {
            this.requestedConductionValue = requestedConductionValue;
        }

        private int getActualConductionValue() {
            return actualConductionValue;
        }

        public final void setActualConductionValue(int actualConductionValue) {
            this.actualConductionValue = actualConductionValue;
        }

        private int getLoadZeroCrossingTimeValue() {
            return loadZeroCrossingTimeValue;
        }

        public final void setLoadZeroCrossingTimeValue(int loadZeroCrossingTimeValue) {
            this.loadZeroCrossingTimeValue = loadZeroCrossingTimeValue;
        }

        private int getMainPeriodValue() {
            return mainPeriodValue;
        }

        public final void setMainPeriodValue(int mainPeriodValue) {
            this.mainPeriodValue = mainPeriodValue;
        }

        private int getLoadZeroCrossingJitterValue() {
            return loadZeroCrossingJitterValue;
        }

        public final void setLoadZeroCrossingJitterValue(int loadZeroCrossingJitterValue) {
            this.loadZeroCrossingJitterValue = loadZeroCrossingJitterValue;
        }

        private CBus3DinDigOutputUnit owner;
    }

}
