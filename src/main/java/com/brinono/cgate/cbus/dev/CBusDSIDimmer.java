/*
 * Extends a DIN dimmer with DSI status tracking: each terminal holds a two-bit status index, and
 * the unit keeps a DSI status and a PIC status. Constructors add a DSI status attribute, a
 * controller-version attribute and a "DSISync" exposed function on top of the parent's.
 * createTerminals fills the terminal array with DSITerminal objects. During validation,
 * parseStatus reads parameter 17 and spreads it over the terminals and the two unit status fields.
 * fetchStatus obtains the same kind of data through two register range commands. getStatusText and
 * getPicStatusText turn the stored codes into display text.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.CBusCommandRequest;
import unnamed.ConfigProperty;
import unnamed.ExposedFunction;

public class CBusDSIDimmer extends CBusDinProDimmerUnit {

    private static int sentinelA = -1;
    private static int sentinelB = 0;
    private static int sentinelC = 0;
    private static int sentinelD = 1;
    private static int sentinelE = 2;
    private static int sentinelF = 2;
    /**
     * Indexed directly by dsiStatus, so valid codes are 0, 1 and 2.
     */
    String statusNames[] = { "OK", "CommError", "NoResponse" };
    /**
     * Both status codes stay -1 until a status read succeeds, and the text methods show "Unknown"
     * for that value.
     */
    int dsiStatus = -1;
    int picStatus = -1;

    /**
     * This field initializer runs before either constructor body, so statusIndicator already
     * exists when it is added to attributes.
     */
    ConfigProperty statusIndicator = new ConfigProperty ("DSIUnitStatus", "DSI Status for this Unit", 2, 8, new CBusDSIDimmer$1(this), "Unknown");
    ConfigProperty versionIndicator;
    private ExposedFunction syncMethod;

    public CBusDSIDimmer (CBusNetwork containingNetwork, int siteAddress, String name, String description, int deviceTypeCode, int appAddr1, int appAddr2) {
        super (containingNetwork, siteAddress, name, description, deviceTypeCode, appAddr1, appAddr2);

        attributes.add(statusIndicator);
        versionIndicator = new ConfigProperty("DimmerControllerVersion", "Dimmer Controller Firmware Version", 2, 8, new CBusDSIDimmer$2(this), "Unknown");
        attributes.add(versionIndicator);
        syncMethod = new ExposedFunction("DSISync", "Synchronise DSI Status immediately", 4, new CBusDSIDimmer$DSISyncMethodExposer(this));
        methods.add(syncMethod);
    }

    public CBusDSIDimmer (int siteAddress, CBusNetwork containingNetwork, int deviceTypeCode, String customName) {
        super(siteAddress, containingNetwork, deviceTypeCode, customName);

        attributes.add(statusIndicator);
        versionIndicator = new ConfigProperty("DimmerControllerVersion", "Dimmer Controller Firmware Version", 2, 8, new CBusDSIDimmer$2(this), "Unknown");
        attributes.add(versionIndicator);
        syncMethod = new ExposedFunction("DSISync", "Synchronise DSI Status immediately", 4, new CBusDSIDimmer$DSISyncMethodExposer(this));
        methods.add(syncMethod);
    }

    @Override
    synchronized void createTerminals (int a1) {
        terminals = new DSITerminal[16];
        if (a1 <= 0 || a1 >= 17) {
            return;
        }
        terminalCount = a1;

        for (int i = 0; i < terminalCount; i++) {
            if (terminals[i] == null) {
                terminals[i] = new DSITerminal(this, i);
            }
        }
    }

    @Override
    final boolean validateExtra (AccessSession session) {
        boolean ret = true;
        return ret &= parseStatus(session);
    }

    /**
     * Sends two commands in sequence and must receive exactly terminalCount registers from the
     * first. If the second command fails, the terminal indexes already set by the first remain,
     * but dsiStatus and picStatus are not changed.
     */
    protected final boolean fetchStatus (AccessSession sess) {
        CBusCommandRequest cmd1 = new CBusCommandRequest ();
        cmd1.listener = sess;
        cmd1.setNetwork(network);

        cmd1.setRange(unitAddress, 0x6e, 8);
        try {
            cmd1.send();
        } catch (CBusCommandException e) {
            SysEvent.log(8, 781, network.signature, "DSI getstatus failed: " + e.getMessage());
            return false;
        }
        int[] ia;
        if ((ia = cmd1.getRegisters(0x6e, 8)) == null) {
            SysEvent.log(8, 781, network.signature, "Terminal count does not match for unit:" + Integer.toString(unitAddress));
            return false;
        }

        if (ia.length != terminalCount) {
            SysEvent.log(8, 781, network.signature, "Terminal count does not match for unit:" + Integer.toString(unitAddress));
            return false;
        }

        for (int i = 0; i < terminalCount; i++) {
            ((DSITerminal)terminals[i]).setStatusIndex(ia[i] & 3);
        }

        CBusCommandRequest cmd2 = new CBusCommandRequest ();
        cmd2.listener = sess;
        cmd2.setNetwork(network);

        cmd2.setRange(unitAddress, 128, 2);
        try {
            cmd2.send();
        } catch (CBusCommandException e) {
            SysEvent.log(8, 781, network.signature, "DSI getstatus failed (PIC status): " + e.getMessage());
            return false;
        }
        int[] ia2;
        if ((ia2 = cmd2.getRegisters(128, 2)) == null || ia2.length != 2) {
            SysEvent.log(8, 781, network.signature, "DSI getstatus failed (PIC status)");
            return false;
        }

        // The second command's first register is the DSI status and its second is the PIC status.
        dsiStatus = ia2[0];
        picStatus = ia2[1];
        return true;
    }

    private boolean identify (AccessSession session) {
        int[] ia;
        // Applies the same ten-value layout as parseStatus: eight terminal values followed by the
        // DSI and PIC status.
        if ((ia = readParam(session, 17)) == null) {
            SysEvent.log(8, 781, network.signature, "DSI identify failed.");
            return false;
        }
        if (ia.length != 10) {
            SysEvent.log(8, 781, network.signature, "Incorrect DSI Status length for unit:" + Integer.toString(unitAddress));
            return false;
        }

        for (int i = 0; i < terminalCount; i++) {
            // Only the first eight terminals get a value from the block; with 12 terminals,
            // terminals 8 to 11 keep their previous index.
            if (i < 8) {
                ((DSITerminal)terminals[i]).setStatusIndex(ia[i] & 3);

            }
        }
        dsiStatus = ia[8];
        picStatus = ia[9];
        return true;
    }

    public boolean parseStatus (AccessSession session) {
        int[] ia;
        // Needs exactly ten values; on a null or wrong-length result it returns false with all
        // statuses unchanged.
        if ((ia = readParam(session, 17)) == null) {
            SysEvent.log(8, 781, network.signature, "DSI identify failed.");
            return false;
        }

        if (ia.length != 10) {
            SysEvent.log(8, 781, network.signature, "Incorrect DSI Status length for unit:" + Integer.toString(unitAddress));
            return false;
        }

        // The first eight values are terminal states, followed by the DSI and PIC status.
        for (int i = 0; i < terminalCount; i++) {
            if (i < 8) {
                ((DSITerminal)terminals[i]).setStatusIndex(ia[i] & 3);

            }
        }
        dsiStatus = ia[8];
        picStatus = ia[9];
        return true;
    }

    public String getStatusText () {
        int i = this.dsiStatus;
        // Codes outside 0 to 2, including the initial -1, give "Unknown"; code 1 gives
        // "CommError".
        if (i < 0 || i > 2) {
            return "Unknown";
        }
        return statusNames[i];
    }

    String getPicStatusText () {
        int i = picStatus;
        if (i < 0) {
            return "Unknown";
        }

        // Rendered as lowercase hexadecimal with no prefix, so 26 gives "1a".
        return Integer.toString(i, 16);
    }
}
