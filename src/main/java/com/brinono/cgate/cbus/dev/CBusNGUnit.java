package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;

/**
 * Base of the new-generation units (wireless): a sync also refreshes the unit's status, a
 * resync polls its status and diagnostics, and manufacturer commands read and set its
 * manufacturer data.
 */
public class CBusNGUnit extends CBus2Unit
{
    /**
     * Access level a session needs to instruct the unit (run its methods).
     */
    public static final int UPA_CAN_INSTRUCT = 3;

    public CBusNGUnit(CBusNetwork network, int unitAddress, String unitType, String className, int p1, int p2, int p3)
    {
        super(network, unitAddress, unitType, className, p1, p2, p3);
    }

    public CBusNGUnit(int unitAddress, CBusNetwork network)
    {
        super(unitAddress, network);
    }

    @Override
    public boolean validateAll(AccessSession session, int syncSpec)
    {
        boolean result = super.validateAll(session, syncSpec);
        // The non-short-circuit & runs the status refresh even when the base checks fail; the
        // result is true only when both pass.
        result = result & refreshStatus(session, syncSpec);
        return result;
    }

    /**
     * Re-reads the unit's status during a sync.
     */
    public boolean refreshStatus(AccessSession session, int syncSpec)
    {
        // Both checks always run, because & does not stop at the first failure.
        return checkUnitIdentity(session) & checkDelayed(session, syncSpec);
    }

    @Override
    public boolean verifyExtra(AccessSession session)
    {
        return pollUnit(session);
    }

    /**
     * One poll cycle: the status, then the diagnostics.
     */
    public boolean pollUnit(AccessSession session)
    {
        // Diagnostics are polled even after a failed status poll, so one cycle always reads both.
        return pollStatus(session) & pollDiagnostics(session);
    }

    protected boolean pollStatus(AccessSession session)
    {
        return readStatusBytes(session);
    }

    protected boolean pollDiagnostics(AccessSession session)
    {
        return readExtendoDiagnostics(session);
    }

    /**
     * The output group slots of the unit, comma separated; none for a unit without outputs.
     */
    public String getOutputSlots()
    {
        // An empty string means no output slots; units with outputs give their own list.
        return "";
    }

    /**
     * count parameter bytes from first; cached takes them from the unit's response cache when
     * the network uses it. Null when the unit does not give them.
     */
    public final int[] queryBytes(AccessSession session, int first, int count, boolean cached)
    {
        // cached reads go through readBytes, and the others read the unit's registers directly.
        if (cached)
            return readBytes(session, first, count);
        return readRegisters(session, first, count);
    }

    /**
     * The manufacturer data a manufacturer command code and selector name; null when the unit
     * does not answer.
     */
    public final int[] queryBytes(AccessSession session, int code, int selector)
    {
        // Each query uses a new command, attached to this network before the query is set.
        CBusManufacturerCommand command = new CBusManufacturerCommand();
        command.attach(session, this.network);
        command.setQuery(this.unitAddress, code, selector);
        try
        {
            command.send();
        }
        catch (CBusCommandException e)
        {
            // A failed send gives null, the same result as a unit that does not answer.
            return null;
        }
        return command.getData();
    }

    /**
     * Sets manufacturer data; the description goes to the event log with the outcome.
     */
    public final boolean sendMaxCommand(AccessSession session, int code, int selector, int[] data, String description)
    {
        CBusManufacturerCommand command = new CBusManufacturerCommand();
        command.attach(session, this.network);
        command.setData(this.unitAddress, code, selector, data);
        try
        {
            command.send();
        }
        catch (CBusCommandException e)
        {
            // The exception message is logged so the cause of the failure is kept with the
            // description.
            SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, description + " failed: " + e.getMessage());
            return false;
        }
        // Success needs a complete exchange that was not negatively acknowledged.
        boolean done = command.isComplete() && !command.isNegativeAck();
        SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, description + (done ? " done" : " failed"));
        return done;
    }
}
