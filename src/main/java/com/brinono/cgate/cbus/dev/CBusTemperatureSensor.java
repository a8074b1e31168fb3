/*
 * Models a temperature sensor unit whose reading is split into whole degrees and a 1/256 fraction,
 * with thresholds and a heating or cooling mode stored as unit parameters. isValid polls the
 * reading. readUnitFlags reads the mode at 63 and the high, low and offset bytes at 109 to 111,
 * deriving a target (the mean of high and low) and a margin (their difference). The Target and
 * Margin settings write both limits through sendLowAndHigh, while Offset and Mode write single
 * parameters and throw ParameterException on any failure. Writes update the cached fields only
 * after the unit acknowledges them.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.ParameterException;
import com.brinono.cgate.sys.expose.ParameterFormatException;
import com.brinono.cgate.sys.expose.ParameterOutOfRangeException;

import unnamed.AccessSession;
import unnamed.CBusCommandRequest;
import unnamed.ConfigProperty;
import unnamed.ConfigPropertyHandler;
import unnamed.IntegerSetting;
import unnamed.IntegerSettingHandler;
import unnamed.UnitParamWriteCommand;

// Referenced classes of package com.brinono.cgate.cbus.dev:
//            CBusInputSensorUnit

public class CBusTemperatureSensor extends CBusInputSensorUnit {

    /**
     * Zeroes every cached value, so Temperature reads "0.00" and Mode reads Heating until the unit
     * has been polled. Target, Margin, Offset and Mode are registered as writable; High, Low and
     * Temperature are read-only.
     */
    public CBusTemperatureSensor(CBusNetwork network, int unitAddress, String productCode, String productDescription, int productId, int serialNumber, int firmwareVersion) {
        super(network, unitAddress, productCode, productDescription, productId, serialNumber, firmwareVersion);
        temperatureWhole = 0;
        temperatureFraction = 0;
        highLimit = 0;
        lowLimit = 0;
        offset = 0;
        mode = 0;
        target = 0;
        margin = 0;
        targetSetting = new IntegerSetting("Target", "The target temperature for this sensor", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return target;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusTemperatureSensor.this.setTarget(session, i);
            }

        }, 0, 0, 255);
        attributes.add(targetSetting);
        // The Margin setting reads and writes the derived margin, the full distance between the
        // high and low limits.
        marginSetting = new IntegerSetting("Margin", "The margin light level for this sensor (lux)", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return margin;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusTemperatureSensor.this.setMargin(session, i);
            }

        }, 0, 0, 255);
        attributes.add(marginSetting);
        offsetSetting = new IntegerSetting("Offset", "The offset for this sensor", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return offset;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusTemperatureSensor.this.setOffset(session, i);
            }

        }, 0, 0, 255);
        attributes.add(offsetSetting);
        // High and Low only report the cached limits, which change through Target and Margin.
        highSetting = new IntegerSetting("High", "The highside offset for this sensor", 6, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return highLimit;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(highSetting);
        lowSetting = new IntegerSetting("Low", "The lowside offset for this sensor", 6, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return lowLimit;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(lowSetting);
        // Temperature is derived text, built by formatTemperature on each request.
        temperatureReading = new ConfigProperty("Temperature", "The temperature given by the sensor (degrees C)", 2, 8, new ConfigPropertyHandler() {
            public String getDerivedValue(AccessSession session) {
                return formatTemperature();
            }

        }, "");
        attributes.add(temperatureReading);
        modeReading = new ConfigProperty("Mode", "The sensor mode (heating or cooling)", 2, 3, new ConfigPropertyHandler() {

            public String getDerivedValue(AccessSession session) {
                return CBusTemperatureSensor.this.mode != 0 ? "Cooling" : "Heating";
            }

            public void doSetValue(AccessSession session, String value)
                    throws ParameterException {
                CBusTemperatureSensor.this.setMode(session, value);
            }

        }, "?");
        attributes.add(modeReading);
    }

    /**
     * Builds the same attributes as the public constructor, for a unit known only by its address.
     */
    private CBusTemperatureSensor(int address, CBusNetwork network) {
        super(address, network);
        temperatureWhole = 0;
        temperatureFraction = 0;
        highLimit = 0;
        lowLimit = 0;
        offset = 0;
        mode = 0;
        target = 0;
        margin = 0;
        targetSetting = new IntegerSetting("Target", "The target temperature for this sensor", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return target;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusTemperatureSensor.this.setTarget(session, i);
            }

        }, 0, 0, 255);
        attributes.add(targetSetting);
        marginSetting = new IntegerSetting("Margin", "The margin light level for this sensor (lux)", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return margin;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusTemperatureSensor.this.setMargin(session, i);
            }

        }, 0, 0, 255);
        attributes.add(marginSetting);
        offsetSetting = new IntegerSetting("Offset", "The offset for this sensor", 2, 3, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return offset;
            }

            public void doSetValue(AccessSession session, int i)
                    throws ParameterException {
                CBusTemperatureSensor.this.setOffset(session, i);
            }

        }, 0, 0, 255);
        attributes.add(offsetSetting);
        highSetting = new IntegerSetting("High", "The highside offset for this sensor", 6, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return highLimit;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(highSetting);
        lowSetting = new IntegerSetting("Low", "The lowside offset for this sensor", 6, 8, new IntegerSettingHandler() {

            public int getValue(AccessSession session) {
                return lowLimit;
            }

        }, 0, 0, 0x7fffffff);
        attributes.add(lowSetting);
        temperatureReading = new ConfigProperty("Temperature", "The temperature given by the sensor (degrees C)", 2, 8, new ConfigPropertyHandler() {

            public String getDerivedValue(AccessSession session) {
                return formatTemperature();
            }

        }, "");
        attributes.add(temperatureReading);
        modeReading = new ConfigProperty("Mode", "The sensor mode (heating or cooling)", 2, 3, new ConfigPropertyHandler() {

            public String getDerivedValue(AccessSession session) {
                return CBusTemperatureSensor.this.mode != 0 ? "Cooling" : "Heating";
            }

            public void doSetValue(AccessSession session, String value)
                    throws ParameterException {
                CBusTemperatureSensor.this.setMode(session, value);
            }

        }, "?");
        attributes.add(modeReading);
    }

    @Override
    public final boolean isValid(AccessSession session) {
        return readTemperature(session);
    }

    /**
     * Reads two values starting at 14: the whole degrees, then the fraction. A send error is
     * reported and returns false, and a missing reply returns false with the previous reading
     * kept.
     */
    private boolean readTemperature(AccessSession session) {
        CBusCommandRequest command = new CBusCommandRequest();
        command.listener = session;
        command.setNetwork(network);
        command.setRange(unitAddress, 14, 2);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            return false;
        }
        int data[] = command.getRegisters(14, 2);
        if (data != null) {
            temperatureWhole = data[0];
            temperatureFraction = data[1];
            return true;
        } else {
            return false;
        }
    }

    /**
     * Reads the mode byte at 63, then three bytes from 109 holding high, low and offset in that
     * order. Example: high 30 and low 20 give target 25 and margin 10. If the second read fails,
     * it returns false with mode already updated.
     */
    @Override
    public final boolean readUnitFlags(AccessSession session) {
        int flag[] = readBytes(session, 63, 1);
        if (flag == null) {
            return false;
        }
        mode = flag[0];
        flag = readBytes(session, 109, 3);
        if (flag == null) {
            return false;
        }
        highLimit = flag[0];
        lowLimit = flag[1];
        offset = flag[2];
        target = (highLimit + lowLimit) / 2;
        margin = highLimit - lowLimit;
        return true;
    }

    /**
     * Keeps the current margin and moves the band centre. On failure a ParameterException is
     * raised and target is unchanged.
     */
    final void setTarget(AccessSession session, int newTarget) throws ParameterException {
        if(sendLowAndHigh(session, newTarget, margin)) {
            target = newTarget;
        } else {
            throw new ParameterException("Can not set target");
        }
    }

    /**
     * Keeps the current target and changes the band width, with the same success and failure rules
     * as setTarget.
     */
    final void setMargin(AccessSession session, int newMargin) throws ParameterException {
        if(sendLowAndHigh(session, target, newMargin)) {
            margin = newMargin;
        } else {
            throw new ParameterException("Can not set margin");
        }
    }

    /**
     * Writes the offset to 111, the third byte that readUnitFlags reads from 109. Every failure
     * raises ParameterException and leaves offset unchanged.
     */
    final void setOffset(AccessSession session, int newOffset) throws ParameterException {
        UnitParamWriteCommand command = new UnitParamWriteCommand();
        command.listener = session;
        command.setNetwork(network);
        command.setParameter(unitAddress, 111, 0, newOffset);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            throw new ParameterException("Can not set offset");
        }
        if (!command.isComplete()) {
            throw new ParameterException("No response to setting Offset on unit " + Integer.toString(unitAddress));
        }
        if (command.isNegativeAck()) {
            throw new ParameterException("Negative Acknowledge response to setting Offset on unit " + Integer.toString(unitAddress));
        } else {
            offset = newOffset;
            return;
        }
    }

    /**
     * Mode text is matched by prefix after lowercasing, so "Heating", "HEAT" and "cooler" are all
     * accepted; heating is written as 0 and cooling as 255. Null raises ParameterFormatException
     * and any other text raises ParameterOutOfRangeException, both before anything is sent.
     */
    final void setMode(AccessSession session, String str) throws ParameterException {
        if (str == null) {
            throw new ParameterFormatException("Bad mode value");
        }
        str = str.toLowerCase();
        int newMode;
        if (str.startsWith("heat")) {
            newMode = 0;
        } else if (str.startsWith("cool")) {
            newMode = 255;
        } else {
            throw new ParameterOutOfRangeException("Unknown value for mode");
        }
        UnitParamWriteCommand command = new UnitParamWriteCommand();
        command.listener = session;
        command.setNetwork(network);
        command.setParameter(unitAddress, 63, 2, newMode);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            throw new ParameterException("Can not set mode");
        }
        if (!command.isComplete()) {
            throw new ParameterException("No response to setting Mode on unit " + Integer.toString(unitAddress));
        }
        if (command.isNegativeAck()) {
            throw new ParameterException("Negative Acknowledge response to setting Mode on unit " + Integer.toString(unitAddress));
        } else {
            mode = newMode;
            return;
        }
    }

    /**
     * Writes the low limit to 110 first and the high limit to 109 second, returning false on any
     * send error, missing response or negative acknowledgement. If the high write fails, lowLimit
     * already holds the new low while highLimit, target and margin keep their old values. Target
     * and margin are stored only after both writes succeed, and they are stored as passed in, not
     * re-derived from the sent limits.
     */
    final boolean sendLowAndHigh(AccessSession session, int target, int margin) {
        // margin / 2 truncates: target 25 with margin 11 sends 30 and 20, so this.margin becomes
        // 11 but the next readUnitFlags derives 10. A low below 0 is sent as 0 (target 3 with
        // margin 10).
        int high = target + margin / 2;
        int low = Math.max(0, target - margin / 2);

        UnitParamWriteCommand command = new UnitParamWriteCommand();
        command.listener = session;
        command.setNetwork(network);
        command.setParameter(unitAddress, 110, 0, low);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            return false;
        }
        // Failures after the send are logged as events, not thrown; setTarget and setMargin turn
        // the false result into a ParameterException.
        if (!command.isComplete()) {
            SysEvent.log(5, 840, signature, "No response to setting Low on Temperature Sensor unit " + Integer.toString(unitAddress));
            return false;
        }
        if (command.isNegativeAck()) {
            SysEvent.log(5, 840, signature, "Negative Acknowledge response to setting Low on Temperature Sensor unit " + Integer.toString(unitAddress));
            return false;
        } else {
            lowLimit = low;
        }

        command = new UnitParamWriteCommand();
        command.listener = session;
        command.setNetwork(network);
        command.setParameter(unitAddress, 109, 1, high);
        try {
            command.send();
        } catch (CBusCommandException e) {
            e.report();
            return false;
        }
        if (!command.isComplete()) {
            SysEvent.log(5, 840, signature, "No response to setting High on Temperature Sensor unit " + Integer.toString(unitAddress));
            return false;
        }
        if (command.isNegativeAck()) {
            SysEvent.log(5, 840, signature, "Negative Acknowledge response to setting High on Temperature Sensor unit " + Integer.toString(unitAddress));
            return false;
        } else {
            // target and margin here are the method parameters, copied into the fields through
            // this.
            highLimit = high;
            this.target = target;
            this.margin = margin;
            return true;
        }
    }

    /**
     * Packs whole degrees into the upper byte and the fraction into the low byte: whole 21 with
     * fraction 128 gives 21 * 256 + 128 = 5504.
     */
    public final int getRawTemperature() {
        return (temperatureWhole << 8) + temperatureFraction;
    }

    final String formatTemperature() {
        // The fraction is scaled to hundredths and truncated, padded to two digits: fraction 128
        // prints as "21.50", and fraction 5 gives (100 * 5) / 256 = 1 and prints as "21.01".
        return Integer.toString(temperatureWhole) + "." + String.format("%02d", (100 * temperatureFraction) / 256);
    }

    /**
     * Reading as last polled; the fraction counts 1/256 of a degree, as formatTemperature and
     * getRawTemperature use it.
     */
    public int temperatureWhole;
    public int temperatureFraction;
    /**
     * Cached limit and offset bytes from the unit. target and margin below are derived from
     * highLimit and lowLimit, not read from the unit directly.
     */
    int highLimit;
    int lowLimit;
    int offset;
    /**
     * 0 means heating. readUnitFlags stores whatever byte the unit returns, and every non-zero
     * value is shown as Cooling.
     */
    int mode;
    int target;
    int margin;
    IntegerSetting targetSetting;
    IntegerSetting marginSetting;
    IntegerSetting offsetSetting;
    private IntegerSetting highSetting;
    IntegerSetting lowSetting;
    ConfigProperty temperatureReading;
    ConfigProperty modeReading;

}
