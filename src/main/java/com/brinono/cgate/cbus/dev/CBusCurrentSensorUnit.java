/*
 * Models a four-channel current-sensing unit. Construction builds four channel objects, and
 * isValid reads three parameter blocks through readParam, decoding them into current, voltage,
 * power-factor and flag values stored on those channels. validateAll runs the inherited
 * application, key, network-level, area and version checks instead. attachTerminal hands the same
 * channel array to address matching, either by wildcard or by a 1-based channel number. The
 * decoders write into the shared channels array, so they rely on initChannels having run in the
 * constructor.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.ByteStringUtil;

public class CBusCurrentSensorUnit extends CBus2InputSensorUnit {

    /**
     * Stays 0 until initChannels sets it to 4; getChannel and attachTerminal bound their indexes
     * with it.
     */
    private int channelCount = 0;

    /**
     * Slot i holds the channel built with index i, so external channel number n lives at slot n -
     * 1.
     */
    private CBusCurrentSensorChannel[] channels;

    private int sensorFlagsA;

    private int sensorFlagsB;

    private int sensorFlagsC;

    private int sensorFlagsD;

    private int sensorFlagsE;

    private int sensorFlagsF;

    private int sensorFlagsG;

    private int sensorFlagsH;

    public CBusCurrentSensorUnit (final CBusNetwork containingNetwork, int siteAddress, String name, String description,
            int deviceTypeCode, int appAddr1, int appAddr2) {
        super (containingNetwork, siteAddress, name, description, deviceTypeCode, appAddr1, appAddr2);

        // Builds the channels here so the parse methods have objects to write decoded values into.
        initChannels();
    }

    private CBusCurrentSensorUnit (int siteAddress, CBusNetwork containingNetwork) {
        super (siteAddress, containingNetwork);
        initChannels();

    }

    /**
     * Rebuilds only when the array is missing or the count is not 4; a second call on a sized unit
     * keeps the existing channel objects and their values.
     */
    private void initChannels () {
        if (channels == null || 4 != channelCount) {
            channels = new CBusCurrentSensorChannel[4];
            channelCount = 4;
            for (int i = 0; i < channelCount; i++) {
                if (channels[i] == null) {
                    channels[i] = (new CBusCurrentSensorChannel (this, i));
                }
            }
        }
    }

    /**
     * Uses the same condition as initChannels, so a unit already holding four channels keeps them
     * unchanged.
     */
    private void resetChannels (int numberTotal) {
        if (channels == null || 4 != channelCount) {
            channels = new CBusCurrentSensorChannel[4];
            channelCount = 4;
            for (int i = 0; i < channelCount; i++) {
                if (channels[i] == null) {
                    channels[i] = (new CBusCurrentSensorChannel (this, i));
                }
            }
        }
    }

    /**
     * Returns null for a negative index; every caller checks for null before writing a value.
     */
    private CBusCurrentSensorChannel getChannel (int n) {
        if (0 <= n && n <= channelCount) {
            return channels[n];
        }
        return null;
    }

    @Override
    public final boolean validateAll (AccessSession session,int triggerGroupInd) {
        boolean result = true;
        result &= readApplications(session);
        result &= refreshUnitKey(session);
        result &= checkNetworkLevel(session, triggerGroupInd);
        result &= readArea(session);
        return result &= checkVersion(session, triggerGroupInd);
    }

    @Override
    public final boolean isValid (AccessSession session) {
        boolean result = true;
        result &= parseChannelCurrents(session);
        result &= parseChannelVoltages(session);
        result &= parseChannelFlags(session);
        return result;
    }

    /**
     * Expects exactly twelve values, three per channel; a null or wrong-length block is logged,
     * leaves the channels untouched, and returns false.
     */
    private boolean parseChannelCurrents (AccessSession session) {
        int[] b = readParam(session, 35);
        if (b == null) {
            SysEvent.log(8, 785, signature,
                    "Bad channel currents ("+"null"+") for unit: " + Integer.toString(this.unitAddress));
            return false;
        }
        if (b.length != 4 * 3) {
            SysEvent.log(8, 785, signature,
                    "Bad channel currents ("+b.toString()+") for unit: " + Integer.toString(this.unitAddress));
            return false;
        }

        // Each channel takes three values: an exponent digit and two mantissa digits.
        int channelIndex = 0;
        for (int i = 0; i + 2 < b.length; i += 3) {
            String e1 = Integer.toString(b[i]);
            // The two mantissa values are joined as decimal text, not added, so 4 and 5 give "45"
            // and 1 and 23 give "123".
            String e2 = Integer.toString(b[i + 1]) + Integer.toString(b[i + 2]);
            int c1 = Integer.parseInt(e1);
            int c2 = Integer.parseInt(e2);
            // Worked example: values 2, 4, 5 give c1 = 2 and c2 = 45, so current = 100 × 45 =
            // 4500.0.
            float current = (float) Math.pow(10.0D, c1) * c2;
            CBusCurrentSensorChannel c;
            if ((c = getChannel(channelIndex)) != null) {
                c.currentValue = current;
            }
            channelIndex++;
        }
        return true;
    }

    /**
     * Uses the same twelve-value, three-per-channel layout and the same failure handling as the
     * current decoder.
     */
    private boolean parseChannelVoltages (AccessSession session) {
        int[] b = readParam(session, 36);
        if (b == null) {
            SysEvent.log(8, 785, signature,
                    "Bad channel voltages ("+"null"+") for unit: " + Integer.toString(this.unitAddress));
            return false;
        }
        if (b.length != 4 * 3) {
            SysEvent.log(8, 785, signature,
                    "Bad channel voltages ("+b.toString()+") for unit: " + Integer.toString(this.unitAddress));
            return false;
        }

        int channelIndex = 0;
        for (int i = 0; i + 2 < b.length; i += 3) {
            // The first value is the high byte, e.g. values 1 and 10 give 266.
            int raw_voltage = 256 * b[i] + b[i + 1];
            // The third value maps to (v + 1) / 256, so 127 gives 0.5 and 255 gives 1.0; this
            // result is stored as the power factor.
            float voltage = (b[i + 2] + 1) / 256.0F;
            CBusCurrentSensorChannel c;
            if ((c = getChannel(channelIndex)) != null) {
                c.powerFactorValue = voltage;
                c.voltageValue = raw_voltage;
            }
            channelIndex++;
        }
        return true;
    }

    /**
     * Expects one flag value per channel, so exactly four values.
     */
    private boolean parseChannelFlags (AccessSession session) {
        int[] b = readParam(session, 37);
        if (b == null) {
            SysEvent.log(8, 785, signature,
                    "Bad channel flags ("+"null"+") for unit: " + Integer.toString(this.unitAddress));
            return false;
        }
        if (b.length != 4) {
            SysEvent.log(8, 785, signature,
                    "Bad channel flags ("+b.toString()+") for unit: " + Integer.toString(this.unitAddress));
            return false;
        }

        int channelIndex = 0;
        for (int i = 0; i < b.length; i++) {
            // Only bits 7, 6, 1 and 0 are read, and the other bits are ignored; for example, 0x41
            // sets channelEnabled and broadcastEnabled and clears the other two.
            boolean flag_b7 = ((b[i] & 0x80) == 128);
            boolean flag_b6 = ((b[i] & 0x40) == 64);
            boolean flag_b1 = ((b[i] & 0x02) == 2);
            boolean flag_b0 = ((b[i] & 0x01) == 1);
            CBusCurrentSensorChannel c;
            if ((c = getChannel(channelIndex)) != null) {
                c.extendedRangeFlag = flag_b7;
                c.channelEnabledFlag = flag_b6;
                c.eventsEnabledFlag = flag_b1;
                c.broadcastEnabledFlag = flag_b0;
            }
            channelIndex++;
        }
        return true;
    }

    @Override
    public final void attachTerminal (String name, AddressMatchSet ms) throws AddressSyntaxException, DoesNotExistException {
        // Wildcard selects every channel.
        if (name.equals("*")) {
            for (int i = 0; i < channelCount; i++) {
                if (channels[i] != null) {
                    ms.add(channels[i]);
                }
            }
        } else {
            int n;

            try {
                // Accepts channel numbers 1 to channelCount; a NumberFormatException from parsing
                // is reported as an AddressSyntaxException.
                n = AddressResolver.parseInRange(name, 1, channelCount);
            } catch (NumberFormatException e) {
                throw new AddressSyntaxException ("Invalid channel address");
            }

            // Converts the 1-based channel number to the array slot.
            if (channels[n - 1] != null) {
                ms.add(channels[n - 1]);
            } else {
                throw new DoesNotExistException ("No such channel");
            }
        }
    }

}
