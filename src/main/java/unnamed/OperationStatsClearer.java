/*
 * Sends one manufacturer command to a unit that clears its operation statistics, and reports
 * failure as an exception. The caller fills the public session field and sets the network and unit
 * address before calling send. Send reads whatever values are set at that moment.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.dev.CBusManufacturerCommand;

/**
 * Clears a wireless gateway's operation statistics: the manufacturer set of the statistics code
 * with no data.
 */
public class OperationStatsClearer
{
    public AccessSession session;
    private CBusBaseNetwork network;
    private int unitAddress;

    public final void setNetwork(CBusBaseNetwork network)
    {
        this.network = network;
    }

    public final void setUnitAddress(int unitAddress)
    {
        this.unitAddress = unitAddress;
    }

    public final void send() throws CBusCommandException
    {
        CBusManufacturerCommand command = new CBusManufacturerCommand();
        command.attach(session, network);
        command.setData(unitAddress, CBusManufacturerCommand.CPMM_OP_STATS, 0, new int[0]);
        command.send();
        // An incomplete command and a negative acknowledgement both count as failure, so the
        // caller gets the exception whether the unit refused or the command never completed.
        if (!command.isComplete() || command.isNegativeAck())
            throw new CBusCommandException("Operation statistics not cleared");
    }
}
