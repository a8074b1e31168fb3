/*
 * Models a general input unit whose channels are created from the index count and read as raw
 * values from the unit. The "Channels" property and the "ReadRawValues" function are both
 * registered on every instance. The property reports channel numbers through getChannelList, and
 * the function refreshes values through updateChannelValues. That method sends one request for
 * four registers starting at 0xfe and copies the replies into the channel objects. readFromNetwork
 * runs it after the superclass read, and validateAll sets every channel value to -1 when a check
 * fails. attachTerminal resolves "*" or a 1-based channel number into channel objects added to a
 * match set.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.ConfigProperty;
import unnamed.DaliGatewayInterface;
import unnamed.ExposedFunction;
import unnamed.CBusCommandRequest;

/**
 * CBusGeneralInputUnit is a general input unit whose input channels
 * can be listed, addressed and read.
 */
public class CBusGeneralInputUnit extends CBusOEMHazzaUnit implements DaliGatewayInterface
{
    /**
     * Sizes the channels array, so an index count above this value would make the public
     * constructor's channel loop throw ArrayIndexOutOfBoundsException.
     */
    public static int MAX_CHANNELS = 16;
    //------------------ instance fields
    public GIUChannel[] channels = new GIUChannel[MAX_CHANNELS];

    //------------------ properties
    ConfigProperty channelsProperty = new ConfigProperty("Channels", "List of channels made available by this unit", 2, 8, new ConfigProperty.IPropertyGetter() {
        public String getValue(ConfigProperty p, Object obj)
        {
            // The list is rebuilt on every read from the current channel objects, for example
            // "1,2,3" for a unit with three channels.
            return ((CBusGeneralInputUnit)obj).getChannelList();
        }
    }, "");

    //------------------ methods
    private ExposedFunction readRawValuesMethod;

    //------------------ constructors
    public CBusGeneralInputUnit(CBusNetwork network, int unitAddress, String name, String location, int indexCount, int flags, int unitType)
    {
        super(network, unitAddress, name, location, indexCount, flags, unitType);

        // add properties
        attributes.add(channelsProperty);

        // add methods
        readRawValuesMethod = new ExposedFunction("ReadRawValues", "Read raw values into channels", 3, new ExposedFunction.IFunctionExposer() {
            public String expose(ExposedFunction prop, Object obj, String[] args)
                                            throws UnsupportedOperationException, ArgumentException, CBusCommandException
            {
                // ReadRawValues accepts no arguments, and any argument is rejected before a
                // request reaches the network.
                if (args.length != 0)
                    throw new ArgumentException("Wrong number of arguments");

                ((CBusGeneralInputUnit)obj).updateChannelValues(ExposedFunction.threadSession());

                // The reply is empty because the values are stored in the channel objects rather
                // than returned.
                return "";
            }
        });

        methods.add(readRawValuesMethod);

        // unitCount bounds every channel loop in this class and must be set before the loop below,
        // so an index count of 4 creates channels[0] to channels[3].
        this.unitCount = indexCount;

        for (int idx = 0; idx < unitCount; idx++)
            channels[idx] = new GIUChannel(this, idx);
    }

    private CBusGeneralInputUnit(int unitAddress, CBusNetwork network)
    {
        // Unlike the public constructor, this one creates no channel objects.
        super(unitAddress, network);

        // add properties
        attributes.add(channelsProperty);

        // add methods
        readRawValuesMethod = new ExposedFunction("ReadRawValues", "Read raw values into channels", 3, new ExposedFunction.IFunctionExposer() {
            public String expose(ExposedFunction prop, Object obj, String[] args)
                                            throws UnsupportedOperationException, ArgumentException, CBusCommandException
            {
                if (args.length != 0)
                    throw new ArgumentException("Wrong number of arguments");

                ((CBusGeneralInputUnit)obj).updateChannelValues(ExposedFunction.threadSession());

                return "";
            }
        });

        methods.add(readRawValuesMethod);
    }

    //------------------ Instance methods

    private void initChannels()
    {
        // Creates the same one-channel-per-index set as the public constructor, with slots from
        // unitCount upward left null.
        for (int idx = 0; idx < unitCount; idx++)
            channels[idx] = new GIUChannel(this, idx);
    }

