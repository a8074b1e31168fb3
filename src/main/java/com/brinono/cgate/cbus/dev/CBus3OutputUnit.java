/*
 * Models a C-Bus output unit that keeps three feature-and-rating values: current supplied, channel
 * rating and a channel-specific-rating flag. Each value is exposed as a config property whose
 * refresh turns the stored int into text. Both constructors start the values at -1, which the
 * properties show as "Unknown", and verifyState later fills them from a group-info status query.
 * verifyExtra reads group values and pushes them into the group slots and any linked groups.
 * attachTerminal resolves a terminal address, or "*", into a match set drawn from the terminals
 * array.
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
import unnamed.ExposedCommandHandler;

public class CBus3OutputUnit extends CBus3IOUnit
{
    /**
     * Sizes the terminals array; terminalCount, not this size, bounds the addresses attachTerminal
     * accepts.
     */
    private int maxTerminals = 16;
    CBusTerminal terminals[];
    int terminalCount;
    int currentSupplied;
    int channelRating;
    int channelSpecificRating;

    public CBus3OutputUnit(CBusNetwork network, int address, String name, String description, int manufacturerID, int deviceType, int modelID) {
        super(network, address, name, description, manufacturerID, deviceType, modelID);

        // -1 marks a value as not yet read; every refresh maps a negative value to "Unknown".
        currentSupplied = -1;
        channelRating = -1;
        channelSpecificRating = -1;

        terminals = new CBusTerminal[maxTerminals];
        // Field initializers run after the super call and before this body, so
        // currentSuppliedQuery and maxTerminals are already set here.
        attributes.add(currentSuppliedQuery);

        // refresh reads channelRating each time it is called, so the text tracks the latest
        // verifyState; for example, 2000 becomes "2000".
        channelRatingQuery = new ConfigProperty("FARQChannelRating", "Features And Ratings Query - Current rating of output channels in mA.", 2, 8, new ExposedCommandHandler()
        {

            @Override
            public final void refresh()
            {
                String s;

                if(channelRating < 0)
                    s = "Unknown";
                else
                    s = String.valueOf(channelRating);

                channelRatingQuery.value = s;
            }

        }
        , "");

        attributes.add(channelRatingQuery);

        // Any negative flag gives "Unknown", zero gives "no", and any positive value gives "yes".
        channelSpecificRatingQuery = new ConfigProperty("FARQChannelSpecificRatingFlag", "Features And Ratings Query - Channel specific rating flag. Yes represents some channels may have different rating, otherwise, no.  Return Unknown if it is not defined or supported.", 2, 8, new ExposedCommandHandler() {

            @Override
            public final void refresh() {
                String s;

                if(channelSpecificRating < 0)
                    s = "Unknown";
                else
                if(channelSpecificRating == 0)
                    s = "no";
                else
                    s = "yes";

                channelSpecificRatingQuery.value = s;
            }

        }
                , "");
        attributes.add(channelSpecificRatingQuery);
    }

    /**
     * Repeats the first constructor's setup, so a unit built from an id gets the same three
     * properties, added in the same order.
     */
    public CBus3OutputUnit(int id, CBusNetwork network) {
        super(id, network);

        currentSupplied = -1;
        channelRating = -1;
        channelSpecificRating = -1;

        terminals = new CBusTerminal[maxTerminals];
        attributes.add(currentSuppliedQuery);

        channelRatingQuery = new ConfigProperty("FARQChannelRating", "Features And Ratings Query - Current rating of output channels in mA.", 2, 8, new ExposedCommandHandler() {

            @Override
            public final void refresh() {
                String s;

                if(channelRating < 0)
                    s = "Unknown";
                else
                    s = String.valueOf(channelRating);

                channelRatingQuery.value = s;
            }

        }
        , "");

        attributes.add(channelRatingQuery);

        channelSpecificRatingQuery = new ConfigProperty("FARQChannelSpecificRatingFlag", "Features And Ratings Query - Channel specific rating flag. Yes represents some channels may have different rating, otherwise, no.  Return Unknown if it is not defined or supported.", 2, 8, new ExposedCommandHandler() {

            @Override
            public final void refresh() {
                String s;

                if(channelSpecificRating < 0)
                    s = "Unknown";
                else
                if(channelSpecificRating == 0)
                    s = "no";
                else
                    s = "yes";

                channelSpecificRatingQuery.value = s;
            }

        }
                , "");
        attributes.add(channelSpecificRatingQuery);
    }

    /**
     * Reads groupCount values starting at 80 and records each one against its group in
     * differences. A null or wrong-length read logs and returns false before differences is
     * touched.
     */
    private boolean applyLearnDifferences(AccessSession session, LearnDifferenceMap differences)
    {
        int addresses[] = readBytes(session, 80, groupCount);
        if(addresses == null)
        {
            SysEvent.log(8, 783, network.signature, (new StringBuilder("Group Address count does not match for unit:")).append(Integer.toString(unitAddress)).toString());
            return false;
        }
        if(addresses.length != groupCount)
        {
            SysEvent.log(8, 783, network.signature, (new StringBuilder("Group Address count does not match for unit:")).append(Integer.toString(unitAddress)).toString());
            return false;
        }
        // Pairs groups[i] with addresses[i], so the read order must match the order of groups.
        for(int i = 0; i < groupCount; i++)
            differences.put(((com.brinono.cgate.cbus.core.CBusUnit) this).groups[i], addresses[i]);

        return true;
    }

    @Override
    public boolean verifyExtra(AccessSession session)
    {
        // Reads groupCount register values from 17. A null or wrong-length reply logs and returns
        // false before any slot changes, so slots are updated only as a full set.
        int values[] = readRegisterBlock(session, 17, groupCount, false);
        if(values == null)
        {
            SysEvent.log(8, 783, network.signature, (new StringBuilder("Group Value count does not match for unit:")).append(Integer.toString(unitAddress)).toString());
            return false;
        }
        if(values.length != groupCount)
        {
            SysEvent.log(8, 783, network.signature, (new StringBuilder("Group Value count does not match for unit:")).append(Integer.toString(unitAddress)).toString());
            return false;
        }
        for(int i = 0; i < groupCount; i++)
        {
            groupSlots[i].setValue(values[i]);
            // The linked group receives the level with this unit's address as its source.
            if(groupLinks[i] != null)
                groupLinks[i].updateLevel(values[i], unitAddress, 0);
        }

        return true;
    }

    @Override
    public final void attachTerminal(String s, AddressMatchSet matches)
        throws AddressSyntaxException, DoesNotExistException
    {
        // "*" adds every non-null terminal among the first terminalCount, and adds nothing without
        // error when none exist.
        if(s.equals("*"))
        {
            for(int i = 0; i < terminalCount; i++)
                if(terminals[i] != null)
                    matches.add(terminals[i]);

        } else
        {
            int index;
            try
            {
                // Addresses are 1-based, so "3" selects terminals[2]. A NumberFormatException from
                // parsing is rethrown as an AddressSyntaxException.
                index = AddressResolver.parseInRange(s, 1, terminalCount);
            }
            catch(NumberFormatException e)
            {
                throw new AddressSyntaxException("Invalid terminal address");
            }
            // An in-range slot that holds null throws DoesNotExistException instead of adding
            // nothing.
            if(terminals[index - 1] != null)
                matches.add(terminals[index - 1]);
            else
                throw new DoesNotExistException("No such terminal");
        }
    }

    private int getTerminalCount()
    {
        return terminalCount;
    }

    /**
     * Takes a 0-based index checked against the array length rather than terminalCount, and
     * returns null outside it.
     */
    private CBusTerminal getTerminal(int i)
    {
        if(i < 0 || i >= terminals.length)
            return null;
        else
            return terminals[i];
    }

    @Override
    public final boolean verifyState(AccessSession session) {
        // The superclass result is not used; this method returns true whenever the ratings query
        // returns.
        super.verifyState(session);
        int ratings[] = (new CBusStatusCommand()).queryGroupInfo(session, network, unitAddress);
        // scale the reported ratings to mA
        currentSupplied = ratings[0] * 10;
        // Channel ratings come in steps of 500 mA, so ratings[1] of 3 gives 1500.
        channelRating = ratings[1] * 500;
        // Stored raw; only its sign and zero matter to the property.
        channelSpecificRating = ratings[2];
        return true;
    }

    /**
     * Runs the same query and scaling as verifyState, without calling the superclass check.
     */
    private boolean parseRatings(AccessSession session) {
        int ratings[] = (new CBusStatusCommand()).queryGroupInfo(session, network, unitAddress);
        currentSupplied = ratings[0] * 10;
        channelRating = ratings[1] * 500;
        channelSpecificRating = ratings[2];
        return true;
    }

    /**
     * Built as a field initializer, so it exists before either constructor body adds it to
     * attributes.
     */
    ConfigProperty currentSuppliedQuery = new ConfigProperty("FARQCurrentSupplied", "Features And Ratings Query - Current supplied by unit to C-Bus in mA.", 2, 8, new ExposedCommandHandler() {
        @Override
        public final void refresh() {
            String s;

            if(currentSupplied < 0)
                s = "Unknown";
            else
                s = String.valueOf(currentSupplied);

            currentSuppliedQuery.value = s;
        }
    }
    	, "");


    /**
     * Assigned in each constructor; the anonymous handlers write their text into these fields'
     * value.
     */
    ConfigProperty channelRatingQuery;
    ConfigProperty channelSpecificRatingQuery;
}
