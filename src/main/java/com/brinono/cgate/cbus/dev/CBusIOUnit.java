/*
 * Models an output unit whose outputs are each bound to a group of the lighting application named
 * by applications[0]. readFromNetwork reads the applications, the group addresses (one byte per
 * output from 0x50) and the unit flags. setGroupAddress moves each output's binding in
 * groupApplications, detaching the unit from the old group and attaching it to the new one.
 * verifyState reads current levels from registers starting at 0x14 and pushes them into groupSlots
 * and the bound groups. onDeviceEvent and onRemoved use the same per-output arrays to forward
 * events and to detach the unit.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;

import unnamed.AccessSession;
import unnamed.CBusApplication;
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
public class CBusIOUnit extends CBusUnit
{

    //------------------ properties
    IntegerSetting areaProperty = new IntegerSetting("Area", "The area address for this unit", 2, 8, new ConfigProperty.IPropertyGetter() {
        public String getValue(ConfigProperty p, Object obj)
        {
            // Reports applications[0], the same value setGroupAddress uses to look up the lighting
            // application.
            return Integer.toString(((CBusIOUnit)obj).applications[0]);
        }
    }, 0, 0, Integer.MAX_VALUE);
    ConfigProperty groupsProperty;
    //------------------ constructors
    public CBusIOUnit(CBusNetwork network, int unitAddress, String name, String location, int indexCount, int flags, int unitType)
    {
        super(network, unitAddress, name, location, indexCount, flags, unitType);

        attributes.add(areaProperty);

        groupsProperty = new ConfigProperty("Groups", "List of groups used by this unit", 2, 8, new ConfigProperty.IPropertyGetter() {
            public String getValue(ConfigProperty p, Object obj)
            {
                return ((CBusIOUnit)obj).getGroupList();
            }
        }, "");
        attributes.add(groupsProperty);
    }

    public CBusIOUnit(int unitAddress, CBusNetwork network)
    {
        super(unitAddress, network);

        attributes.add(areaProperty);

        groupsProperty = new ConfigProperty("Groups", "List of groups used by this unit", 2, 8, new ConfigProperty.IPropertyGetter() {
            public String getValue(ConfigProperty p, Object obj)
            {
                return ((CBusIOUnit)obj).getGroupList();
            }
        }, "");
        attributes.add(groupsProperty);
    }

    //------------------ Instance methods

    boolean readGroupAddresses(AccessSession session)
    {
        // Reads groupCount bytes starting at 0x50, one group address per output, so output idx
        // takes result[idx].
        int[] result = readBytes(session, 0x50, groupCount);

        // A failed read returns false before any output is rebound.
        if (result == null)
            return false;

        for (int idx = 0; idx < groupCount; idx++)
            setGroupAddress(idx, result[idx]);

        return true;
    }

    @Override
    public final boolean readFromNetwork(AccessSession session)
    {
        // The non-short-circuit & runs all three reads even when an earlier one fails.
        return (readApplications(session) & readGroupAddresses(session)) & readUnitFlags(session);
    }

    // rebinds the output to the lighting group of the new address and asks that group for its state
    protected final void setGroupAddress(int idx, int groupAddress)
    {
        // Rebinding happens only when the address changes or forced is set, and configChanged is
        // raised only for a real change of address.
        if ((groups[idx] != groupAddress) || forced)
        {
            configChanged |= (groups[idx] != groupAddress);

            // The old group is detached before the address is overwritten, so onUnitRemoved
            // reaches the group this output was actually bound to.
            if (groupApplications[idx] != null)
                groupApplications[idx].onUnitRemoved(this);

            incrementChangeCount();
            groups[idx] = groupAddress;
            CBusApplication app = network.getApplication(applications[0], true);

            // If the application found is not a lighting application, the output is left with no
            // bound group.
            if (app instanceof CBusLightingApplication)
                groupApplications[idx] = ((CBusLightingApplication)app).getGroup(groupAddress);
            else
                groupApplications[idx] = null;

            if (groupApplications[idx] != null)
                groupApplications[idx].onUnitAdded(this);
        }

        // hasAccess(3) is called on every call while a group is bound, whether or not the binding
        // changed.
        if (groupApplications[idx] != null)
            groupApplications[idx].hasAccess(3);
    }

    @Override
    public boolean verifyState(AccessSession session)
    {
        CBusCommandRequest groupLevels = new CBusCommandRequest();
        groupLevels.listener = session;
        groupLevels.setNetwork(network);
        // One request reads groupCount levels starting at register 0x14.
        groupLevels.setRange(unitAddress, 0x14, groupCount);

        try
        {
            groupLevels.send();
        }
        catch (CBusCommandException ex)
        {
            // A send failure is reported and returns false without touching any slot.
            ex.report();

            return false;
        }

        int[] result = groupLevels.getRegisters(0x14, groupCount);

        if (result == null)
            return false;

        // Each level goes both to the output's slot and to its bound group, if there is one.
        for (int idx = 0; idx < groupCount; idx++)
        {
            groupSlots[idx].setValue(result[idx]);

            if (groupApplications[idx] != null)
                groupApplications[idx].setState(result[idx]);
        }

        return true;
    }

    /**
     * Events from this unit go to every bound group except one whose index equals the unit's own
     * address. For events from elsewhere, the source is matched against each output's group
     * address, so two outputs sharing an address both update.
     */
    @Override
    public void onDeviceEvent(int sourceAddress, int targetAddress, int appAddress, CommandResult info)
                                                                                                          throws
                                                                                                          CBusDeviceException
    {
        // is this an event sent by this unit itself?
        if (sourceAddress == unitAddress)
        {
            // yes - pass it on to the attached groups
            for (int idx = 0; idx < groupCount; idx++)
                if (groupApplications[idx] != null)
                    if (groupApplications[idx].getIndex() != sourceAddress)
                        groupApplications[idx].updateLevel(targetAddress, unitAddress, appAddress);
        }
        else
        {
            // otherwise update the output state of each matching group
            for (int idx = 0; idx < groupCount; idx++)
                if (groups[idx] == sourceAddress)
                    groupSlots[idx].setValue(targetAddress, appAddress);
        }
    }

    @Override
    public final void onRemoved()
    {
        for (int idx = 0; idx < groupCount; idx++)
        {
            // Each output's address is overwritten with 255, and each bound group is told through
            // onUnitRemoved before its slot is cleared.
            groups[idx] = 255;

            if (groupApplications[idx] != null)
            {
                groupApplications[idx].onUnitRemoved(this);
                groupApplications[idx] = null;
            }
        }
    }

    @Override
    public String getGroupList()
    {
        // Lists the index of each bound group in output order, skipping unbound outputs, so groups
        // 3 and 7 give "3,7". groupApplications has 16 slots, so groupCount must not exceed 16.
        String result = "";
        for (int idx = 0; idx < groupCount; idx++)
            if (groupApplications[idx] != null)
                result += Integer.toString(groupApplications[idx].getIndex()) + ",";

        if (result.length() > 1)
            return result.substring(0, result.length() - 1);
        else
            return result;
    }

    //------------------ protected fields

    CBusGroup[] groupApplications = new CBusGroup[16];
}
