/*
 * Represents a DALI gateway unit. The constructor registers seven read-only indicators and an
 * error-report device ID setting, each backed by its own helper object. Reads go through
 * DaliReadCommand: sendRequest performs one bounds-checked read while holding the unit lock,
 * readBlock splits longer reads into chunks, and probeUnit builds the version string from a
 * two-value read. verifyExtra and readStatusBlock cache application and error-report data.
 * getStatus and getLineStatus parse readParam results into cached status objects and return their
 * text. The extended parameter map is built lazily on first use.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;
import com.brinono.cgate.cbus.dev.cdg_model.CdgLineStatus;
import com.brinono.cgate.cbus.dev.cdg_model.CdgStatus;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.ParameterOperationFailedException;

import org.apache.commons.lang3.concurrent.ConcurrentException;
import org.apache.commons.lang3.concurrent.LazyInitializer;

import unnamed.AccessSession;
import unnamed.DaliReadCommand;
import unnamed.DaliBlockCommand;
import unnamed.ConfigProperty;
import unnamed.DaliGatewayInterface;
import unnamed.EventLogger;
import unnamed.IntegerSetting;

public class CBusDaliGateway extends CBusOEMUnit implements DaliGatewayInterface {

    /**
     * commons-lang3 LazyInitializer builds the map on the first get and returns that same instance
     * afterwards, including across threads.
     */
    private LazyInitializer<DaliGatewayExtParamMap> paramMapLoader = new CBusDaliGateway$LazyInitializerExtParam();
    private int[] rawData;
    /**
     * Filled by verifyExtra or readStatusBlock; a failed read stores null here.
     */
    int[] applicationData = null;
    int[] errorReportData = null;
    private int[] lineData = null;
    private static int defaultParamValue = 8448;
    private static int defaultParamCount;

    private CdgLineStatus lineStatus = null;
    private CdgStatus cdgStatus = null;

    ConfigProperty unitPresentIndicator;
    ConfigProperty unitStatusIndicator;
    ConfigProperty lampStatusIndicator;
    ConfigProperty lampPowerIndicator;
    ConfigProperty powerFailureIndicator;
    ConfigProperty errorAckIndicator;
    ConfigProperty applicationsIndicator;
    IntegerSetting errorReportDeviceId;

    public CBusDaliGateway (CBusNetwork network, int address, String customName, String description, int deviceType, int p1, int p2) {
        super (network, address, customName, description, deviceType, p1, p2);
        unitPresentIndicator = new ConfigProperty ("UnitPresent", "DALI Unit Present indicator", 2, 8, new CBusDaliGateway$1(this), "");
        attributes.add(unitPresentIndicator);
        unitStatusIndicator = new ConfigProperty ("UnitStatus", "DALI Unit Status Indicator", 2, 8, new CBusDaliGateway$2(this), "");
        attributes.add(unitStatusIndicator);
        lampStatusIndicator = new ConfigProperty ("LampStatus", "DALI Lamp Status indicator", 2, 8, new CBusDaliGateway$3(this), "");
        attributes.add(lampStatusIndicator);
        lampPowerIndicator = new ConfigProperty ("LampPower", "DALI Lamp Power indicator", 2, 8, new CBusDaliGateway$4(this), "");
        attributes.add(lampPowerIndicator);
        powerFailureIndicator = new ConfigProperty ("PowerFailure", "DALI Power Failure indicator", 2, 8, new CBusDaliGateway$5(this), "");
        attributes.add(powerFailureIndicator);
        errorAckIndicator = new ConfigProperty ("ErrorAcknowledged", "DALI ErrorAcknowledged indicator", 2, 8, new CBusDaliGateway$6(this), "");
        attributes.add(errorAckIndicator);
        applicationsIndicator = new ConfigProperty ("Applications", "The primary list of C-Bus Application for this device", 2, 8, new CBusDaliGateway$7(this), "");
        attributes.add(applicationsIndicator);
        errorReportDeviceId = new IntegerSetting ("ErrorReportDeviceId", "The deviceID used for Error Reporting", 2, 7, new CBusDaliGateway$8(this), 0, 0, 254);
        attributes.add(errorReportDeviceId);
    }

    @Override
    public final boolean verifyExtra (AccessSession pSession) {
        // The returned result reflects only the parent's check; failed reads leave the cached
        // arrays null without changing it.
        boolean v = super.verifyExtra (pSession);

        applicationData = sendRequest(pSession, 512, 4);
        errorReportData = sendRequest(pSession, 556, 1);

        v &= true;
        return v;
    }

    private int[] sendRequest (AccessSession session, int paramAddress, int paramCount) {
        int i = paramAddress, m = paramCount;
        // Returns null for a null session, an address outside 0 to 11376, a count outside 1 to
        // 255, a send exception, an incomplete or negatively acknowledged reply, or a result of
        // the wrong length.
        if (session == null) {
            return null;
        }
        if (i < 0 || i > 11376) {
            return null;
        }
        if (m <= 0 || m > 255) {
            return null;
        }
        DaliReadCommand cmd = new DaliReadCommand ();
        cmd.listener = session;
        cmd.setNetwork(getNetwork());

        cmd.addRequest(getUnitAddress(), i, m);
        try {
            // Sending while holding lock serializes this read with other code that synchronizes on
            // the object getLock returns.
            synchronized (lock) {
                cmd.send();
            }
        } catch (CBusCommandException e) {
            return null;
        }
        int[] ia;
        if (!cmd.isComplete() || cmd.isNegativeAck()) {
            return null;
        }
        if ((ia = cmd.getResult(i, m)) == null || ia.length != m)
            return null;
        return ia;
    }

    @Override
    public final boolean probeUnit (AccessSession session) {
        int[] ia;
        if ((ia = sendRequest(session, 256, 2)) == null) {
            return false;
        }
        // Two values such as 3 and 12 give version "3.12"; the version is left unchanged when the
        // read fails.
        this.versionString = Integer.toString(ia[0]) + '.' + Integer.toString(ia[1]);
        return true;
    }

    /**
     * Returns true even when both reads fail, in which case the cached arrays are set to null.
     */
    private boolean readStatusBlock (AccessSession session) {
        applicationData = sendRequest(session, 512, 4);
        errorReportData = sendRequest(session, 556, 1);
        return true;
    }

    /**
     * A ConcurrentException from the loader is logged, and null is returned instead of rethrown.
     */
    public final DaliGatewayExtParamMap getExtParamMap () {
        try {
            return paramMapLoader.get();
        } catch (ConcurrentException e) {
            SysEvent.logException(e);
        }
        return null;
    }

    String setNetworkBurden (int index) {
        // Returns the same sixteen -1 values whatever index is passed.
        return "-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1";
    }

    public final String getStatus (AccessSession session) {
        int[] values = readParam(session, 38);
        if (values == null) {
            return null;
        }
        // The cached status is replaced even when parsing yields null, so a failed parse clears
        // the previous value.
        this.cdgStatus = CdgStatus.parse(values, 0);
        if (this.cdgStatus != null) {
            return this.cdgStatus.toString();
        }
        return null;
    }

    public final String getLineStatus (AccessSession session) {
        int[] values = readParam(session, 39);
        if (values == null) {
            return null;
        }
        this.lineStatus = CdgLineStatus.parse(values, 0);
        if (this.lineStatus != null) {
            return this.lineStatus.toString();
        }
        return null;
    }

    @Override
    public final void changeAddress (AccessSession session, int newAddr) throws ParameterOperationFailedException {
        // Does nothing if the address is unchanged. The local address and signature are updated
        // only after the network reports the change succeeded; otherwise a
        // ParameterOperationFailedException is thrown.
        if (unitAddress == newAddr) {
            return;
        }
        // Write the address in the device.
        CBusBaseNetwork net = network;
        if (net.changeUnitAddress(session, unitAddress, newAddr, true, true)) {
            unitAddress = newAddr;
            // Logs the signature before and after renaming so that both the old and the new name
            // are recorded.
            EventLogger.logSignature(signature);
            signature.setName(unitAddress, network, true);

            EventLogger.logSignature(signature);
            return;
        }
        throw new ParameterOperationFailedException("Address change failed");
    }

    @Override
    public final int[] readBlock (AccessSession pSession, int startAddress, int paramCount, boolean useLock) {
        // Reads the block in chunks of at most 12 parameters.
        int[] values = new int[paramCount];
        int i = 0;
        int j = startAddress;
        int k = paramCount;
        while (k > 0) {
            int i1 = k;
            int[] m;
            if (k > 12) {
                i1 = 12;
            }
            if (useLock) {
                DaliReadCommand cmd1 = new DaliReadCommand ();
                cmd1.listener = pSession;
                cmd1.setNetwork(network);

                cmd1.addRequest(unitAddress, j, i1);
                // Hands the unit lock to the command; on the other branch the command is sent
                // without a lock attached.
                cmd1.lock = lock;
                try {
                    cmd1.send();
                } catch (CBusCommandException e) {
                    return null;
                }
                if (!cmd1.isComplete()) {
                    return null;
                }

                if ((m = cmd1.getResult(j, i1)) == null || m.length != i1) {
                    return null;
                }
            } else {
                DaliReadCommand cmd2 = new DaliReadCommand ();
                cmd2.listener = pSession;
                cmd2.setNetwork(network);

                cmd2.addRequest(unitAddress, j, i1);
                try {
                    cmd2.send();
                } catch (CBusCommandException e) {
                    return null;
                }
                if (!cmd2.isComplete()) {
                    return null;
                }
                if ((m = cmd2.getResult(j, i1)) == null || m.length != i1) {
                    return null;
                }
            }
            for (int n = 0; n < i1; n++) {
                // Offset i tracks how many values earlier chunks have filled, so each chunk lands
                // after the previous one.
                values[i + n] = m[n];
            }
            j += i1;
            i += i1;
            k -= i1;
        }
        return values;
    }

    @Override
    public final Object getLock () {
        return this.lock;
    }
}
