/*
 * Decodes C-Bus network management responses and sends locate commands. processResponse looks at
 * the first two characters of a SAL string to choose locate by unit or application, locate by
 * serial, touch or learn-mode handling, then reads two-character fields at fixed offsets and logs
 * and traces each decoded message. Learn-mode messages are handed instead to whichever application
 * on the same network the message names. locateBySerial and locateByUnit each build a
 * CBusLocateYourselfCommand, attach it to the caller's context and this network, and send it,
 * turning a send failure into a MethodException.
 */
package com.brinono.cgate.cbus.app.netmanagement;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.app.LearnMode;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.expose.MethodException;

import unnamed.CBusApplication;
import unnamed.ByteStringUtil;
import unnamed.CommandResult;
import unnamed.DeviceSerial;
import unnamed.CommandResultList;
import unnamed.TraceLog;

/**
 * C-Bus network management application: locate, touch and learn mode messages.
 */
public class CBusNetManagementApplication extends CBusBaseApplication {

    // Constructors

    /**
     * Construct an application of this type as part of a network.
     *
     * @param network the network that this will be part of
     * @param type    the type of this application on the network
     */
    public CBusNetManagementApplication(CBusBaseNetwork network, int type, String regId, String narrowId) {
        super(network, type, regId, narrowId);
    }

    @Override
    protected final boolean processResponse(String sal, int sourceUnit, CommandResult[] cmdResult) {
        int type, len;
        int gru, newState;
        int app, state;
        String appState;
        String extra = null;

        len = sal.length();
        CommandResultList batch = new CommandResultList(cmdResult);

        // Eight characters is the shortest message any branch reads: a two-character prefix and
        // three two-character fields. Anything shorter is declined with false.
        if (len < 8)
            return false;

        //
        // Locate by unit or application
        //
        if (sal.startsWith("13")) {

            try {
                // The fields sit at fixed offsets: application at 2–4, group or unit at 4–6 and
                // state at 6–8. A malformed field declines the whole message.
                app = ByteStringUtil.firstByte(sal.substring(2, 4));
                gru = ByteStringUtil.firstByte(sal.substring(4, 6));
                newState = ByteStringUtil.firstByte(sal.substring(6, 8));
            } catch (NumberFormatException ex) {
                return false;
            }

            state = newState;
            // State 0 is shown as "off" and any other value as its decimal number, so the 1 branch
            // and the final branch give the same kind of text.
            if(state == 0) {
                appState = "off";
            }
            else if(state == 1) {
                appState = "1";
            }
            else {
                appState = Integer.toString(state);
            }

            // A value of 255 in one field marks which of the two addresses matters. Application
            // 255 with unit 5 and state 0 logs as "unit 5 off", and a unit field of 255 with
            // application 56 logs as "app 56 …".
            if (app == 0xff)
                extra = "unit " + Integer.toString(gru);
            else if (gru == 0xff)
                extra = "app " + Integer.toString(app);

            extra += " " + appState;

            // The info log and the trace share the same extra text, and the log line also gets
            // whatever batch.describe() returns.
            logInfo("locate " + extra + " sourceUnit=" + Integer.toString(sourceUnit) + batch.describe());
            TraceLog.record(true, getLabel(), "locate", signature, extra, sourceUnit, batch.getResults());

        }
        //
        // Locate by serial number
        //
        else if (sal.startsWith("16") && len >= 14) {

            // The serial layout is application at 2–4, then a serial parsed from offset 4, then
            // state read at 12–14, which is why 14 characters are required. A shorter "16" message
            // falls through to the final else and is declined.
            DeviceSerial serNo = new DeviceSerial();

            try {
                app = ByteStringUtil.firstByte(sal.substring(2, 4));
                serNo.parse(sal, 4);
                state = ByteStringUtil.firstByte(sal.substring(12, 14));
            } catch (NumberFormatException ex) {
                return false;
            }

            if(state == 0) {
                appState = "off";
            }
            else if(state == 1) {
                appState = "1";
            }
            else {
                appState = Integer.toString(state);
            }

            extra = "serial " + Integer.toString(app) + " " + serNo.toString() + " " + appState;
            logInfo("locate " + extra + " sourceUnit=" + Integer.toString(sourceUnit) + batch.describe());
            TraceLog.record(true, getLabel(), "locate", signature, extra, sourceUnit, batch.getResults());

        }
        // TOUCH
        else if (sal.startsWith("47") && len >= 16) {

            int appId;
            int areaId, cRate;
            // The touch layout adds area at 12–14 and rate at 14–16 after the serial, so 16
            // characters are required.
            DeviceSerial serNo = new DeviceSerial();

            try {
                appId = ByteStringUtil.firstByte(sal.substring(2, 4));
                serNo.parse(sal, 4);
                areaId = ByteStringUtil.firstByte(sal.substring(12, 14));
                cRate = ByteStringUtil.firstByte(sal.substring(14, 16));
            } catch (NumberFormatException ex) {
                return false;
            }

            // Area and rate are separated by a space, so area 1 and rate 23 log as "1 23".
            extra = Integer.toString(appId) + " " + serNo.toString() + " " + Integer.toString(areaId) + " " + Integer.toString(cRate);
            TraceLog.record(true, getLabel(), "touch", signature, extra, sourceUnit, batch.getResults());
            // The suffix is taken before the list advances, so the log line describes the same
            // result that was just traced.
            String suffix = batch.describe();
            // move on to the next command result
            batch.next();
            logInfo("touch " + extra + " sourceUnit=" + Integer.toString(sourceUnit) + suffix);
        }
        else if (sal.startsWith("04")) {

            int trigApp;
            int trigCmd;

            try {
                // A learn-mode message carries the triggering application at 2–4, its command at
                // 4–6 and a type at 6–8.
                trigApp = ByteStringUtil.firstByte(sal.substring(2, 4));
                trigCmd = ByteStringUtil.firstByte(sal.substring(4, 6));
                type = ByteStringUtil.firstByte(sal.substring(6, 8));
            } catch (NumberFormatException ex) {
                return false;
            }

            // The named application is looked up on this network. If it does not implement
            // LearnMode, the message is declined; otherwise that application's own answer becomes
            // this method's result.
            CBusApplication app2 = network.getApplication(trigApp, true);

            if (app2 instanceof LearnMode == false)
                    return false;

            return ((LearnMode)app2).handleLearnCommand(trigCmd, type, sourceUnit, batch.getResults());

        }
        else {
            return false;
        }

        // This is reached only from the locate and touch branches, which always count as handled.
        return true;
    }

