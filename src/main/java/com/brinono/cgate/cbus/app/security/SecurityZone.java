/*
 * Tracks one security zone's state, isolation flag and name, and exposes them as settings. The
 * constructor registers three properties whose setup delegates act on the zone: the isolation
 * property sets or clears the flag, and the name property either resets the zone or sends a
 * zone-name request. handleSalCommand updates state and isolation from zone status commands and
 * stores the name from a name report, then logs and traces each recognised message. setZoneState
 * and reportArmNotReady are called from within this package for states and alerts decided
 * elsewhere, and requestZoneName sends the name query through the owning application's network.
 */
package com.brinono.cgate.cbus.app.security;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.app.SALParameterRangeException;
import com.brinono.cgate.cbus.app.UnknownSALCommandException;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.expose.MethodException;

import unnamed.CBusApplication;
import unnamed.BooleanConfigProperty;
import unnamed.BooleanSetupDelegate;
import unnamed.CBusNetVar;
import unnamed.CommandResult;
import unnamed.ConfigProperty;
import unnamed.ConfigSetupDelegate;
import unnamed.IntegerSetting;
import unnamed.IntegerSettingDelegate;
import unnamed.TraceLog;

/**
 * A security zone, tracking the zone state, its isolation and its name.
 */
public class SecurityZone extends CBusNetVar {

    /**
     * The value -1 marks a zone whose state is unknown; valid states run from 0 to 3.
     */
    private static int NO_STATE = -1;

    private static int STATE_SEALED = 0;
    private static int STATE_UNSEALED = 1;
    private static int STATE_OPEN = 2;
    private static int STATE_SHORT = 3;

    private static int MIN_STATE = STATE_SEALED;
    private static int MAX_STATE = STATE_SHORT;

    // Constructors

    /**
     * Construct a Security Zone attached to an owner application.
     *
     * @param unit  the unit id of this zone
     * @param owner the application that owns this zone
     */
    public SecurityZone(int unit, CBusApplication owner) {

        super(unit, owner);

        // zoneStateProperty is built by a field initializer, so it already exists here: Java runs
        // field initializers after super() and before the rest of the constructor body.
        this.attributes.add(this.zoneStateProperty);

        // Setting this property to true marks the zone isolated, and setting it to false goes
        // through clearIsolated.
        this.zoneIsolatedProperty = new BooleanConfigProperty("ZoneIsolated", "The isolation state of this Zone", 2, 8,
                new BooleanSetupDelegate() {
                    public void setup(Boolean value) {
                        if (value.booleanValue())
                            isolated = true;
                        else
                            clearIsolated();
                    }
                }, false);

        this.attributes.add(this.zoneIsolatedProperty);

        // The literal string "null" resets state and name. Any other value sends a name request
        // with no command result, and a send failure is dropped, so setup never throws.
        this.zoneNameProperty = new ConfigProperty("ZoneName", "The name of this zone", 2, 8,
                new ConfigSetupDelegate() {
                    public void setup(Object value) {
                        if (value.equals("null"))
                            clearZone();
                        else {
                            try {
                                requestZoneName(null);
                            } catch (MethodException ex) {
                                // ignored
                            }
                        }
                    }
                }, "unknown");

        this.attributes.add(this.zoneNameProperty);


        // The zone starts in the unknown state until a status message or setZoneState sets it.
        this.state = NO_STATE;

        this.signature.setName(unit, application, false);
    }

    // Getter of State
    private int getZoneState() {
        return this.state;
    }

    public final void clearIsolated() {
        this.isolated = false;
    }

    private void clearState() {
        this.state = NO_STATE;
        this.zoneName = "unknown";
    }

    /**
     * Resets the state to unknown and the name to "unknown"; the isolation flag is left as it is.
     */
    private void clearZone() {
        this.state = NO_STATE;
        this.zoneName = "unknown";
    }


