package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.RoutingBridgeUnit;
import unnamed.ConfigProperty;
import unnamed.NetworkUnit;
import unnamed.ReplyPacket;
import unnamed.UnitSeekState;

/**
 * wireless C-Bus gateway unit, acting as a bridge to another network.<br>
 */

public class WirelessCBusGateway extends CBusWirelessUnit implements RoutingBridgeUnit

{
    // network bound to this gateway
    CBusBaseNetwork boundNetwork = null;

    // distinguishes <code>FARSIDE</code> units from <code>NEARSIDE</code> units
    private boolean farSideFlag = false;

    // this is set to 0xff initially

    private int[] params = new int[] { 255, 255, 255, 255, 255, 255, 255 };

    // status flags reported by the unit

    private int flags = 0;

    /**
     * construct new C-Bus gateway unit.<br>
     */

    public WirelessCBusGateway(CBusNetwork network, int unitAddress, String name,
            String label, int product, int wd, int dt)

    {
        super(network, unitAddress, name, label, product, wd, dt);

        // add in params...
        this.attributes.add(tunnelPath);

        farSide = new ConfigProperty("FarSide",
                "The name of the network the far side of this bridge",
                2, 8,
                new BooleanValueGetter()
                {
                    // arg is cast to this class, so the getter only works when passed a gateway.
                    public boolean getValue(Object arg)
                    {
                        return (((WirelessCBusGateway) arg).isFarSide());
                    }
                }, "(unknown)");

        this.attributes.add(farSide);

        // A name ending in "F" marks the far side of the bridge. The address-only constructor
        // leaves the flag false.
        farSideFlag = name.endsWith("F");
    }

    /**
     * construct a gateway with the given address only.<br>
     */

    private WirelessCBusGateway(int unitAddress, CBusNetwork network)
    {
        super(unitAddress, network);

        this.attributes.add(tunnelPath);

        farSide = new ConfigProperty("FarSide",
                "The name of the network the far side of this bridge",
                2, 8,
                new BooleanValueGetter()
                {
                    public boolean getValue(Object arg)
                    {
                        return (((WirelessCBusGateway) arg).isFarSide());
                    }
                }, "(unknown)");

        this.attributes.add(farSide);
    }

    /**
     * bind network to this interface unit.<br>
     */

    @Override
    public final boolean attach(CBusBaseNetwork network, boolean state)

    {
        // Binding needs the unit in state 3, while state false always goes ahead. In both cases
        // attachUnit is called on network, so network must not be null.
        if (isState(3) || !state)
        {
            this.boundNetwork = network;
            network.addBridge(unitAddress);
            return (true);
        }

        return (false);
    }

    /**
     * returns <code>true</code> when the unit is on the <i>farside</i> of the
     * interface.<br>
     */

    @Override
    public final boolean isFarSide()

    {
        return (farSideFlag);
    }

    /**
     * get reference to the network bound to this unit.<br>
     */

    @Override
    public final CBusBaseNetwork getRemoteNetwork()

    {
        return (this.boundNetwork);
    }

    /**
     * describe parameters delivered by the unit.<br>
     */

    @Override
    public final String getPathString()

    {
        // Lists params[1] to params[6], for example "255,255,255,255,255,255" before any refresh.
        // params[0] is left out.
        String res = "";

        for (int i = 1; i < 6; i++)
            res += Integer.toString(params[i]) + ",";

        return (res + Integer.toString(params[6]));
    }

    /**
     * get an array of parameters captured from our unit.<br>
     */

    @Override
    public final int[] getPath()

    {
        // A new array is returned, so callers cannot change the cached parameters.
        int[] params2 = new int[params.length - 1];

        for (int i = 1; i < params.length; i++)
            params2[i - 1] = params[i];

        return (params2);
    }

    /**
     * release and forget the bound network.<br>
     */

    @Override
    public final void detach()