    public final int getChannelCount()
    {
        return unitCount;
    }

    public final GIUChannel getChannel(int idx)
    {
        // Takes a 1-based number, so 1 returns channels[0] and 16 returns channels[15]. Zero,
        // negative numbers and numbers above MAX_CHANNELS return null, and so do slots that were
        // never created.
        if (idx > 0 && idx < (MAX_CHANNELS + 1))
            return channels[idx - 1];

        return null;
    }

    @Override
    public final boolean isValid(AccessSession session)
    {
        return true;
    }

    @Override
    public final boolean validateAll(AccessSession session, int destinationID)
    {
        // The non-short-circuit & runs all three checks even after one of them fails.
        boolean ok = true;
        ok = ok & checkUnitIdentity(session);
        ok = ok & checkArea(session, destinationID);
        ok = ok & checkNetworkLevel(session, destinationID);

        if (!ok)
        {
            // After any failure, each channel's value is set to -1.
            for (int idx = 0; idx < unitCount; idx++)
                channels[idx].value = -1;
        }

        return ok;
    }

    @Override
    public final boolean readFromNetwork(AccessSession session)
    {
        // The superclass result is not used, and neither is the outcome of the channel read.
        super.readFromNetwork(session);

        try
        {
            updateChannelValues(session);
        }
        catch (CBusCommandException e)
        {
            // A failed channel read is only logged, so readFromNetwork still returns true.
            SysEvent.logException(e);
        }

        return true;
    }

    @Override
    public final void onReset()
    {
    }

    public final String getChannelList()
    {
        // Each created channel adds its 1-based number and a comma, giving "1,2,3," for three
        // channels, and the trailing comma is then cut to give "1,2,3". A unit with no channels
        // yields "".
        String result = "";

        for (int idx = 0; idx < unitCount; idx++)
            if (channels[idx] != null)
                result += Integer.toString(idx + 1) + ",";

        if (result.length() > 1)
            return result.substring(0, result.length() - 1);
        else
            return result;
    }

    @Override
    public final void attachTerminal(String localAddress, AddressMatchSet groups)
                                                                                throws AddressSyntaxException,
                                                                                DoesNotExistException
    {
        // "*" adds every channel that exists, skipping null slots.
        if (localAddress.equals("*"))
        {
            for (int idx = 0; idx < unitCount; idx++)
                if (channels[idx] != null)
                    groups.add(channels[idx]);

            return;
        }

        try
        {
            // The number is checked against the range 1 to unitCount and then shifted to a
            // zero-based index, so "2" selects channels[1].
            int myChannel = AddressResolver.parseInRange(localAddress, 1, unitCount);

            if (channels[myChannel - 1] != null)
                groups.add(channels[myChannel - 1]);
            else
                throw new DoesNotExistException("No such channel");
        }
        catch (NumberFormatException ex)
        {
            // A NumberFormatException from parsing is reported as an address syntax error.
            throw new AddressSyntaxException("Invalid channel address");
        }
    }

    public final void updateChannelValues(AccessSession session) throws CBusCommandException
    {
        // The session is set as the request's listener, and a single request reads four registers
        // starting at 0xfe from this unit.
        CBusCommandRequest request = new CBusCommandRequest();
        request.listener = session;
        request.setNetwork(getNetwork());
        request.setRange(getUnitAddress(), 0xfe, 4); request.send();
        int[] values = request.getRegisters(0xfe, 4);

        // A null reply and a reply that does not hold exactly four values both raise
        // CBusCommandException, and no channel is changed in either case.
        if (values == null)
        {
            throw new CBusCommandException("Unexpected error occurred then getting the parameter(s).");
        }
        else if (values.length != 4)
        {
            throw new CBusCommandException("Bad values returned");
        }

        // values[0] goes to channel 1 (channels[0]), values[1] to channel 2 and so on, and null
        // slots are skipped.
        for (int idx = 0; idx < values.length; idx++)
            if (channels[idx] != null)
                channels[idx].value = values[idx];
    }
}
