/*
 * Models a C-Bus output unit on top of the I/O unit base, adding current and power ratings, output
 * flags, per-group value syncing and terminal lookup. Both constructors register three computed
 * properties whose readers load the ratings lazily on first use, treating outputFlags == -1 as
 * "not yet loaded". verifyState reloads the same three fields on every state check, so the readers
 * see fresh values afterwards. applyLearnDifferences and verifyExtra each read one value per group
 * and either record it in a learn map or push it into the group slots and handlers. attachTerminal
 * turns "*" or a 1-based terminal number into entries of an address match set.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.LearnDifferenceMap;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.CBusStatusCommand;
import unnamed.ConfigProperty;

public class CBus2OutputUnit extends CBus2IOUnit {

    /**
     * Java runs field initialisers in textual order, and the terminals array is sized from this
     * value, so it must stay declared above terminals.
     */
    private int terminalCapacity = 16;
    /**
     * Terminals are stored 0-based, so terminal number n sits at index n - 1; any slot may be null
     * and is skipped or rejected by the lookups.
     */
    CBusTerminal terminals[] = new CBusTerminal[terminalCapacity];
    /**
     * Bounds both the "*" scan and the accepted range in attachTerminal, while getTerminal checks
     * the array length instead.
     */
    public int terminalCount;
    /**
     * currentRating is in mA (query value times 10), powerRating is the query value times 500, and
     * -1 in all three means no ratings query has run yet.
     */
    int currentRating = -1;
    int powerRating = -1;
    int outputFlags = -1;

    public CBus2OutputUnit(CBusNetwork network, int id, String logSource, String className,
            int onCycleDelayTime, int outputPollingInterval, int unitPollDownTime) {

        super(network, id, logSource, className, onCycleDelayTime, outputPollingInterval, unitPollDownTime);

        // currentSuppliedInfo is a field initialiser, so it is already built when the constructor
        // body runs, unlike the two properties assigned below.
        attributes.add(currentSuppliedInfo);

        channelRatingInfo = new ConfigProperty("FARQChannelRating", "Features And Ratings Query - Current rating of output channels in mA.",
                2, 8,
                new ComputedAttribute() {
                    @Override
                    public String executeCommand(String value) {
                        // The value is parsed before either branch runs, so a non-numeric value
                        // throws NumberFormatException even when the unit-wide rating is returned.
                        int intVal = Integer.parseInt(value);

                        if (outputFlags == -1) {
                            loadOutputRatings(network.getDefaultSession());
                        }

                        if ((outputFlags & 8) > 0) { // when outputflag indicate some channels may have different rating
                            // Example: a value of "2" gives 2 * 256 * 10 = 5120.
                            return Integer.toString(intVal * 256 * 10);
                        } else {
                            // Otherwise the unit-wide rating from the ratings query is returned;
                            // for example, a raw first entry of 100 gives 1000.
                            return Integer.toString(currentRating);
                        }
                    }
                }, "");
        attributes.add(channelRatingInfo);

        channelSpecificRatingInfo = new ConfigProperty("FARQChannelSpecificRatingFlag",
                "Features And Ratings Query - Channel specific rating flag. "
                        + "Yes represents some channels may have different rating, "
                        + "otherwise, no.  Return Unknown if it is not defined or supported.",
                2, 8,
                new ComputedAttribute() {
                    @Override
                    public String executeCommand(String ignore) {

                        if (outputFlags == -1) {
                            loadOutputRatings(network.getDefaultSession());
                        }

                        if ((outputFlags & 8) > 0) { // when outputflag indicate some channels may have different rating
                            // The reader returns only "True" or "False", and the first call
                            // triggers the lazy ratings query through the network's default
                            // session.
                            return "True";
                        } else {
                            return "False";
                        }
                    }
                }, "");
        attributes.add(channelSpecificRatingInfo);
    }

    /**
     * Registers the same three properties as the other constructor with identical readers, so any
     * change to one set of readers must also be made in the other.
     */
    public CBus2OutputUnit(int unitNumber, CBusNetwork baseNetwork) {

        super(unitNumber, baseNetwork);

        attributes.add(currentSuppliedInfo);

        channelRatingInfo = new ConfigProperty("FARQChannelRating", "Features And Ratings Query - Current rating of output channels in mA.",
                2, 8,
                new ComputedAttribute() {
                    @Override
                    public String executeCommand(String value) {
                        int intVal = Integer.parseInt(value);

                        if (outputFlags == -1) {
                            loadOutputRatings(network.getDefaultSession());
                        }

                        if ((outputFlags & 8) > 0) { // when outputflag indicate some channels may have different rating
                            return Integer.toString(intVal * 256 * 10);
                        } else {
                            return Integer.toString(currentRating);
                        }
                    }
                }, "");
        attributes.add(channelRatingInfo);

        channelSpecificRatingInfo = new ConfigProperty("FARQChannelSpecificRatingFlag",
                "Features And Ratings Query - Channel specific rating flag. "
                        + "Yes represents some channels may have different rating, "
                        + "otherwise, no.  Return Unknown if it is not defined or supported.",
                2, 8,
                new ComputedAttribute() {
                    @Override
                    public String executeCommand(String ignore) {
                        if (outputFlags == -1) {
                            loadOutputRatings(network.getDefaultSession());
                        }

                        if ((outputFlags & 8) > 0) { // when outputflag indicate some channels may have different rating
                            return "True";
                        } else {
                            return "False";
                        }
                    }
                }, "");
        attributes.add(channelSpecificRatingInfo);
    }

    /**
     * Reads groupCount values with readBytes and pairs each one with the group at the same index;
     * on a null result or a length mismatch it logs and returns false without touching listMap.
     */
    public final boolean applyLearnDifferences(AccessSession session, LearnDifferenceMap listMap) {
        int idx = 0;
        int addrs[];

        if( (addrs = readBytes(session, 80, groupCount)) == null){
            SysEvent.log(8, 783, network.signature,
                    "Group Address count does not match for unit:" + Integer.toString(unitAddress));

            return false;
        }else if(addrs.length != groupCount){
            SysEvent.log(8, 783, network.signature,
                    "Group Address count does not match for unit:" + Integer.toString(unitAddress));

            return false;
        }

        // Pairing is by position, so groups must hold at least groupCount entries.
        for(idx = 0; idx < groupCount; idx++){
            listMap.put(groups[idx], addrs[idx]);
        }

        return true;
    }

    @Override
    public boolean verifyExtra(AccessSession session) {
        int idx = 0;
        int dlys[];

        if((dlys = readRegisterBlock(session, 17, groupCount, false)) == null){
            SysEvent.log(8, 783, network.signature,
                    "Group Value count does not match for unit:" + Integer.toString(unitAddress));

            return false;
        }else if(dlys.length != groupCount){
            SysEvent.log(8, 783, network.signature,
                    "Group Value count does not match for unit:" + Integer.toString(unitAddress));

            return false;
        }

        for(idx = 0; idx < groupCount; idx++){
            groupSlots[idx].setValue(dlys[idx]);
            // HERE IS WHERE WE SYNC THE GROUP HANDLERS
            if(groupHandlers[idx] != null){
                groupHandlers[idx].updateLevel(dlys[idx], unitAddress, 0);
            }
        }

        return true;
    }

    @Override
    public final void attachTerminal(String groupAddress, AddressMatchSet addSet)
            throws AddressSyntaxException, DoesNotExistException {
        if(groupAddress.equals("*")){
            for(int idx = 0; idx < terminalCount; idx++){
                if(terminals[idx] != null){
                    addSet.add(terminals[idx]);
                }
            }
        }else{
            try{
                int baseAddress;

                baseAddress = AddressResolver.parseInRange(groupAddress, 1, terminalCount);
                if(terminals[baseAddress - 1] != null){
                    addSet.add(terminals[baseAddress - 1]);
                }else{
                    throw new DoesNotExistException("No such terminal");
                }
            }catch(NumberFormatException exc){
                throw new AddressSyntaxException ("Invalid terminal address");
            }
        }
    }

    public final int getTerminalCount() { return terminalCount; }

    /**
     * Takes a 0-based index checked against the array length rather than terminalCount, and
     * returns null both for an out-of-range index and for an empty slot.
     */
    public final CBusTerminal getTerminal(int idx) {
        if(idx < 0 || idx >= terminals.length) return null;

        return terminals[idx];
    }

    @Override
    public boolean verifyState(AccessSession session) {
        CBusStatusCommand stat = null;
        int[] statInfo;

        super.verifyState(session);

        stat = new CBusStatusCommand();

        // The result is used without a null check and must have at least three entries.
        statInfo = stat.queryGroupInfo(session, network, unitAddress);

        // Example: a query result of {50, 2, 8} gives currentRating 500, powerRating 1000 and
        // outputFlags 8, and bit 8 makes the channel rating reader scale its argument.
        currentRating = statInfo[0] * 10;
        powerRating = statInfo[1] * 500;
        outputFlags = statInfo[2];

        return true;
    }

    /**
     * Performs the same query and scaling as verifyState but without the base verification. After
     * it stores any outputFlags other than -1, the lazy readers stop calling it.
     */
    private boolean loadOutputRatings(AccessSession session) {
        CBusStatusCommand stat = null;
        int[] statInfo;

        stat = new CBusStatusCommand();

        statInfo = stat.queryGroupInfo(session, network, unitAddress);

        currentRating = statInfo[0] * 10;
        powerRating = statInfo[1] * 500;
        outputFlags = statInfo[2];

        return true;
    }


    /*********************************
     * Expanded status for Outputs
     *********************************/

    ConfigProperty currentSuppliedInfo = new ConfigProperty("FARQCurrentSupplied",
            "Features And Ratings Query - Current supplied by unit to C-Bus in mA.",  2, 8,
            new ComputedAttribute() {
                @Override
                public String executeCommand(String ignore) {
                    // Triggers the lazy ratings query if ratings have never been loaded.
                    if (outputFlags == -1) {
                        loadOutputRatings(network.getDefaultSession());
                    }
                    // Returns the rating in mA, or "-1" if the query itself left the value at -1.
                    return Integer.toString(currentRating);
                }
            }, "");

    /**
     * Both fields are assigned in each constructor and are null until then.
     */
    ConfigProperty channelRatingInfo;
    ConfigProperty channelSpecificRatingInfo;

};