    /////////////////////////////////////////////////////////////////////////
    // SAL
    /////////////////////////////////////////////////////////////////////////
    final void handleSalCommand(int groupAddr, int command, String sal, int sourceUnit, CommandResult cmdResult)
            throws SALParameterRangeException, UnknownSALCommandException {

        String strState = null, extra = null;
        boolean isRequest = false;
        // zone status commands
        if (groupAddr == 10) {
            // Commands 0x86–0x89 set the state, 0x8A only sets the isolation flag, and 0xA7 is a
            // name request that changes nothing. Any other command under this group falls through
            // with nothing logged and no exception.
            switch (command) {

                case 0x86:
                    strState = "zone_unsealed";
                    extra = "";
                    this.state = STATE_UNSEALED;
                    break;

                case 0x87:
                    strState = "zone_sealed";
                    extra = "";
                    this.state = STATE_SEALED;
                    break;

                case 0x88:
                    strState = "zone_open";
                    extra = "";
                    this.state = STATE_OPEN;
                    break;

                case 0x89:
                    strState = "zone_short";
                    extra = "";
                    this.state = STATE_SHORT;
                    break;

                case 0x8A:
                    strState = "zone_isolated";
                    extra = "";
                    this.isolated = true;
                    break;

                case 0xA7:
                    isRequest = true;
                    strState = "request_zone_name";
                    extra = "";
                    break;

                default:
                    break;
            }
        } else if (groupAddr == 0xAD) {
            // zone name report
            switch (command) {

                case 0x8D:
                    try {
                        // The name occupies characters 6 to 28 (22 characters) of the SAL string.
                        // A string that is too short, or a failure in escapeString, becomes a
                        // SALParameterRangeException.
                        zoneName = CBusBaseApplication.escapeString(sal.substring(6, 28));
                    } catch (Exception ex) {
                        throw new SALParameterRangeException("Bad zone name:" + ex.getMessage());
                    }
                    strState = "zone_name";
                    extra = zoneName;
                    break;

                default:
                    throw new UnknownSALCommandException("unknown command");

            }

        } else
            throw new UnknownSALCommandException("unknown command");

        // prefix the logged extra with a space
        String logExtra = extra;
        // A space is added only for a non-empty extra. Status messages therefore log as "zone_open
        // sourceUnit=12", and a name report logs as "zone_name Kitchen sourceUnit=12".
        if (extra != null && logExtra.length() > 0)
            logExtra = ' ' + logExtra;

        if (strState != null) {

            String logEntry =
                    strState + logExtra +
                    " sourceUnit=" + Integer.toString(sourceUnit);


            if (cmdResult != null)
                logEntry += cmdResult.describe();

            logInfo(logEntry);

            // Only the 0xA7 name request is traced as a request; status messages and name reports
            // are traced as non-requests.
            TraceLog.record(isRequest, application.getLabel(), strState, signature, extra, sourceUnit, cmdResult);

        }

    }

    ;

    /*
     * Change the state of this Zone
     */
    final void setZoneState(int newState) {

        // Out-of-range values become unknown: 2 gives STATE_OPEN, while 5 or -3 give NO_STATE.
        if ( newState >= MIN_STATE && newState <= MAX_STATE )
            this.state = newState;
        else
            this.state = NO_STATE;
    }

    /**
     * Logs and traces an "arm_not_ready" event against this zone without touching its state or
     * isolation. The empty extra yields "arm_not_ready sourceUnit=N".
     */
    final void reportArmNotReady(int sourceUnit, CommandResult cmdResult) {

        String strState = "arm_not_ready";
        String extra = "";
        String logEntry =
                strState + extra +
                " sourceUnit=" + Integer.toString(sourceUnit);

        if (cmdResult != null)
            logEntry += cmdResult.describe();

        logInfo(logEntry);

        TraceLog.record(false, application.getLabel(), strState, signature, extra, sourceUnit, cmdResult);
    }

    //////////////////////////////////////////////////////////////////////
    // OPERATIONS
    //////////////////////////////////////////////////////////////////////

    /**
     * Request the name of this zone.
     */
    final public void requestZoneName(CommandResult result0) throws MethodException {
        CBusSecurityRequestZoneNameCommand cmd;
        cmd = new CBusSecurityRequestZoneNameCommand(result0);
        cmd.attach(contextFromMessage(result0), application.getNetwork());
        // The request names this zone by its index and is sent from the owning application's unit
        // address.
        cmd.setParameters(application.getUnitAddress(), this.index);

        try {
            cmd.send();
        } catch (CBusCommandException ex) {
            // The failure is reported first, then rethrown as a MethodException carrying the same
            // message.
            ex.report();
            throw new MethodException(ex.getMessage());
        }

    }

    /**
     * The delegate returns the requested value unchanged; the default is sealed (0) and the lower
     * bound is 0.
     */
    IntegerSetting zoneStateProperty = new IntegerSetting("ZoneState", "The state of this Zone", 2, 8
            , new IntegerSettingDelegate() {

        public int setState(int param) {
            return param;
        }
    }, STATE_SEALED, MIN_STATE, Integer.MAX_VALUE);

    BooleanConfigProperty zoneIsolatedProperty;
    ConfigProperty zoneNameProperty;

    /**
     * This field is shared by handleSalCommand, setZoneState and the clear methods, and stays -1
     * until a state is known.
     */
    int state = NO_STATE;
    boolean isolated = false;
    String zoneName = "unknown";

}