    {
        // Releasing happens before the field is cleared, so a second disconnect releases nothing.
        if (boundNetwork != null)
            boundNetwork.removeBridge();

        boundNetwork = null;
    }

    /**
     * get channel count.<br>
     */

    @Override
    public final int getPathLength()

    {
        // Integer division of params[0] by 9. For example, 27 gives 3, and the initial 255 gives
        // 28.
        return (params[0] / 9);
    }

    /**
     * get channel values.<br>
     */

    @Override
    public final int[] getPathCopy()

    {
        int i, ccount;
        int[] result;

        // Returns null rather than an empty array when the count is 0.
        if ((ccount = getPathLength()) == 0)
            return (null);

        result = new int[ccount];

        for (i = 0; i < ccount && i + 1 < params.length; i++)
            result[i] = params[i + 1];

        return (result);
    }

    /**
     * returns <code>true</code> when the unit reports a path.<br>
     */

    @Override
    public final boolean hasPath()

    {
        return (getPathLength() > 0);
    }

    /**
     * get the value of bit 0.<br>
     */

    @Override
    public final boolean isTunnelEnabled()

    {
        return ((flags & 0x01) != 0);
    }

    /**
     * get the value of bit 1.<br>
     */

    @Override
    public final boolean isBit1Set()

    {
        return ((flags & 0x02) > 0);
    }

    /**
     * re-get cached data from CBUS gateway.<br>
     * also re-reads the gateway status parameters.<br>
     */

    @Override
    public final boolean refreshStatus(AccessSession session, int pSession)

    {
        // The base checks are joined with &, so all of them run. If the 7-byte query with code 65
        // then fails, the method returns false whatever they returned.
        boolean res = checkUnitIdentity(session) & checkDelayed(session, pSession)
                & readStatusBytes(session);
        int[] bytes;

        if ((bytes = queryBytes(session,
                65, 7)) == null
                || bytes.length != 7)
            return (false);

        // update flags

        if (this.flags != bytes[0])
        {
            // bytes[0] holds the flags read by isBit0Set and isBit1Set.
            this.flags = bytes[0];
            incrementChangeCount();
        }

        // update service bytes...

        for (int i = 0; i < 6; i++)
            if (this.params[i] != bytes[i + 1])
            {
                // A notification is sent for each changed byte, not once per refresh.
                incrementChangeCount();
                this.params[i] = bytes[i + 1];
            }

        // all done, finally

        return (res);
    }

    /**
     * re-get the parameter list.<br>
     */

    private boolean updateParams(AccessSession session)

    {
        int[] bytes;

        if ((bytes = queryBytes(session,
                65, 7)) == null
                || bytes.length != 7)
            return (false);

        // update flags

        if (this.flags != bytes[0])
        {
            this.flags = bytes[0];
            incrementChangeCount();
        }

        // update service bytes...

        for (int i = 0; i < 6; i++)
            if (this.params[i] != bytes[i + 1])
            {
                incrementChangeCount();
                this.params[i] = bytes[i + 1];
            }

        return (true);
    }

    @Override
    public final boolean isBridgeType(AccessSession session)

    {
        // This unit never accepts packets.
        return (false);
    }

    @Override
    public final void forward(int setting, ReplyPacket pkt, int channel)

    {
        // Every event is passed to UnitSeekState together with this unit.
        UnitSeekState.forward(this, setting, pkt);
    }

    /**
     * associated network accessor.<br>
     */

    ConfigProperty tunnelPath = new ConfigProperty("TunnelPath",
            "The tunneling path for this bridge", 2,
            8, new StringValueGetter()
            {
                public String getValue(NetworkUnit unit)
                {
                    return (((WirelessCBusGateway) unit).getPathString());
                }
            }, "(unknown)");

    /**
     * determine if we're on far side of bridge.<br>
     */

    ConfigProperty farSide;

    @Override
    public final void setParentNetwork(CBusBaseNetwork network2) {
        // This sets the base class network field, not boundNetwork, so getNetwork is unaffected.
        super.network = network2;
    }

}
