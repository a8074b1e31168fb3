/*
 * Models a four-channel temperature sensor unit whose readings arrive as raw register bytes.
 * readUnitFlags runs the base read and then one block read per channel, and each read stores a low
 * byte, a high byte and a status into that channel's fields. Eight read-only properties registered
 * in the constructor turn those fields into text when read, decoding temperatures with
 * decodeTemperature, so their values mean something only after a successful read. probeUnit
 * separately reads the firmware version.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.AttributeGetter;
import unnamed.ConfigProperty;
import unnamed.DaliGatewayInterface;

public class CBusDigitalTemperatureSensor extends CBusOEMUnit implements DaliGatewayInterface {
    /**
     * Raw bytes per channel: the low and high halves of a signed temperature reading plus a status
     * byte. Temperatures start at 0, which decodes to 0.0, and statuses start at -1 until the
     * first successful read, so a status of -1 marks a channel that has never been read.
     */
    int channel1TempLow = 0;
    int channel1TempHigh = 0;
    int channel1Status = -1;
    int channel2TempLow = 0;
    int channel2TempHigh = 0;
    int channel2Status = -1;
    int channel3TempLow = 0;
    int channel3TempHigh = 0;
    int channel3Status = -1;
    int channel4TempLow = 0;
    int channel4TempHigh = 0;
    int channel4Status = -1;

    public CBusDigitalTemperatureSensor(CBusNetwork network, int address, String name, String unitType, int model, int outputCount, int options) {
        super(network, address, name, unitType, model, outputCount, options);
        // channel1Temperature is built by its field initializer, which Java runs after super()
        // returns and before this body, so it is already non-null here; the other seven properties
        // are created below. Each getter reads the fields at the moment it is called, so the
        // attributes follow the latest parsed values.
        this.attributes.add(this.channel1Temperature);
        this.channel1StatusSetting = new ConfigProperty("Channel1_Status", "The status of the sensor on channel 1", 2, 8, new AttributeGetter() {
            @Override
            public String get() {
                return getChannel1StatusText();
            }
        }, "");
        this.attributes.add(this.channel1StatusSetting);
        this.channel2Temperature = new ConfigProperty("Channel2_Temperature", "The temperature given by the sensor on channel 2 (degrees C)", 2, 8, new AttributeGetter() {
            @Override
            public String get() {
                return getChannel2Text();
            }
        }, "");
        this.attributes.add(this.channel2Temperature);
        this.channel2StatusSetting = new ConfigProperty("Channel2_Status", "The status of the sensor on channel 2", 2, 8, new AttributeGetter() {
            @Override
            public String get() {
                return getChannel2StatusText();
            }
        }, "");
        this.attributes.add(this.channel2StatusSetting);
        this.channel3Temperature = new ConfigProperty("Channel3_Temperature", "The temperature given by the sensor on channel 3 (degrees C)", 2, 8, new AttributeGetter() {
            @Override
            public String get() {
                return getChannel3Text();
            }
        }, "");
        this.attributes.add(this.channel3Temperature);
        this.channel3StatusSetting = new ConfigProperty("Channel3_Status", "The status of the sensor on channel 3", 2, 8, new AttributeGetter() {
            @Override
            public String get() {
                return getChannel3StatusText();
            }
        }, "");
        this.attributes.add(this.channel3StatusSetting);
        this.channel4Temperature = new ConfigProperty("Channel4_Temperature", "The temperature given by the sensor on channel 4 (degrees C)", 2, 8, new AttributeGetter() {
            @Override
            public String get() {
                return getChannel4Text();
            }
        }, "");
        this.attributes.add(this.channel4Temperature);
        this.channel4StatusSetting = new ConfigProperty("Channel4_Status", "The status of the sensor on channel 4", 2, 8, new AttributeGetter() {
            @Override
            public String get() {
                return getChannel4StatusText();
            }
        }, "");
        this.attributes.add(this.channel4StatusSetting);
    }

    /**
     * Uses &= rather than && so every channel read is attempted even after the base read or an
     * earlier channel fails; the result is true only when all five reads succeed.
     */
    @Override
    public final boolean readUnitFlags(AccessSession session) {
        boolean result = super.readUnitFlags(session);
        result &= this.parseChannel1(session);
        result &= this.parseChannel2(session);
        result &= this.parseChannel3(session);
        result &= this.parseChannel4(session);
        return result;
    }

    /**
     * Reads four values from block 112 and formats the first three as a dotted version, e.g. {2,
     * 5, 11, x} gives "2.5.11"; the fourth value is not used. A failed read leaves the version
     * unchanged and returns false.
     */
    @Override
    public final boolean probeUnit(AccessSession session) {
        int[] values;
        if ((values = this.readBlock(session, 112, 4, true)) == null) {
            return false;
        } else {
            this.setFirmwareVersion2(new StringBuilder(Integer.toString(values[0])).append('.').append(Integer.toString(values[1])).append('.').append(Integer.toString(values[2])).toString());
            return true;
        }
    }

    /**
     * Performs the same four block reads as parseChannel1 to parseChannel4 in one pass, carrying
     * the combined success through result and channelOk so that a failed channel does not stop the
     * later ones.
     */
    private boolean parseAllChannels(AccessSession session) {
        boolean result;
        CBusDigitalTemperatureSensor sensor = this;
        int[] values;
        if ((values = this.readBlock(session, 128, 3, true)) == null) {
            result = false;
        } else {
            sensor.channel1TempLow = values[0];
            sensor.channel1TempHigh = values[1];
            sensor.channel1Status = values[2];
            result = true;
        }

        boolean channelOk = result;
        sensor = this;
        if ((values = this.readBlock(session, 144, 3, true)) == null) {
            result = false;
        } else {
            sensor.channel2TempLow = values[0];
            sensor.channel2TempHigh = values[1];
            sensor.channel2Status = values[2];
            result = true;
        }

        result &= channelOk;
        sensor = this;
        if ((values = this.readBlock(session, 160, 3, true)) == null) {
            channelOk = false;
        } else {
            sensor.channel3TempLow = values[0];
            sensor.channel3TempHigh = values[1];
            sensor.channel3Status = values[2];
            channelOk = true;
        }

        result &= channelOk;
        sensor = this;
        if ((values = this.readBlock(session, 176, 3, true)) == null) {
            channelOk = false;
        } else {
            sensor.channel4TempLow = values[0];
            sensor.channel4TempHigh = values[1];
            sensor.channel4Status = values[2];
            channelOk = true;
        }

        result &= channelOk;
        return result;
    }

    /**
     * Each channel occupies a three-value block, ordered low byte, high byte, status, with blocks
     * 16 apart (128, 144, 160, 176). A failed read keeps the previous values and returns false.
     */
    private boolean parseChannel1(AccessSession session) {
        int[] values;
        if ((values = this.readBlock(session, 128, 3, true)) == null) {
            return false;
        } else {
            this.channel1TempLow = values[0];
            this.channel1TempHigh = values[1];
            this.channel1Status = values[2];
            return true;
        }
    }

    private boolean parseChannel2(AccessSession session) {
        int[] values;
        if ((values = this.readBlock(session, 144, 3, true)) == null) {
            return false;
        } else {
            this.channel2TempLow = values[0];
            this.channel2TempHigh = values[1];
            this.channel2Status = values[2];
            return true;
        }
    }

    private boolean parseChannel3(AccessSession session) {
        int[] values;
        if ((values = this.readBlock(session, 160, 3, true)) == null) {
            return false;
        } else {
            this.channel3TempLow = values[0];
            this.channel3TempHigh = values[1];
            this.channel3Status = values[2];
            return true;
        }
    }

    private boolean parseChannel4(AccessSession session) {
        int[] values;
        if ((values = this.readBlock(session, 176, 3, true)) == null) {
            return false;
        } else {
            this.channel4TempLow = values[0];
            this.channel4TempHigh = values[1];
            this.channel4Status = values[2];
            return true;
        }
    }

    // Converts a signed 16-bit reading (two's complement, 1/16 degree steps) to degrees C.
    public static double decodeTemperature(int high, int low) {
        // Worked examples: high 1 and low 144 give (256 + 144) / 16 = 25.0. High 255 and low 240
        // take the negative branch and give -((0 << 8) + 16) / 16 = -1.0, matching 0xFFF0 = -16
        // sixteenths. With low 0 the negative branch still holds: high 255 gives -(0 + 256) / 16 =
        // -16.0.
        return high >= 128 ? 0.0D - (double)((255 - high << 8) + (256 - low)) / 16.0D : (double)((high << 8) + low) / 16.0D;
    }

    /**
     * Numeric counterparts of the text getters below, decoding the stored high and low bytes in
     * the same way.
     */
    private double getChannel1Temperature() {
        return decodeTemperature(this.channel1TempHigh, this.channel1TempLow);
    }

    private double getChannel2Temperature() {
        return decodeTemperature(this.channel2TempHigh, this.channel2TempLow);
    }

    private double getChannel3Temperature() {
        return decodeTemperature(this.channel3TempHigh, this.channel3TempLow);
    }

    private double getChannel4Temperature() {
        return decodeTemperature(this.channel4TempHigh, this.channel4TempLow);
    }

    /**
     * Formats the decoded value with Double.toString, e.g. "25.0" or "-0.0625"; this string is
     * what the Channel1_Temperature property reports.
     */
    final String getChannel1Text() {
        return Double.toString(decodeTemperature(this.channel1TempHigh, this.channel1TempLow));
    }

    final String getChannel2Text() {
        return Double.toString(decodeTemperature(this.channel2TempHigh, this.channel2TempLow));
    }

    final String getChannel3Text() {
        return Double.toString(decodeTemperature(this.channel3TempHigh, this.channel3TempLow));
    }

    final String getChannel4Text() {
        return Double.toString(decodeTemperature(this.channel4TempHigh, this.channel4TempLow));
    }

    /**
     * Reports the raw status byte as a decimal string, which is "-1" until parseChannel1 has
     * succeeded.
     */
    final String getChannel1StatusText() {
        return Integer.toString(this.channel1Status);
    }

    final String getChannel2StatusText() {
        return Integer.toString(this.channel2Status);
    }

    final String getChannel3StatusText() {
        return Integer.toString(this.channel3Status);
    }

    final String getChannel4StatusText() {
        return Integer.toString(this.channel4Status);
    }

    /**
     * Initialized at declaration rather than in the constructor, which is why the constructor can
     * add it to attributes before it builds the others.
     */
    ConfigProperty channel1Temperature = new ConfigProperty("Channel1_Temperature", "The temperature given by the sensor on channel 1 (degrees C)", 2, 8, new AttributeGetter() {
        @Override
        public String get() {
            return getChannel1Text();
        }
    }, "");
    /**
     * Assigned in the constructor and null until then.
     */
    ConfigProperty channel1StatusSetting;
    ConfigProperty channel2Temperature;
    ConfigProperty channel2StatusSetting;
    ConfigProperty channel3Temperature;
    ConfigProperty channel3StatusSetting;
    ConfigProperty channel4Temperature;
    ConfigProperty channel4StatusSetting;

}
