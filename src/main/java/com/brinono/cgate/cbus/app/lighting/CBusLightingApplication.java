/*
 * Models one lighting application on a network: a 256-slot array holds group objects by address,
 * filled on demand from address lookups, area messages, status-query replies and incoming
 * commands. queryGroups sends a query and decodes each reply record through parseGroupRecord,
 * applyNibble and setGroupFlag, counting flagged groups into changeCount, which becomes the
 * channel count reported after a successful query. processResponse walks incoming command text,
 * updating group levels, forwarding labels and ramp terminations, and creating phantom groups for
 * unknown addresses when the setting allows. Learn start and end messages update the learning
 * properties; an ended, non-cancelled learn sets a pending flag and wakes a background thread,
 * started by the constructor, that asks the shared tag database to update tags.
 */
package com.brinono.cgate.cbus.app.lighting;

import com.brinono.cgate.cbus.app.CBusPhantomGroup;
import com.brinono.cgate.cbus.app.LabelSupportingApplication;
import com.brinono.cgate.cbus.app.LearnMode;
import com.brinono.cgate.cbus.app.TagDBDynamics;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBusDeviceException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.CanNotCreateException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.BooleanConfigProperty;
import unnamed.ByteStringUtil;
import unnamed.CBusGroup;
import unnamed.ClockFixListener;
import unnamed.CommandResult;
import unnamed.ConfigProperty;
import unnamed.ExposedFunction;
import unnamed.IntegerSetting;
import unnamed.ManagedObject;
import unnamed.QueryCommand;
import unnamed.ReplyPacket;
import unnamed.CommandResultList;

