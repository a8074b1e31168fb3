/*
 * Models a wireless C-Bus unit. Each constructor adds status properties, five integer settings and
 * three exposed functions to the inherited attribute and method lists. refreshStatus copies an
 * 8-int status block into lastStatus, and the first five slots back the integer settings.
 * pollStatus fills four string properties from separate status queries. RecallOpStats decodes 12
 * four-byte counters into stats, which formatOpStats renders for the OpStats property, and
 * ResetOpStats sends an OperationStatsClearer. MAISync reads the current MAI bytes for a selector,
 * then writes replacement bytes parsed from a hex string of the same length.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.CBusStatusCommand;
import unnamed.OperationStatsClearer;
import unnamed.ConfigProperty;
import unnamed.ExposedFunction;
import unnamed.IntegerSetting;
import unnamed.MethodResult;
import unnamed.NetworkUnit;

/**
 * CBUS 'wireless' dimmer unit, which supports some additional configuration and
 * status information.<br>
 */

public class CBusWirelessUnit extends CBusNGUnit

{
    // full status byte buffer storage
    int[] lastStatus = new int[] { -1, -1, -1, -1, -1, -1, -1, -1 };

    private boolean wasChanged;

    /**
     * Has no value getter; readSensorStatus writes its value directly, either the queried string
     * or "unknown" when the reply is null.
     */
    private ConfigProperty temperature; // current sensor temperature
    private ConfigProperty supplyVoltage; // current sensor power supply voltage

    // background signal power on the unit
    private ConfigProperty backgroundSignalPower;

    // last rssi of packet recieved
    private ConfigProperty lastPacketReceivedPower;

    /**
     * Each of these five settings reads one slot of lastStatus (indices 0 to 4) through its
     * getter, so each shows -1 until readStatusBytes has succeeded once.
     */
    IntegerSetting manufacturerCode; // manufacturer data from the unit
    IntegerSetting productClass; // manufacturer data from the unit
    IntegerSetting mediaType; // manufacturer data from the unit
    IntegerSetting processSelector; // manufacturer data from the unit
    IntegerSetting featureSet; // manufacturer data from the unit

    /**
     * Number of operation counters; it sizes stats, matches the twelve entries of statNames, and
     * sets the 12 * 4 = 48 byte read in parseOpStats.
     */
    private static int statCount = 12;
    /**
     * Holds one counter per statNames entry; all are -1 until parseOpStats fills them, and
     * formatOpStats treats stats[0] < 0 as not yet recalled.
     */
    long[] stats;
    String[] statNames;

    private ExposedFunction maiSync;
    private ExposedFunction resetOpStats;
    private ExposedFunction recallOpStats;

    /**
     * Its getter calls formatOpStats on every read, so the text always reflects the current
     * contents of stats.
     */
    ConfigProperty opStats;

    /**
     * construct a new CBUS wireless dimmer; same parameters as CBusNGUnit().<br>
     */

    public CBusWirelessUnit(CBusNetwork network, int unitAddress, String name,
            String label, int product, int wd, int dt)

