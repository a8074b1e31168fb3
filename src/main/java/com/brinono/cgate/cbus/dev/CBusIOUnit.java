package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.Application;
import unnamed.CBusCommandRequest;
import unnamed.CBusGroup;
import unnamed.CommandResult;
import unnamed.ConfigProperty;
import unnamed.IntegerSetting;

/**
 * CBusIOUnit represents a C-Bus output unit. Each of its outputs is bound to a group
 * of the lighting application for the unit's area, and the unit attaches itself
 * to those groups.
 */
public class CBusIOUnit extends CBusBaseUnit
{

    //------------------ properties
    IntegerSetting areaProperty = new IntegerSetting("Area", "The area address for this unit", 2, 8, new ConfigProperty.IPropertyGetter() {
        public String getValue(ConfigProperty p, Object obj)
        {
            // The area is stored as the unit's first application address.
            return Integer.toString(((CBusIOUnit)obj).appAddresses[0]);
        }
    }, 0, 0, Integer.MAX_VALUE);
    ConfigProperty groupsProperty;
    //------------------ constructors
    public CBusIOUnit(CBusNetwork network, int unitAddress, String name, String location, int indexCount, int flags, int unitType)
    {
        super(network, unitAddress, name, location, indexCount, flags, unitType);

        propertyRegistry.register(areaProperty);

        groupsProperty = new ConfigProperty("Groups", "List of groups used by this unit", 2, 8, new ConfigProperty.IPropertyGetter() {
            public String getValue(ConfigProperty p, Object obj)
            {
                return ((CBusIOUnit)obj).getGroupList();
            }
        }, "");
        propertyRegistry.register(groupsProperty);
    }

    public CBusIOUnit(int unitAddress, CBusNetwork network)
    {
        super(unitAddress, network);

        propertyRegistry.register(areaProperty);

        groupsProperty = new ConfigProperty("Groups", "List of groups used by this unit", 2, 8, new ConfigProperty.IPropertyGetter() {
            public String getValue(ConfigProperty p, Object obj)
            {
                return ((CBusIOUnit)obj).getGroupList();
            }
        }, "");
        propertyRegistry.register(groupsProperty);
    }

    //------------------ Instance methods

    boolean readGroupAddresses(AccessSession session)
    {
        // Reads one group address per output, starting at parameter 0x50. A failed read leaves the
        // current bindings untouched.
        int[] result = queryValues(session, 0x50, groupCount);

        if (result == null)
            return false;

        for (int idx = 0; idx < groupCount; idx++)
            setGroupAddress(idx, result[idx]);

        return true;
    }

    @Override
    public final boolean verifyConnection(AccessSession session)
    {
        // The checks are joined with & rather than &&, so all three always run and each can update
        // state even after a failure.
        return (readConfig(session) & readGroupAddresses(session)) & checkPresence(session);
    }

    // rebinds the output to the lighting group of the new address and asks that group for its state
    protected final void setGroupAddress(int idx, int groupAddress)
    {
        // forceUpdate rebinds even when the address is unchanged. changed is set only by a real
        // address change.
        if ((groupAddresses[idx] != groupAddress) || forceUpdate)
        {
            changed |= (groupAddresses[idx] != groupAddress);

            // The unit detaches from the old group before binding the new one, so it is never
            // attached to a group it no longer drives.
            if (groupApplications[idx] != null)
                groupApplications[idx].detach(this);

            markDirty();
            groupAddresses[idx] = groupAddress;
            // The lighting application for the area is fetched with true as the second argument.
            // If the result is not a lighting application, the output stays unbound.
            Application app = network.getApplication(appAddresses[0], true);

            if (app instanceof CBusLightingApplication)
                groupApplications[idx] = ((CBusLightingApplication)app).getGroup(groupAddress);

            if (groupApplications[idx] != null)
                groupApplications[idx].attach(this);
        }

        // Every call asks the bound group for its state, including calls that change nothing.
        if (groupApplications[idx] != null)
            groupApplications[idx].requestState(3);
    }

    @Override
    public boolean readGroupStates(AccessSession session)
    {
        CBusCommandRequest groupLevels = new CBusCommandRequest();
        groupLevels.session = session;
        groupLevels.setNetwork(network);
        // Reads one level per output from parameter 0x14 and copies it into both the output state
        // and the bound group.
        groupLevels.addRead(unitType, 0x14, groupCount);

        try
        {
            groupLevels.send();
        }
        catch (CBusCommandException ex)
        {
            ex.log();

            return false;
        }

        int[] result = groupLevels.readValues(0x14, groupCount);

        if (result == null)
            return false;

        for (int idx = 0; idx < groupCount; idx++)
        {
            outputStates[idx].level = result[idx];

            if (groupApplications[idx] != null)
                groupApplications[idx].setState(result[idx]);
        }

        return true;
    }

    @Override
    public void handleMessage(int sourceAddress, int targetAddress, int appAddress, CommandResult info)
                                                                                                          throws
                                                                                                          CBusDeviceException
    {
        // is this an event sent by this unit itself?
        if (sourceAddress == unitAddress)
        {
            // yes - pass it on to the attached groups
            for (int idx = 0; idx < groupCount; idx++)
                if (groupApplications[idx] != null)
                    if (groupApplications[idx].getAddress() != sourceAddress)
                        groupApplications[idx].applyValue(targetAddress, unitType, appAddress);
        }
        else
        {
            // otherwise update the output state of each matching group
            for (int idx = 0; idx < groupCount; idx++)
                if (groupAddresses[idx] == sourceAddress)
                    outputStates[idx].update(targetAddress, appAddress);
        }
    }

    @Override
    public final void clearState()
    {
        for (int idx = 0; idx < groupCount; idx++)
        {
            // Clearing sets every output to address 255 and drops all group bindings.
            groupAddresses[idx] = 255;

            if (groupApplications[idx] != null)
            {
                groupApplications[idx].detach(this);
                groupApplications[idx] = null;
            }
        }
    }

    @Override
    public String getGroupList()
    {
        String result = "";
        // Lists only outputs bound to a group, by group address. Unbound outputs are left out, and
        // an unbound unit gives "".
        for (int idx = 0; idx < groupCount; idx++)
            if (groupApplications[idx] != null)
                result += Integer.toString(groupApplications[idx].getAddress()) + ",";

        if (result.length() > 1)
            return result.substring(0, result.length() - 1);
        else
            return result;
    }

    //------------------ protected fields

    CBusGroup[] groupApplications = new CBusGroup[16];
}