public class CBusLightingApplication
        extends LabelSupportingApplication
        implements LearnMode, Runnable {

    /**
     * Upper bound used by the range checks in validateAddress, setGroupFlag, findGroup and
     * createPhantomGroup, and by the loops in logState and listGroupAddresses.
     */
    int groupCount = 256;
    /**
     * Indexed directly by group address; a null slot means no group is known there, and phantom
     * groups occupy slots here as well as in phantomGroups.
     */
    public CBusGroup[] groups = new CBusGroup[256];

    /**
     * Kept apart from plain groups so isEnabled can push the state to each phantom and queryGroups
     * can add their number to the channel count.
     */
    private Vector<CBusPhantomGroup> phantomGroups = new Vector<>();

    /**
     * Value returned by getChannelCount; it changes only at the end of a query that fully
     * succeeded.
     */
    private int savedGroupCount;

    /**
     * Counts flag updates and on-demand creations since the last successful query; queryGroups
     * either folds it into savedGroupCount and clears it, or rolls it back.
     */
    private int changeCount;

    /**
     * Set to the current time each time a learn starts.
     */
    Long lastLearnTime = Long.valueOf(0L);

    /**
     * Handoff between logLearnEnd, which sets both fields, and the worker thread in run, which
     * reads the address and clears the flag after updating tags.
     */
    private boolean learnUpdatePending = false;
    private int learnSourceAddress = 0;

    private int updateFlags;

    private boolean running = false;

    /**
     * Background thread created and started by the constructor; it runs run for the life of the
     * process, as that loop never exits.
     */
    private java.lang.Thread worker;

    /**
     * Static, so one tag database is shared by every instance of this application and must be set
     * through setTagDBDynamics before learn updates take effect; while null, run skips the update.
     */
    private static TagDBDynamics tagDb = null;

    // Ramp duration for each ramp command code
    private static int[] delayTable = new int[256];

    static {
        // Only the ramp codes listed in processResponse have entries; the codes step by 8 from 2
        // to 122, and every other slot stays 0.
        delayTable[2] = 0;
        delayTable[10] = 4;
        delayTable[18] = 8;
        delayTable[26] = 12;
        delayTable[34] = 20;
        delayTable[42] = 30;
        delayTable[50] = 40;
        delayTable[58] = 60;
        delayTable[66] = 90;
        delayTable[74] = 120;
        delayTable[82] = 180;
        delayTable[90] = 300;
        delayTable[98] = 420;
        delayTable[106] = 600;
        delayTable[114] = 900;
        delayTable[122] = 1020;
    }

    public static void setTagDBDynamics(TagDBDynamics db) {
        tagDb = db;
    }

    /**
     * Field initializers, including groupsProperty, run after the super call and before the rest
     * of this body, so groupsProperty is already built when it is added to the attributes.
     */
    public CBusLightingApplication(CBusBaseNetwork parent, int targetAddress, String appId, String routeName) {
        super(parent, targetAddress, appId, routeName);

        attributes.add(groupsProperty);
        freeGroupProperty = new IntegerSetting("FreeGroup", "The next free group address in this application", 2, 8, new CBusLightingApplication$2(this), 0, 0, groupCount);

        attributes.add(freeGroupProperty);

        learningProperty = new BooleanConfigProperty("Learning", "The state of learning in this application", 2, 8, new CBusLightingApplication$3(this), false);

        attributes.add(learningProperty);

        learnGroupProperty = new IntegerSetting("LearnGroup", "The group currently involved in learning", 2, 8, new CBusLightingApplication$4(this), 255, 0, groupCount);

        attributes.add(learnGroupProperty);

        allOnMethod = new ExposedFunction("AllOn", "Turn on all unprotected groups in this application", 3, new AllOnMethodExposer(this));

        methods.add(allOnMethod);

        allOffMethod = new ExposedFunction("AllOff", "Turn off all unprotected groups in this application", 3, new AllOffMethodExposer(this));

        methods.add(allOffMethod);

        allRampMethod = new ExposedFunction("AllRamp", "Ramp all unprotected groups in this application", 3, new AllRampMethodExposer(this));

        methods.add(allRampMethod);

        // Started last so the properties and functions are registered before run begins waiting
        // for learn updates.
        worker = new java.lang.Thread(this, "CBusLightingApplication");
        worker.start();
    }

    /**
     * Resolves a group address text into matching groups. "*" adds every existing group; otherwise
     * the text must parse as 0 to groupCount-1. An existing group is always added. A missing group
     * is created only when passive is true: "area" (any case) makes an area group, "auto" makes an
     * automatic phantom at level 0, any other disambiguator must be a starting level 0 to 255 for
     * a phantom, and no disambiguator makes a plain group. When passive is false and the slot is
     * empty, nothing is added and no exception is thrown.
     */
    @Override
    public void validateAddress(String addrSpec, AddressMatchSet matchSet, boolean passive, String disambiguator) throws AddressSyntaxException, CanNotCreateException {

        if (addrSpec.equals("*")) {
            for (int index = 0; index < groupCount; index++) {
                if (groups[index] != null)
                    matchSet.add(groups[index]);
            }
            return;
        }
        int address;
        try {
            address = AddressResolver.parseInRange(addrSpec, 0, groupCount - 1);
        } catch (NumberFormatException e) {
            throw new AddressSyntaxException("Invalid group address");
        }
        if (groups[address] != null) {
            matchSet.add(groups[address]);
            return;
        }
        if (passive) {
            if (disambiguator != null) {
                // This path writes the slot directly rather than through createGroup, so it does
                // not go through that method's 0 to 254 check.
                if (disambiguator.equalsIgnoreCase("area")) {
                    CBusGroup area = new CBusGroup(address, this);
                    groups[address] = area;
                    matchSet.add(area);
                    area.area = true;
                    return;
                }
                // Compared case-sensitively, unlike the "area" check above.
                boolean auto = disambiguator.equals("auto");
                int level = 0;
                if (!auto) {
                    try {
                        level = AddressResolver.parseInRange(disambiguator, 0, 255);
                    } catch (NumberFormatException e) {
                        throw new CanNotCreateException("Bad initial level for phantom");
                    }
                }
                // createPhantomGroup returns null when the address is out of range or already
                // taken, in which case matchSet is left unchanged.
                CBusPhantomGroup phantom = createPhantomGroup(address, level, auto);
                if (phantom != null) {
                    matchSet.add(phantom);
                }
                return;
            }
            CBusGroup group = new CBusGroup(address, this);
            groups[address] = group;
            matchSet.add(group);
        }
    }

    /**
     * Runs a full group query each call; only on success are this application and each phantom
     * group moved to state 3, and a failed query leaves all states as they were.
     */
    @Override
    public final boolean isEnabled() {
        boolean result = queryGroups();
        if (result) {
            setState(3);
            Enumeration groups = phantomGroups.elements();
            while (groups.hasMoreElements()) {
                CBusPhantomGroup tmp = (CBusPhantomGroup) groups.nextElement();
                tmp.setState(3);
            }
        }
        return result;
    }

    @Override
    public final void stop() {
    }

    @Override
    public final void refresh() {
    }

    /**
     * Sends a query to this application's unit and decodes each reply line into group flags.
     * Success needs the send not to throw, the command not to be marked failed, at least three
     * reply lines, and every line to parse. On success the channel count becomes the flags counted
     * during this query plus the phantom count, and changeCount resets to 0; on failure
     * changeCount goes back to its value before the query, though any groups created meanwhile
     * stay in the array.
     */
    private boolean queryGroups() {
        QueryCommand q = new QueryCommand();
        q.attach(network.getDefaultSession(), network);
        q.setTarget(unitAddress);
        try {
            q.send();
        } catch (CBusCommandException e) {
            return false;
        }
        boolean result = true;
        int countBefore = changeCount;

        if (q.failed)
            result = false;

        if (q.getLineCount() < 3)
            result = false;

        // every record is parsed, even after one has failed
        for (int index = 0; index < q.getLineCount(); index++) {
            // The non-short-circuit & makes sure parseGroupRecord still runs, and so still creates
            // and flags groups, for lines after a failed one.
            result = (result) & (parseGroupRecord(q.getLineInfo(index)));
        }
        // Saved count is only refreshed after a fully successful query, combining newly seen
        // groups with phantom groups; a failed query's groups are not counted.
        if (result) {
            savedGroupCount = (changeCount + phantomGroups.size());
            changeCount = 0;
        } else {
            changeCount = countBefore;
        }
        return result;
    }

    /**
     * Decodes one reply record of group flags. After an optional 8-character response header, the
     * first character must be C or D (no prefix) or E or F (two extra characters, delta 2); the
     * record length comes from the leading pair with the top bits cleared by the XOR, and the
     * start address from the pair at delta+4. If the leading pair reads as 0xC5, length is 5, data
     * is read from index 6 while index < 12, giving three pairs and twelve groups. Records shorter
     * than six characters, with a bad hex pair or failing the checksum return false and flag
     * nothing.
     */
    private boolean parseGroupRecord(ReplyPacket rpkt) {
        if (rpkt == null)
            return false;

        String payload = rpkt.commandText;
        if (payload.length() < 6)
            return false;

        String data;
        if (ByteStringUtil.isResponseHeader(payload))
            data = payload.substring(8, payload.length());
        else
            data = payload;
        if (data.length() < 6)
            return false;
        int delta;
        int recordLength;
        int startAddress;
        try {
            char c = data.charAt(0);
            if (c != 'C' && c != 'D') {
                if (c != 'E' && c != 'F') {
                    return false;
                }
                recordLength = ByteStringUtil.firstByte(data.substring(0, 2)) ^ 0xE0;
                delta = 2;
            } else {
                delta = 0;
                recordLength = ByteStringUtil.firstByte(data.substring(0, 2)) ^ 0xC0;
            }
            // Re-checked because the E and F forms place the start address two characters further
            // in.
            if (data.length() < delta + 6)
                return false;
            startAddress = ByteStringUtil.firstByte(data.substring(delta + 4, delta + 6));
        } catch (NumberFormatException e) {
            return false;
        }
        String address = rpkt.commandText;
        // The checksum is verified only after the header fields parse, and before any group is
        // flagged, so a bad record creates no groups.
        if (!(rpkt.verifyChecksum()

                ))
            return false;

        int addr = startAddress;
        // each character pair covers four groups, the second character holding the lower two
        for (int index = delta + 6; index < 2 * recordLength + 2 && index + 1 < data.length(); index += 2) {
            applyNibble(data.charAt(index + 1), addr);
            applyNibble(data.charAt(index), addr + 2);
            addr += 4;
        }
        return true;
    }

    /**
     * Treats the character as one hex digit ('A' is 10) holding two 2-bit fields: bits 0-1 for
     * addr and bits 2-3 for addr+1. For 'A' (binary 1010) both fields are 2, so groups addr and
     * addr+1 are flagged with 2 and set to level 0; for '1' only addr gets 1, and addr+1 is
     * untouched. A zero field neither logs nor flags.
     */
    private final void applyNibble(char c, int addr) {
        int v;
        if (c > '@') {
            v = c + '\n' - 65;
        } else {
            v = c - '0';
        }
        if ((v & 0x3) != 0) {
            SysEvent.log(8, 732,

                    signature,

                    "group at " + Integer.toString(addr));

            setGroupFlag(addr, v & 0x3);
        }
        if ((v & 0xC) != 0) {
            SysEvent.log(8, 732,

                    signature,

                    "group at " + Integer.toString(addr + 1));

            setGroupFlag(addr + 1, (v & 0xC) >> 2);
        }
    }

    /**
     * Returns the group at index, creating a plain group first when the slot is empty and counting
     * that creation toward changeCount. There is no bounds check here, so index must lie within
     * the array; for 255 createGroup refuses and null is returned.
     */
    public final CBusGroup getGroup(int index) {

        if (groups[index] == null) {
            if (network.verboseLogging)
                SysEvent.log(3, 830,

                        signature,

                        "new group: address=" + Integer.toString(index) + " not defined for this application.");

            createGroup(index);
            if (groups[index] != null) {
                incrementChangeCount();
            }
        }
        return groups[index] != null ? groups[index] : null;
    }

    /**
     * Applies one decoded 2-bit flag: out-of-range addresses are ignored, a missing group is
     * created, flag 2 forces level 0, and any group present afterwards adds one to changeCount,
     * whether or not it was new. Since createGroup refuses 255, that address counts only if a
     * group already sits there.
     */
    private final void setGroupFlag(int index, int value) {
        if ((index < 0) || (index >= groupCount))
            return;
        if (groups[index] == null) {
            if (network.verboseLogging)
                SysEvent.log(3, 830,

                        signature,

                        "new group: address=" + Integer.toString(index) + " not defined for this application.");

            createGroup(index);
        }
        if (groups[index] != null) {
            if (value == 2) {
                groups[index].setLevel(0);
            }

            incrementChangeCount();
        }
    }

    /**
     * Returns the area group at ca, creating and marking one if needed, then sets it to state 3.
     * level 1 maps to 255 and any other non-negative level to 0, while a negative level leaves the
     * current level alone. Addresses outside 0 to 254 return null.
     */
    @Override
    public final CBusGroup getArea(int ca, int level) {
        if ((ca < 0) || (ca > 254))
            return null;
        if (groups[ca] == null) {
            if (network.verboseLogging)
                SysEvent.log(3, 831,

                        signature,

                        "new cbus area: address=" + Integer.toString(ca) + " not defined for this network.");

            if (createGroup(ca)) {
                groups[ca].area = true;
                if (level >= 0)
                    groups[ca].setLevel(level == 1 ? 255 : 0);
            }
        }
        if (groups[ca] != null) {
            groups[ca].setState(3);
            if (level >= 0) {
                groups[ca].setLevel(level == 1 ? 255 : 0);
            }
        }
        return groups[ca];
    }

    /**
     * Returns the live array itself, so callers see, and can change, the same slots this class
     * uses.
     */
    public final CBusGroup[] getGroups() {
        return groups;
    }

    /**
     * Bounds-checked lookup that never creates a group; processResponse uses it so that creation
     * of unknown groups goes only through the phantom path.
     */
    @Override
    public final CBusGroup findGroup(int index) {
        return (index >= 0) && (index < groupCount) ? groups[index] : null;
    }

    /**
     * Reflects only the last fully successful query; before any such query it is the default 0.
     */
    @Override
    public final int getChannelCount() {
        return savedGroupCount;
    }

    /**
     * Same single hex-digit decoding as applyNibble, for example 'F' gives 15 and '7' gives 7.
     */
    private static int hexDigitValue(char c) {
        return c > '@' ? c + '\n' - 65 : c - '0';
    }

    /**
     * Synchronized so two threads cannot both see an empty slot and each install a group there.
     * Accepts 0 to 254 only and returns false if the slot is already filled, so it never replaces
     * an existing group.
     */
    public final synchronized boolean createGroup(int index) {
        if ((index < 0) || (index >= 255))
            return false;
        if (groups[index] != null)
            return false;
        groups[index] = new CBusGroup(index, this);
        return true;
    }

    /**
     * Creates a phantom group at an empty address with the given starting level and this
     * application's current state, records it in both the array and phantomGroups, and logs only
     * when auto is set. Returns null for an out-of-range or occupied address.
     */
    private synchronized CBusPhantomGroup createPhantomGroup(int index, int value, boolean auto) {
        if ((index < 0) || (index >= groupCount))
            return null;
        if (groups[index] != null)
            return null;
        CBusPhantomGroup group = new CBusPhantomGroup(index, this, value);
        group.setState(getState());
        groups[index] = group;
        phantomGroups.addElement(group);
        if (auto) {
            logInfo("automatic phantom group created at address " + Integer.toString(index));
        }
        return group;
    }

    /**
     * Maps a learn code to start (1 relay, 2 dimmer) or end (128 cancel, 129 relay, 130 dimmer,
     * 131 area) and logs it as a master learn. The type argument, not the code, becomes the learn
     * group shown in LearnGroup. Unknown codes return false and change nothing.
     */
    @Override
    public final boolean handleLearnCommand(int group, int type, int targetAddress, CommandResult result) {
        switch (group) {
            case 1:
                logLearnStart(type, "relay", targetAddress, true, result);
                return true;
            case 2:
                logLearnStart(type, "dimmer", targetAddress, true, result);
                return true;
            case 128:
                logLearnEnd(group, type, "cancel", targetAddress, true, result);
                return true;
            case 129:
                logLearnEnd(group, type, "relay", targetAddress, true, result);
                return true;
            case 130:
                logLearnEnd(group, type, "dimmer", targetAddress, true, result);
                return true;
            case 131:
                logLearnEnd(group, type, "area", targetAddress, true, result);
                return true;
        }
        return false;
    }

    /**
     * Same mapping as handleLearnCommand but logged without the master prefix; processResponse
     * returns this result directly for a learn command.
     */
    private boolean handleLearnCommandRaw(int group, int type, int targetAddress, CommandResult result) {
        switch (group) {
            case 1:
                logLearnStart(type, "relay", targetAddress, false, result);
                return true;
            case 2:
                logLearnStart(type, "dimmer", targetAddress, false, result);
                return true;
            case 128:
                logLearnEnd(group, type, "cancel", targetAddress, false, result);
                return true;
            case 129:
                logLearnEnd(group, type, "relay", targetAddress, false, result);
                return true;
            case 130:
                logLearnEnd(group, type, "dimmer", targetAddress, false, result);
                return true;
            case 131:
                logLearnEnd(group, type, "area", targetAddress, false, result);
                return true;
        }
        return false;
    }

    /**
     * Reads the learn group from the hex pair at characters 6 and 7 of addrtext, so text shorter
     * than 8 characters is only logged. Unknown codes are ignored silently.
     */
    private void handleLearnMessage(int group, String addrtext, int targetAddress, CommandResult result) {
        if (addrtext.length() < 8) {
            SysEvent.log(5, 786,

                    signature,

                    "Unknown learn command: " + addrtext);

            return;
        }
        int optionByte = ByteStringUtil.firstByte(addrtext.substring(6, 8));

        switch (group) {
            case 1:
                logLearnStart(optionByte, "relay", targetAddress, false, result);
                break;
            case 2:
                logLearnStart(optionByte, "dimmer", targetAddress, false, result);
                break;
            case 128:
                logLearnEnd(group, optionByte, "cancel", targetAddress, false, result);
                break;
            case 129:
                logLearnEnd(group, optionByte, "relay", targetAddress, false, result);
                break;
            case 130:
                logLearnEnd(group, optionByte, "dimmer", targetAddress, false, result);
                break;
            case 131:
                logLearnEnd(group, optionByte, "area", targetAddress, false, result);
                break;
        }
    }

    /**
     * Marks learning active with the given group and restarts the network's sync timer. The log
     * line names the source unit when the network knows the target address and appends the command
     * result's description when one is given. Without a network only an error is logged, after the
     * two properties have already been updated.
     */
    private void logLearnStart(int group, String type, int targetAddress, boolean isMaster, CommandResult result) {
        this.lastLearnTime = Long.valueOf(System.currentTimeMillis());
        this.learningProperty.value = true;
        this.learnGroupProperty.value = group;
        if (network != null) {
            network.restartSyncTimer();
            ManagedObject source = network.getUnit(targetAddress);
            String msg = isMaster ? "master " : "";
            msg = msg + "learn started type=" + type + " group=" + Integer.toString(group);

            if (source != null) {
                msg = msg + " sourceunit=" + ((CBusUnit) source).signature.getName();
            }

            if (result != null)
                msg = msg + result.describe();

            SysEvent.log(5, 786,

                    this.signature,

                    msg);

        } else {
            SysEvent.log(SysEvent.errorLevel,

                    SysEvent.errorCode,

                    null,

                    "Cbus object is missing.");

        }
    }

    /**
     * Marks learning inactive and logs the end even without a network. group is the learn code and
     * actualGroup the value stored in LearnGroup.
     */
    private void logLearnEnd(int group, int actualGroup, String type, int targetAddress, boolean isMaster, CommandResult result) {
        this.learningProperty.value = false;
        this.learnGroupProperty.value = actualGroup;
        ManagedObject source = network != null ? network.getUnit(targetAddress) : null;
        String msg = isMaster ? "master " : "";
        msg = msg + "learn ended type=" + type + " group=" + Integer.toString(actualGroup);

        if (source != null) {
            msg = msg + " sourceunit=" + ((CBusUnit) source).signature.getName();
        }

        if (result != null)
            msg = msg + result.describe();

        SysEvent.log(5, 787,

                signature,

                msg);

        // a cancelled learn triggers no update
        if (group != 128 && network != null && lookupSetting("learn-update", "yes")

                .equalsIgnoreCase("yes")) {
            // The address is written before the flag so the worker, once it sees the flag, finds
            // the matching source address.
            learnSourceAddress = targetAddress;
            learnUpdatePending = true;
            wakeWorker();
        }
    }

    /**
     * Must hold this object's monitor, like waitWake, because notify and wait both require it; the
     * worker is woken only if it is already waiting.
     */
    private synchronized void wakeWorker() {
        notify();
    }

    @Override
    public final void logState() {
        SysEvent.log(3, 701,

                this.signature,

                "state=" + getStateName());

        for (int index = 0; index < groupCount; index++) {
            if (groups[index] != null)
                groups[index].logState();
        }
    }

    /**
     * Builds a comma-separated list of occupied addresses, for example groups 1 and 5 give "1,5";
     * the trailing comma is trimmed, and with no groups the empty string is returned.
     */
    public final String listGroupAddresses() {
        int index;

        String addr = "";
        for (index = 0; index < groupCount; index++) {
            if (groups[index] != null) {
                addr = addr + Integer.toString(index) + ",";
            }
        }
        if (addr.length() > 1)
            addr = addr.substring(0, addr.length() - 1);
        return addr;
    }

    /**
     * Sends on (or off) to each existing, unprotected group among addresses 0 to 254 whose level
     * is not already 255 (or 0), all reporting to the same command result. A null listener is
     * replaced by one with no command result.
     */
    @Override
    public final void handleRequest(boolean on, ClockFixListener cfl) {
        if (cfl == null) {
            cfl = new ClockFixListener((CommandResult) null);
        }

        for (int index = 0; index < 255; index++) {
            if (groups[index] != null) {
                if (on) {
                    if (groups[index].getLevel() != 255 && !groups[index].protectedProp.value) {
                        groups[index].sendOn(cfl.getCommandResult(), false);
                    }
                } else {
                    if (groups[index].getLevel() != 0 && !groups[index].protectedProp.value) {
                        groups[index].sendOff(cfl.getCommandResult(), false);
                    }
                }
            }
        }
    }

    /**
     * Reads a level and then a time from the tokenizer, rejecting either with a
     * MethodParameterException before anything is sent, then ramps each existing, unprotected
     * group at addresses 0 to 254, whatever its current level.
     */
    @Override
    public final void handleCommand(StringTokenizer nv, ClockFixListener cfl)
            throws MethodParameterException {
        if (cfl == null) {
            cfl = new ClockFixListener((CommandResult) null);
        }
        int level;
        try {
            level = AddressResolver.parseLevel(nv);
        } catch (NumberFormatException e) {
            throw new MethodParameterException("Bad level");
        }
        int time;
        try {
            time = AddressResolver.parseTime(nv, true);
        } catch (NumberFormatException e) {
            throw new MethodParameterException("Bad time");
        }

        for (int i = 0; i < 255; i++) {
            if (groups[i] != null && !groups[i].protectedProp.value) {
                groups[i].sendRamp(level, time, false, cfl.getCommandResult());
            }
        }
    }

    private final void incrementChangeCount() {
        changeCount += 1;
    }

    /**
     * Walks data in command entries of at least four hex characters: a command pair then a group
     * pair. Label forms, where the top three bits are 0xA0 or 0xC0, are passed to the label
     * parsers, which return the next position or a negative value to stop. 121 sets 255, 1 sets 0,
     * ramp codes add a level pair and a table delay, 9 ends a ramp without changing the level, and
     * 3 hands off to the learn handler and returns at once. Fewer than four trailing characters
     * are ignored, and any parse failure or unknown command returns false, keeping changes already
     * applied.
     */
    @Override
    public boolean processResponse(String data, int address, CommandResult[] results) {

        int pos = 0;
        int dataLimit = data.length();
        CommandResultList rq = new CommandResultList(results);
        while (pos <= dataLimit - 4)

        {
            int cmd;
            int groupAddr;
            try {
                cmd = ByteStringUtil.firstByte(data.substring(pos, pos + 2));

                groupAddr = ByteStringUtil.firstByte(data.substring(pos + 2, pos + 4));

            } catch (NumberFormatException e) {
                SysEvent.log(4, 824,

                        signature,

                        "bad SAL response: " + data);

                return false;
            }

            if ((cmd & 0xE0) == 160) {
                int next;
                if ((next = parseSalLabel(data, cmd, pos, address, rq.next())) < 0) {
                    return false;
                }
                pos = next;
            } else if ((cmd & 0xE0) == 192) {
                int next;
                if ((next = parseSalUnicodeLabel(data, cmd, pos, address, rq.next())) < 0) {
                    return false;
                }
                pos = next;
            } else {
                int level;
                int delay = 0;
                switch (cmd) {
                    case 121:
                        level = 255;
                        pos += 4;
                        break;
                    case 1:
                        level = 0;
                        pos += 4;
                        break;
                    case 2:
                    case 10:
                    case 18:
                    case 26:
                    case 34:
                    case 42:
                    case 50:
                    case 58:
                    case 66:
                    case 74:
                    case 82:
                    case 90:
                    case 98:
                    case 106:
                    case 114:
                    case 122:
                        try {
                            // Ramp entries are six characters long; "0A05C0" is code 10 for group
                            // 5 with level 0xC0 (192) and delay delayTable[10], which is 4.
                            level = ByteStringUtil.firstByte(data.substring(pos + 4, pos + 6));
                            delay = delayTable[cmd];
                            pos += 6;
                        } catch (Exception e) {
                            SysEvent.log(4, 824,

                                    signature,

                                    "unknown response: " + data);

                            return false;
                        }
                        break;
                    case 9: {
                        CBusGroup learnTarget = findGroup(groupAddr);
                        if (learnTarget == null) {
                            SysEvent.log(4, 825,

                                    signature,

                                    "response for unknown group " + Integer.toString(groupAddr) + " :" + data);

                        } else {
                            try {
                                learnTarget.rampTerminated(address, rq.next());
                            } catch (CBusDeviceException e) {
                                SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode,

                                        signature,

                                        "Unexpected exception: " + e.getMessage());

                                return false;
                            }
                        }
                        pos += 4;
                        // A terminate ramp keeps the group's level, so the loop skips the group
                        // update below.
                        continue;
                    }
                    // A learn entry needs eight characters, though only the target pair at pos+4
                    // is read here.
                    case 3: {
                        if (pos + 8 > dataLimit) {
                            SysEvent.log(4, 824,

                                    signature,

                                    "unknown response (malformed learn): " + data);

                            return false;
                        }
                        int learnGroup = groupAddr;

                        int target;
                        try {
                            target = ByteStringUtil.firstByte(data.substring(pos + 4, pos + 6));
                        } catch (NumberFormatException e) {
                            SysEvent.log(4, 824,

                                    signature,

                                    "unknown response (malformed learn): " + data);

                            return false;
                        }

                        // Returning here means any entries after a learn command in the same data
                        // are not processed.
                        return handleLearnCommandRaw(learnGroup, target, address, rq.next());
                    }
                    default:
                        SysEvent.log(4, 824,

                                signature,

                                "unknown SAL command: " + data);

                        return false;
                }

                CBusGroup group = findGroup(groupAddr);
                if (group == null) {
                    // The lighting.auto-phantom-groups setting defaults to "yes"; otherwise an
                    // unknown group is logged and skipped, and the loop moves on to the next
                    // entry.
                    if (!network.getSetting("lighting.auto-phantom-groups", "yes").equalsIgnoreCase("yes")) {
                        SysEvent.log(4, 825,

                                signature,

                                "response for unknown group " + Integer.toString(groupAddr) + " :" + data);

                        continue;
                    }
                    // Created at level 0, then given the received level by applyLevel below, like
                    // any other group.
                    group = createPhantomGroup(groupAddr, 0, true);
                    if (group == null)
                        continue;
                }
                try {
                    group.applyLevel(level, address, delay, rq.next());
                } catch (CBusDeviceException e) {
                    SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode,

                            signature,

                            "Unexpected exception: " + e.getMessage());

                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns the table delay for a command code, which is 0 for any code that is not a ramp code;
     * cmd must be 0 to 255 to index the table.
     */
    private static int getDelay(int cmd) {
        return delayTable[cmd];
    }

    /**
     * Worker loop that never exits: each wake, spurious or interrupted ones included, checks for a
     * pending learn update, runs it against the shared tag database, then clears the flag.
     * Interrupts are swallowed, so they only cause an extra check.
     */
    @Override
    public void run() {
        while (true) {
            try {
                waitWake();
            } catch (InterruptedException e) {
            }

            // With no tag database the flag is left set, so the update runs on a later wake once
            // one is set.
            if ((this.learnUpdatePending) && (tagDb != null)) {
                if (tagDb != null)
                    tagDb.updateTagsAfterLearn(this, this.learnSourceAddress);

                this.learnUpdatePending = false;
            }
        }
    }

    private synchronized void waitWake()
            throws InterruptedException {
        wait();
    }

    /**
     * Status is the comma-separated list of occupied group addresses.
     */
    @Override
    public final String getStatusText() {
        return listGroupAddresses();
    }

    /**
     * Initialized as a field, so it exists before the constructor body adds it to the attributes.
     */
    ConfigProperty groupsProperty = new ConfigProperty("Groups", "List of groups in this application", 2, 8, new CBusLightingApplication$1(this), "");

    IntegerSetting freeGroupProperty;

    /**
     * Set true by logLearnStart and false by logLearnEnd.
     */
    BooleanConfigProperty learningProperty;

    /**
     * Holds the group from the last learn start or end.
     */
    IntegerSetting learnGroupProperty;

    private ExposedFunction allOnMethod;

    private ExposedFunction allOffMethod;
    private ExposedFunction allRampMethod;
}