    {
        super(network, unitAddress, name, label, product, wd, dt);

        // Attributes are removed by name from the inherited list, so this must come after the
        // super call.
        attributes.remove("BurdenActive");

        // Starts as "unknown" and stays so until readSensorStatus gets a reply for it.
        temperature = new ConfigProperty("UnitTemperature",
                "The temperature of the unit", 2,
                8, null, "unknown");

        this.attributes.add(temperature);

        supplyVoltage = new ConfigProperty("UnitSupplyVoltage",
                "The voltage of the processor power supply",
                2, 8, null, "unknown");

        this.attributes.add(supplyVoltage);

        backgroundSignalPower = new ConfigProperty("BackgroundSignalPower",
                "The voltage of the processor power supply",
                2, 8, null, "unknown");

        this.attributes.add(backgroundSignalPower);

        lastPacketReceivedPower = new ConfigProperty("LastPacketReceivedPower",
                "The voltage of the processor power supply",
                2, 8, null, "unknown");

        this.attributes.add(lastPacketReceivedPower);

        // The getter casts the unit to CBusWirelessUnit and returns lastStatus[0]; the four
        // settings below follow the same pattern for indices 1 to 4.
        manufacturerCode = new IntegerSetting("ManufacturerCode",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[0]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(manufacturerCode);

        productClass = new IntegerSetting("ProductClass",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[1]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(productClass);

        mediaType = new IntegerSetting("MediaType",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[2]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(mediaType);

        processSelector = new IntegerSetting("ProcessSelector",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[3]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(processSelector);

        featureSet = new IntegerSetting("FeatureSet",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[4]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(featureSet);

        stats = new long[statCount];

        statNames = new String[] { "PacketsReceived",
                "PacketsReceivedWithError", "PacketsNAKd", "PacketsNCAd",
                "CollisionsDetected", "TransmitAttempts",
                "TransmitCancellations", "CollisionsDetectedinTAP",
                "CollisionsNotifiedDetected", "TransmissionsDropped",
                "SuccessfulTransmissions", "TransmissionsNAKd" };

        // Sets the -1 sentinel that formatOpStats checks, so OpStats reads "{}" until the first
        // successful recall.
        for (int i = 0; i < statCount; i++)
            this.stats[i] = -1;

        // Each function is registered in the inherited methods list with an inner exposer class
        // that does the work.
        maiSync = new ExposedFunction("MAISync",
                "Synchronise MAI parameter", 3,
                new MAISyncExposer());

        this.methods.add(maiSync);

        resetOpStats = new ExposedFunction("ResetOpStats",
                "Reset Gateway Operation Statistics", 3,
                new ResetOpStatsExposer());

        this.methods.add(resetOpStats);

        recallOpStats = new ExposedFunction("RecallOpStats",
                "Reset Gateway Operation Statistics", 3,
                new RecallOpStatsExposer());

        this.methods.add(recallOpStats);

        // The default "{}" matches what formatOpStats returns before any counters have been
        // recalled.
        this.opStats = new ConfigProperty("OpStats",
                "Wireless gateway operational statistucs", 2,
                8, new StringValueGetter()
                {
                    public String getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).formatOpStats());
                    }
                }, "{}");

        this.attributes.add(this.opStats);

        // drop inherited attributes by name

        this.attributes.remove("ClockGenActive");
        this.attributes.remove("NetVoltage");
        this.attributes.remove("GeneratingClock");
        this.attributes.remove("ClockGenActive");
    }

    /**
     * create a 'wireless' dimmer with the given address.<br>
     */

    public CBusWirelessUnit(int unitAddress, CBusNetwork network)

    {
        // Builds the same attributes and methods as the full constructor, except that only
        // BurdenActive is removed from the inherited attributes.
        super(unitAddress, network);

        attributes.remove("BurdenActive");

        temperature = new ConfigProperty("UnitTemperature",
                "The temperature of the unit", 2,
                8, null, "unknown");

        this.attributes.add(temperature);

        supplyVoltage = new ConfigProperty("UnitSupplyVoltage",
                "The voltage of the processor power supply",
                2, 8, null, "unknown");

        this.attributes.add(supplyVoltage);

        backgroundSignalPower = new ConfigProperty("BackgroundSignalPower",
                "The voltage of the processor power supply",
                2, 8, null, "unknown");

        this.attributes.add(backgroundSignalPower);

        lastPacketReceivedPower = new ConfigProperty("LastPacketReceivedPower",
                "The voltage of the processor power supply",
                2, 8, null, "unknown");

        this.attributes.add(lastPacketReceivedPower);

        manufacturerCode = new IntegerSetting("ManufacturerCode",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[0]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(manufacturerCode);

        productClass = new IntegerSetting("ProductClass",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[1]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(productClass);

        mediaType = new IntegerSetting("MediaType",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[2]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(mediaType);

        processSelector = new IntegerSetting("ProcessSelector",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[3]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(processSelector);

        featureSet = new IntegerSetting("FeatureSet",
                "The light level from this sensor (lux)",
                2, 8,
                new IntegerValueGetter()
                {
                    public int getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).lastStatus[4]);
                    }
                }, 0, 0, Integer.MAX_VALUE);

        this.attributes.add(featureSet);

        stats = new long[statCount];

        statNames = new String[] { "PacketsReceived",
                "PacketsReceivedWithError", "PacketsNAKd", "PacketsNCAd",
                "CollisionsDetected", "TransmitAttempts",
                "TransmitCancellations", "CollisionsDetectedinTAP",
                "CollisionsNotifiedDetected", "TransmissionsDropped",
                "SuccessfulTransmissions", "TransmissionsNAKd" };

        for (int i = 0; i < statCount; i++)
            this.stats[i] = -1;

        maiSync = new ExposedFunction("MAISync",
                "Synchronise MAI parameter", 3,
                new MAISyncExposer());

        this.methods.add(maiSync);

        resetOpStats = new ExposedFunction("ResetOpStats",
                "Reset Gateway Operation Statistics", 3,
                new ResetOpStatsExposer());

        this.methods.add(resetOpStats);

        recallOpStats = new ExposedFunction("RecallOpStats",
                "Reset Gateway Operation Statistics", 3,
                new RecallOpStatsExposer());

        this.methods.add(recallOpStats);

        this.opStats = new ConfigProperty("OpStats",
                "Wireless gateway operational statistucs", 2,
                8, new StringValueGetter()
                {
                    public String getValue(NetworkUnit unit)
                    {
                        return (((CBusWirelessUnit) unit).formatOpStats());
                    }
                }, "{}");

        this.attributes.add(this.opStats);
    }

    /**
     * re-get cached data from dimmer unit.<br>
     */

    @Override
    public boolean refreshStatus(AccessSession session, int pSession)

    {
        // Uses non-short-circuit & so all three steps run even when an earlier one fails; the
        // result is true only if all three succeed.
        return (checkUnitIdentity(session) & checkDelayed(session, pSession) & readStatusBytes(session));
    }

    /**
     * do a regular poll cycle for the diagnostic/debug device
     */

    @Override
    protected boolean pollDiagnostics(AccessSession session)

    {
        // Diagnostics polling reads only the extended diagnostics.
        return (readExtendoDiagnostics(session));
    }

    /**
     * {@inheritDoc}
     */

    @Override
    protected boolean pollStatus(AccessSession session)

    {
        // Status polling reads only the four sensor strings; the 8-int status block is read in
        // refreshStatus.
        return (readSensorStatus(session));
    }

    /**
     * do a poll cycle for the device.<br>
     * this may be implemented differently for each derived type of device, but
     * will commonly do things like poll status, check assignment, verify
     * current channel status data and generally just keep the device state
     * machine active.<br>
     */

    @Override
    public boolean pollUnit(AccessSession session)

    {
        return (super.pollUnit(session));
    }

    /**
     * read and process a series of status bytes from the unit.<br>
     */

    protected final boolean readStatusBytes(AccessSession session)

    {
        CBusStatusCommand cmnd = new CBusStatusCommand();
        boolean changed = false;
        int[] bytes;

        // The reply to status code 254 must hold exactly 8 ints to match lastStatus; otherwise
        // lastStatus is left untouched and false is returned.
        if ((bytes = cmnd.queryIntsWithCode(session, network, unitAddress,
                254)) == null || bytes.length != 8)
            return (false);

        for (int i = 0; i < 8; i++)
        {
            // The flag accumulates over all 8 slots, so any number of differing slots leads to a
            // single incrementChangeCount. The first read differs from the initial -1 values
            // unless every returned int is -1.
            changed |= (lastStatus[i] != bytes[i]);
            lastStatus[i] = bytes[i];
        }

        // do we need to notify that a change has occurred?

        if (changed)
            incrementChangeCount();

        return (true);
    }

    /**
     * read and process specific sensor data.<br>
     */

    protected final boolean readSensorStatus(AccessSession session)

    {
        // Counts failed queries; a failure does not stop the remaining queries.
        int errCount = 0;
        String atom;

        CBusStatusCommand cmnd;

        // Each query uses a fresh CBusStatusCommand. A null reply counts as an error and resets
        // the property to "unknown", so a stale reading is not kept.
        if ((atom = (cmnd = new CBusStatusCommand()).queryString80(session,
                network, unitAddress)) == null)
        {
            errCount++;
            temperature.value = "unknown";
        }

        else
            temperature.value = atom;

        if ((atom = (cmnd = new CBusStatusCommand()).queryString81(session,
                network, unitAddress)) == null)
        {
            errCount++;
            supplyVoltage.value = "unknown";
        }

        else
            supplyVoltage.value = atom;

        if ((atom = (cmnd = new CBusStatusCommand()).queryString82(session,
                network, unitAddress)) == null)
        {
            errCount++;
            backgroundSignalPower.value = "unknown";
        }

        else
            backgroundSignalPower.value = atom;

        if ((atom = (cmnd = new CBusStatusCommand()).queryString83(session,
                network, unitAddress)) == null)
        {
            errCount++;
            lastPacketReceivedPower.value = "unknown";
        }

        else
            lastPacketReceivedPower.value = atom;

        // Returns true only if all four queries returned strings; the values that were read are
        // kept even when this returns false.
        return (errCount == 0);
    }

    /**
     * send a command here to a unit.<br>
     */

    final boolean sendCommand(AccessSession session)

    {
        // Sends an OperationStatsClearer addressed to this unit, with its session, network and
        // unit address set first. The local stats array is not cleared, so OpStats keeps showing
        // the last recalled values until RecallOpStats runs again.
        OperationStatsClearer sender = new OperationStatsClearer();

        sender.session = session;
        sender.setNetwork(this.network);
        sender.setUnitAddress(this.unitAddress);

        try
        {
            sender.send();
        }

        catch (CBusCommandException e)
        {
            // A CBusCommandException from send is turned into a false result rather than passed
            // on.
            return (false);
        }

        return (true);
    }

    /**
     * parse op stats...
     */

    final MethodResult parseOpStats(AccessSession session)

    {
        int bytes[];

        // Reads statCount * 4 = 48 bytes from offset 0. A null or wrongly sized reply fails
        // without touching stats.
        if ((bytes = this.queryBytes(session, 0, statCount * 4, false)) == null
                || bytes.length != statCount * 4)
            return (new MethodResult("Op stats recall failed"));

        for (int i = 0; i < statCount; i++)
        {
            // Counter i occupies bytes 4i to 4i+3; for example, i = 2 starts at offset 8.
            int offset = i << 2;

            // Assembles the counter least significant byte first. For example, bytes 0x10, 0x02,
            // 0x00, 0x00 give 16 + 512 = 528. The upper three bytes are widened to long before
            // shifting, so a top byte of 0x80 or more does not make the value negative.
            stats[i] = bytes[offset]
                    + (((long) bytes[offset + 1]) << 8)
                    + (((long) bytes[offset + 2]) << 16)
                    + (((long) bytes[offset + 3]) << 24);
        }

        return (new MethodResult(true));
    }

    /**
     * format op stats as json
     */

    final String formatOpStats()

    {
        String res;

        // A negative first counter means no recall has succeeded, so an empty pair of braces is
        // returned.
        if (this.stats[0] < 0)
            return ("{}");

        // Builds text such as "{PacketsReceived=528; PacketsReceivedWithError=0; ...}", with
        // name=value pairs joined by "; ".
        res = "{" + statNames[0] + "=" + Long.toString(this.stats[0]);

        for (int i = 1; i < statCount; i++)
            res += ("; " + statNames[i] + "=" + Long.toString(this.stats[i]));

        return (res + "}");
    }

    /**
     * exposer for the 'maiSync' method.<br>
     */

    class MAISyncExposer implements ExposeAccessorWithParams
    {

        /**
         * executor for the MAI sync method.<br>
         */

        public MethodResult execute(AccessSession session, String[] params)

        {
            int[] bytes;
            byte param;

            // Expects params[0] to be a single character selector and params[1] to be a non-empty
            // hex string.
            if (params == null || params[0].length() != 1 || params[1] == null
                    || params[1].length() == 0)
                return (new MethodResult("wrong number of parameters"));

            // The selector is converted to the C-Bus character set, and its first byte must lie
            // between 'A' and 'G' inclusive.
            if ((param = CBusManager.toCBusCharacterSet(params[0])[0]) < 'A'
                    || param > 'G')
                return (new MethodResult("incorrect parameter"));

            // The current MAI is read first, only to learn how many bytes the unit holds for this
            // selector. An empty or null reply aborts.
            if ((bytes = queryBytes(session,
                    CBusManufacturerCommand.CPMM_WIRELESS_SYNC, param)) == null
                    || bytes.length == 0)
                return (new MethodResult("can't read MAI"));

            // Two hex digits are needed per byte; for example, a 3-byte MAI needs a 6-character
            // string such as "0A1B2C".
            if (params[1].length() != (bytes.length << 1))
                return (new MethodResult("wrong length for MAI"));

            // Overwrites the bytes just read with the parsed pairs, so "0A1B2C" becomes 10, 27,
            // 44. A non-hex pair makes Integer.parseInt throw NumberFormatException, which is not
            // caught here.
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = Integer.parseInt(params[1].substring(i << 1, (i << 1) + 2), 16);

            // Writes the new bytes under the same selector and command code used for the read. The
            // text argument combines the network name, the unit name and the action.
            if (!sendMaxCommand(session,
                    CBusManufacturerCommand.CPMM_WIRELESS_SYNC, param, bytes,
                    network.name + " - " + signature.getName()
                            + " - Set wireless MAI"))
                return (new MethodResult("set MAI failed"));

            // otherwise, the operation completed internally

            return (new MethodResult(true));
        }

        /**
         * get permissions for this method.<br>
         * this is <code>UPA_CAN_INSTRUCT</code> by default, but can be
         * over-ridden to provide other settings.<br>
         */

        public int getPermission(AccessSession session)

        {
            // Only the MAI sync exposer overrides the permission here.
            return (UPA_CAN_INSTRUCT);
        }
    }

    /**
     * exposer for the '<code>resetOpStats</code>' method.<br>
     */

    class ResetOpStatsExposer implements ExposeAccessorWithParams
    {

        /**
         * execute resetOpStats command.<br>
         */

        public MethodResult execute(AccessSession session, String[] params)

        {
            // A failed send, reported by sendCommand as false, becomes an error result; the
            // locally cached counters are left unchanged.
            if (!sendCommand(session))
                return (new MethodResult("operation failed"));

            // otherwise, the operation completed internally

            return (new MethodResult(true));
        }
    }

    /**
     * exposer for the '<code>recallOpStats</code>' method.<br>
     */

    class RecallOpStatsExposer implements ExposeAccessorWithParams
    {

        /**
         * execute recallOpStats command.<br>
         */

        public MethodResult execute(AccessSession session, String[] params)

        {
            // Returns parseOpStats's result directly, either success or the "Op stats recall
            // failed" message; params are ignored.
            return (parseOpStats(session));
        }
    }

}
