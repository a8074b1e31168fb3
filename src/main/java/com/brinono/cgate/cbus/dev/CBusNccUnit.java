/*
 * Models a gateway unit that reports its IP and MAC address. The address comes from a status query
 * with code 0x80 that returns ten values: four IP octets followed by six MAC bytes. These are
 * stored in ipOctets and macBytes, which the IpAddress and MacAddress properties format on demand.
 * refreshIfNeeded performs this query, isValid reads the status bytes and diagnostics, and
 * validateAll reads the applications and the network level.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.CBusStatusCommand;
import unnamed.ConfigProperty;

/**
 * CBusNccUnit represents a gateway unit that reports its IP and MAC address.
 */
public class CBusNccUnit extends CBus2Unit
{
    //------------------ instance fields
    int[] ipOctets = new int[4];
    /**
     * Both arrays hold zeros until a ten-value query succeeds.
     */
    int[] macBytes = new int[6];

    //------------------ properties

    ConfigProperty ipAddressProperty = new ConfigProperty("IpAddress", "The IP address of this gateway", 3, 8, new ConfigProperty.IPropertyGetter() {
        public String getValue(ConfigProperty p, Object obj)
        {
            // The property text is rebuilt from ipOctets each time it is read.
            return ((CBusNccUnit)obj).getIpAddress();
        }
    }, "");
    ConfigProperty macAddressProperty;

    //------------------ constructors
    public CBusNccUnit(CBusNetwork network, int unitAddress, String name, String location, int indexCount, int flags, int unitType)
    {
        super(network, unitAddress, name, location, indexCount, flags, unitType);
        attributes.add(ipAddressProperty);

        macAddressProperty = new ConfigProperty("MacAddress", "The MAC address of this gateway", 3, 8, new ConfigProperty.IPropertyGetter() {
            public String getValue(ConfigProperty p, Object obj)
            {
                return ((CBusNccUnit)obj).getMacAddress();
            }
        }, "");
        attributes.add(macAddressProperty);
    }

    //------------------ Instance methods

    @Override
    public final boolean validateAll(AccessSession session, int destinationID)
    {
        boolean ok = true;
        // The non-short-circuit & lets the network level check run even when reading the
        // applications fails.
        ok = ok & readApplications(session);
        ok = ok & checkNetworkLevel(session, destinationID);

        return ok;
    }

    @Override
    public final boolean isValid(AccessSession session)
    {
        boolean ok = true;
        // Both reads run, and the result is true only when both succeed.
        ok = ok & readStatusBytes(session);
        ok = ok & readExtendoDiagnostics(session);
        return ok;
    }

    @Override
    public final boolean refreshIfNeeded(AccessSession session)
    {
        int[] lst;
        boolean r = false;

        CBusStatusCommand ntwrkParams = new CBusStatusCommand();

        // first four values are the IP address, the remaining six the MAC address
        lst = ntwrkParams.queryIntsWithCode(session, network, unitAddress, 0x80);
        // Anything other than exactly ten values returns false and keeps the previously stored
        // addresses.
        if ((lst != null) && (lst.length == 10))
        {
            setIpOctets(lst[0], lst[1], lst[2], lst[3]);
            setMacBytes(lst[4], lst[5], lst[6], lst[7], lst[8], lst[9]);
            r = true;
        }

        return r;
    }

    /**
     * Runs the same 0x80 query as refreshIfNeeded and splits the ten values the same way,
     * returning false on a null or short reply.
     */
    private boolean readNetworkParameters(AccessSession session)
    {
        int[] result;
        CBusStatusCommand ntwrkParams = new CBusStatusCommand();

        result = ntwrkParams.queryIntsWithCode(session, network, unitAddress, 0x80);

        if ((result == null) || result.length != 10)
            return false;

        setIpOctets(result[0], result[1], result[2], result[3]);
        setMacBytes(result[4], result[5], result[6], result[7], result[8], result[9]);
        return true;
    }

    private boolean readNetworkParametersAgain(AccessSession session)
    {
        // Repeats the 0x80 query with the same ten-value check and the same split into IP and MAC.
        int[] result;
        CBusStatusCommand ntwrkParams = new CBusStatusCommand();

        result = ntwrkParams.queryIntsWithCode(session, network, unitAddress, 0x80);

        if ((result == null) || result.length != 10)
            return false;

        setIpOctets(result[0], result[1], result[2], result[3]);
        setMacBytes(result[4], result[5], result[6], result[7], result[8], result[9]);
        return true;
    }

    private void setIpOctets(int one, int two, int three, int four)
    {
        // Stores the octets in order, so getIpAddress prints them as one.two.three.four.
        ipOctets[0] = one;
        ipOctets[1] = two;
        ipOctets[2] = three;
        ipOctets[3] = four;
    }

    private void setMacBytes(int one, int two, int three, int four, int five, int six)
    {
        // Stores the bytes in order, and getMacAddress prints them in that order.
        macBytes[0] = one;
        macBytes[1] = two;
        macBytes[2] = three;
        macBytes[3] = four;
        macBytes[4] = five;
        macBytes[5] = six;
    }

    public final String getIpAddress()
    {
        return ipOctets[0] + "." + ipOctets[1] + "." + ipOctets[2] + "." + ipOctets[3];
    }

    public final String getMacAddress()
    {
        // Each byte is printed as two upper-case hex digits and the six are joined by colons, so a
        // byte of 255 becomes "FF".
        return (String.format("%02X", macBytes[0])) + ":" + (String.format("%02X", macBytes[1])) + ":" + (String.format(
                "%02X", macBytes[2])) + ":" + (String.format("%02X", macBytes[3])) + ":" + (String.format("%02X", macBytes[4])) + ":" + (String.format(
                        "%02X", macBytes[5]));
    }
}
