/*
 * Models a PCI unit with local control that also reads its gateway's IP and MAC address.
 * validateAll reads the applications and the network level, then reads ten registers from 0xfa:
 * the first four go to ipOctets and the next six to macBytes. The IpAddress and MacAddress
 * properties format those arrays whenever they are read. configureLocal turns on local control and
 * writes three parameters to the network. initialize and onParameterChange both run
 * configureLocal, ignore its failure, and then call syncUnit(session, 9).
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.ConfigProperty;
import unnamed.CBusCommandRequest;

/**
 * PCI unit with local control that also reports the IP and MAC address
 * of its gateway.
 */
public class CBusLoraxPciUnit extends CBus2PCILocalable
{

    //------------------ instance fields
    int[] ipOctets = new int[4];
    int[] macBytes = new int[6];

    //------------------ properties

    ConfigProperty ipAddressProperty = new ConfigProperty("IpAddress", "The IP address of this gateway", 3, 8, new ConfigProperty.IPropertyGetter() {
        public String getValue(ConfigProperty p, Object obj)
        {
            // The address text is rebuilt from ipOctets on each read.
            return ((CBusLoraxPciUnit)obj).getIpAddress();
        }
    }, "");
    ConfigProperty macAddressProperty;

    //------------------ constructors
    public CBusLoraxPciUnit(CBusNetwork network, int unitAddress, String name, String location, int indexCount, int flags, int unitType)
    {
        super(network, unitAddress, name, location, indexCount, flags, unitType);
        attributes.add(ipAddressProperty);

        macAddressProperty = new ConfigProperty("MacAddress", "The MAC address of this gateway", 3, 8, new ConfigProperty.IPropertyGetter() {
            public String getValue(ConfigProperty p, Object obj)
            {
                return ((CBusLoraxPciUnit)obj).getMacAddress();
            }
        }, "");
        attributes.add(macAddressProperty);
    }

    private boolean queryMacAddress(AccessSession session)
    {
        int[] values;

        // Reads eight registers from 0xfb in one request with retryOverride 0 and a 2000 timeout.
        // On success the values, read as ASCII text, become the second firmware version.
        CBusCommandRequest request = new CBusCommandRequest();
        request.listener = session;
        request.setNetwork(network);
        request.retryOverride = 0;
        request.setTimeout(2000);
        request.setRange(unitAddress, 0xfb, 8);

        try
        {
            request.send();
        }
        catch (CBusCommandException ex)
        {
            // A send error, a missing reply or a count other than eight returns false and leaves
            // the stored version unchanged.
            return false;
        }

        if ((values = request.getRegisters(0xfb, 8)) == null || values.length != 8)
            return false;

        setFirmwareVersion2(readAsciiString(values));

        return true;
    }

    //------------------ Instance methods

    @Override
    public final boolean validateAll(AccessSession session, int destinationID)
    {
        boolean ok = true;
        ok = ok & readApplications(session);
        ok = ok & checkNetworkLevel(session, destinationID);
        // The IP read's result is not part of ok, so a unit whose address query fails can still
        // validate.
        queryIpAddress(session);

        return ok;
    }

    @Override
    public final boolean refreshIfNeeded(AccessSession session)
    {
        // Always reports success without querying the unit.
        return true;
    }

    @Override
    public final void configureLocal(AccessSession session) throws CBusNetworkException
    {
        // turn on local control

        network.localControl = true;
        // localControl is set before any write. Without a "pci.local-sal" setting the default is
        // "yes", and any other value, compared without case, disables local SAL.
        localSalEnabled = network.getSetting("pci.local-sal", "yes").equalsIgnoreCase("yes");
        network.writeParameter(session, 0x30, 0x55);
        // The value written here depends on the setting just read: 0x7 when local SAL is on and
        // 0x5 when it is off.
        network.writeParameter(session, 0x42, localSalEnabled ? 0x7 : 0x5);
        network.writeParameter(session, 0x21, 0xFF);
    }

    @Override
    public final void resetState(AccessSession session)
    {

    }

    @Override
    public final void initialize(AccessSession session)
    {
        try
        {
            // A failed configuration is ignored, so the sync below always runs.
            configureLocal(session);
        }
        catch (CBusNetworkException ex)
        {
            // ignored
        }

        syncUnit(session, 9);
    }

    @Override
    public final void onParameterChange(AccessSession session)
    {
        // The state is set and the change is logged before local control is reapplied.
        setState(2);
        SysEvent.log(3, 853, signature, "PCI parameter change detected");

        try
        {
            configureLocal(session);
        }
        catch (CBusNetworkException ex)
        {
            // ignored
        }

        syncUnit(session, 9);
    }

    @Override
    public final boolean isLocalSal()
    {
        // Returns false whatever localSalEnabled holds, and setLocalSal below changes nothing.
        return false;
    }

    @Override
    public final void setLocalSal(AccessSession session, boolean accept)
    {
    }

    private boolean queryIpAddress(AccessSession session)
    {
        int[] values;

        CBusCommandRequest request = new CBusCommandRequest();
        request.listener = session;
        request.setNetwork(network);
        request.retryOverride = 0;
        request.setTimeout(2000);
        // Ten registers from 0xfa hold the IP address in the first four and the MAC address in the
        // last six.
        request.setRange(unitAddress, 0xfa, 10);

        try
        {
            request.send();
        }
        catch (CBusCommandException ex)
        {
            return false;
        }

        // A missing reply or a count other than ten returns false, and both stored addresses stay
        // as they were.
        if ((values = request.getRegisters(0xfa, 10)) == null || values.length != 10)
            return false;

        //set the ip address and mac address
        setIpOctets(values[0], values[1], values[2], values[3]);
        setMacBytes(values[4], values[5], values[6], values[7], values[8], values[9]);

        return true;
    }

    private void setIpOctets(int val1, int val2, int val3, int val4)
    {
        ipOctets[0] = val1;
        ipOctets[1] = val2;
        ipOctets[2] = val3;
        ipOctets[3] = val4;
    }

    private void setMacBytes(int val1, int val2, int val3, int val4, int val5, int val6)
    {
        macBytes[0] = val1;
        macBytes[1] = val2;
        macBytes[2] = val3;
        macBytes[3] = val4;
        macBytes[4] = val5;
        macBytes[5] = val6;
    }

    public final String getIpAddress()
    {
        return ipOctets[0] + "." + ipOctets[1] + "." + ipOctets[2] + "." + ipOctets[3];
    }

    public final String getMacAddress()
    {
        // Each byte becomes two upper-case hex digits joined by colons, so a byte of 10 becomes
        // "0A".
        return (String.format("%02X", macBytes[0])) + ":" + (String.format("%02X", macBytes[1])) + ":" + (String.format(
                "%02X", macBytes[2])) + ":" + (String.format("%02X", macBytes[3])) + ":" + (String.format("%02X", macBytes[4])) + ":" + (String.format(
                        "%02X", macBytes[5]));
    }

}
