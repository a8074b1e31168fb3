/*
 * Writes a block of data bytes to one address on a DALI gateway. parseArguments must run before
 * executeCommand: it resolves the gateway, the optional line, the optional object index and the
 * data itself. executeCommand computes the address as base plus index times step, sends the bytes
 * through a DaliBlockCommand and maps the outcome to a CbusDaliStatus with response lines.
 * Subclasses configure it only through the public fields.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.DaliEcgAddressEnum;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;
import java.util.function.Supplier;

import lombok.SneakyThrows;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Base for DALI gateway commands that store a block of data bytes at an
 * address.
 *
 */
public abstract class DaliStoreCommand extends DaliGatewayCommand
{
    public int primaryAddress = -1;
    public int secondaryAddress = -1;
    public int byteCount = 1;
    /**
     * Set only by parseArguments; executeCommand throws instead of running while this is still
     * null.
     */
    private byte[] dataBytes; // actual data bytes
    public String dataByteName = "<data-byte>";
    /**
     * Nonzero adds an index argument, and address = base + index * step, e.g. base $10, step 2,
     * index 5 gives $10 + 10 = $1A.
     */
    public int addressStep = 0; // *** CONTROLS RANGE-BASED FEATURE
    private int addressIndex = -1;
    private int rangeMin = DaliEcgAddressEnum.SHORT.MIN;
    public int rangeMax = DaliEcgAddressEnum.SHORT.MAX;
    public String objectIdName = "<object-id>";

    private Supplier<Boolean> hasSecondaryAddress = () -> secondaryAddress != -1;
    private Supplier<Boolean> hasAddressStep = () -> addressStep != 0;

    @Override
    public final void parseArguments(AccessContext cmdContext, StringTokenizer args, Response response)
            throws Command.ArgException
    {
        // Two arguments are always required, gateway and data, plus one each for the line and the
        // index; the data always comes last.
        int nMinArgs = 2 + (hasSecondaryAddress.get()?1:0) + (hasAddressStep.get()?1:0);
        assertMinArgumentCount(args, response, nMinArgs);

        gateway = resolveGateway(cmdContext, nextArg(args), response);
        lineA =   hasSecondaryAddress.get()
                ? parseLineArg(nextArg(args), response)
                : true;
        this.addressIndex =   hasAddressStep.get()
                ? argAsInteger(nextArg(args), response, objectIdName, rangeMin, rangeMax)
                : -1;
        // A single byte is parsed as an integer and cast, so only its low 8 bits survive (300
        // becomes 44); wider blocks are parsed as a bitmask of byteCount * 8 bits, e.g. 16 bits
        // for two bytes.
        this.dataBytes =   byteCount == 1
                ? new byte[]{ (byte) argAsInteger(nextArg(args), response, dataByteName) }
                : parseBitmask(nextArg(args), response, dataByteName, byteCount << 3);
        noMoreArgs(args, response);
    }

    @Override
    @SneakyThrows
    public final CbusDaliStatus executeCommand(AccessContext cmdContext, Response response)
    {
        CbusDaliStatus status = CbusDaliStatus.FAIL_CATASTROPHE;

        if (this.dataBytes == null)
        {
            throw new CBusCommandException("null data to store");
        }
        int primaryAddress = lineA ? this.primaryAddress : this.secondaryAddress;
        // Without a step the index -1 is multiplied by zero, leaving the base address.
        int address = primaryAddress + (this.addressIndex * this.addressStep);
        int[] values = toUnsignedIntArray(this.dataBytes);

        DaliBlockCommand commandStore = new DaliBlockCommand();
        commandStore.attach(cmdContext.getSession(), gateway.getNetwork());
        commandStore.lock = this.gateway.getLock();
        // The same address is passed as both start arguments, and byteCount, not the array length,
        // gives the size.
        commandStore.setData(
                gateway.getUnitAddress(), address, address, values, byteCount);
        commandStore.send();

        if (!commandStore.isComplete())
        {
            status = CbusDaliStatus.FAIL_BUSY;
            response.setResponseWithSignature(522, null, gateway.signature.getName() + ": No response received");
        }
        else if (commandStore.isNegativeAck())
        {
            status = CbusDaliStatus.FAIL_INVALID_COMMAND;
            response.setResponseWithSignature(522, null, gateway.signature.getName() + ": Negative Acknowledge response received");
        }
        else
        {
            // Success echoes the padded hex address and the values written, then logs the gateway
            // signature.
            status = CbusDaliStatus.SUCCESS;
            response.setResponseWithSignature(120, gateway.signature, "Address=$" + ByteStringUtil.toHexPadded(address, 2));
            response.setResponseWithSignature(120, gateway.signature, "$" + formatIntArray(values));
            EventLogger.logSignature(gateway.signature);
        }
        return status;
    }

    @Override
    protected final byte[] buildPayload(CbusCALExtCommandType commandType)
    {
        // Stores go through DaliBlockCommand, so this command has no payload of its own and
        // building one throws.
        throw new NotImplementedException("payload should not be built");
    }
}