    /**
     * Locate a device by its serial number.
     */
    public final void locateBySerial(int destUnit, DeviceSerial serial, int state, CommandResult cmdResult) throws MethodException {

        CBusLocateYourselfCommand cmd;
        cmd = new CBusLocateYourselfCommand(cmdResult);
        cmd.attach(contextFromMessage(cmdResult), network);
        // The source is this application's unit address, and the command carries the target serial
        // and the requested state.
        cmd.setParameters(unitAddress, destUnit, serial, state);

        try {
            cmd.send();
        }
        catch(CBusCommandException ex) {
            // Unlike the telephony and security sends, the failure is not reported first; only its
            // message is kept, prefixed with "send failed: ".
            throw new MethodException("send failed: " + ex.getMessage());
        }

    }

    /**
     * Locate a device by its unit address.
     */
    public final void locateByUnit(int destUnit, int deviceUnit, int state, CommandResult cmdResult) throws MethodException {

        CBusLocateYourselfCommand cmd;
        cmd = new CBusLocateYourselfCommand(cmdResult);
        cmd.attach(contextFromMessage(cmdResult), network);
        // This uses the same send path as locateBySerial, but the device is named by unit address
        // instead of by serial.
        cmd.setParameters(unitAddress, destUnit, deviceUnit, state);

        try {
            cmd.send();
        }
        catch(CBusCommandException ex) {
            throw new MethodException("send failed: " + ex.getMessage());
        }

    }

}
