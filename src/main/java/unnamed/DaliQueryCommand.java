/*
 * Reads a block of bytes from one address on a DALI gateway and reports them. parseArguments must
 * run before executeCommand: it resolves the gateway, picks line A or the secondary line, and can
 * read an object index. executeCommand combines those into one address, sends a DaliReadCommand,
 * and maps the outcome to a CbusDaliStatus and response lines. Subclasses shape the behaviour only
 * through the public fields, which both methods read.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.DaliEcgAddressEnum;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;
import java.util.function.Supplier;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Base for DALI gateway commands that query a block of bytes at an
 * address.
 *
 */
public abstract class DaliQueryCommand extends DaliGatewayCommand
{
    /**
     * Address used on line A; while secondaryAddress stays -1 no line argument is parsed, lineA is
     * forced true and this base is always used.
     */
    public int primaryAddress = -1;
    public int secondaryAddress = -1;
    public int byteCount = 1;
    /**
     * Nonzero turns on indexed addressing: the parsed index times this step is added to the base,
     * e.g. base $40, step 4, index 3 gives $40 + 12 = $4C.
     */
    public int addressStep = 0; // *** CONTROLS RANGE-BASED FEATURE ***
    private int addressIndex = -1;
    private int rangeMin = DaliEcgAddressEnum.SHORT.MIN;
    public int rangeMax = DaliEcgAddressEnum.SHORT.MAX;
    public String objectIdName = "<object-id>";

    /**
     * These suppliers read the fields when called, so values a subclass assigns after the field
     * initialisers still decide the argument layout at parse time.
     */
    private Supplier<Boolean> hasSecondaryAddress = () -> secondaryAddress != -1;
    private Supplier<Boolean> hasAddressStep = () -> addressStep != 0;

    @Override
    public final void parseArguments(AccessContext cmdContext, StringTokenizer args, Response response)
            throws Command.ArgException
    {
        // The gateway is always required; with a secondary address and a step both set, three
        // arguments are expected in the order gateway, line, index.
        int nMinArgs = 1 + (hasSecondaryAddress.get()?1:0) + (hasAddressStep.get()?1:0);
        assertMinArgumentCount(args, response, nMinArgs);

        gateway = resolveGateway(cmdContext, nextArg(args), response);
        lineA =   hasSecondaryAddress.get()
                ? parseLineArg(nextArg(args), response)
                : true;
        // Without a step the index stays -1, which leaves the address unchanged because it is
        // multiplied by a zero step.
        this.addressIndex =   hasAddressStep.get()
                ? argAsInteger(nextArg(args), response, objectIdName, rangeMin, rangeMax)
                : -1;
        noMoreArgs(args, response);
    }

    @Override
    public final CbusDaliStatus executeCommand(AccessContext cmdContext, Response response) throws com.brinono.cgate.cbus.core.CBusCommandException
    {
        CbusDaliStatus status = CbusDaliStatus.FAIL_CATASTROPHE;

        // This local shadows the field and holds the base address of the line chosen during
        // parsing.
        int primaryAddress = lineA ? this.primaryAddress : this.secondaryAddress;
        int address = primaryAddress + (addressIndex * addressStep);

        DaliReadCommand commandQuery = new DaliReadCommand();
        commandQuery.attach(cmdContext.getSession(), gateway.getNetwork());
        commandQuery.lock = gateway.getLock();
        commandQuery.addRequest(gateway.getUnitAddress(), address, byteCount);
        commandQuery.send();

        // Each branch overwrites the initial FAIL_CATASTROPHE; failures answer with code 522 and
        // the gateway name, success answers with two 120 lines.
        if (!commandQuery.isComplete())
        {
            status = CbusDaliStatus.FAIL_BUSY;
            response.setResponseWithSignature(522, null, gateway.signature.getName() + ": No response received");
        }
        else if (commandQuery.isNegativeAck())
        {
            status = CbusDaliStatus.FAIL_INVALID_COMMAND;
            response.setResponseWithSignature(522, null, gateway.signature.getName() + ": Negative Acknowledge response received");
        }
        else
        {
            // get params
            int[] data = commandQuery.getResult(address, byteCount); // returned params list
            if (data == null)
            {
                status = CbusDaliStatus.FAIL_CATASTROPHE;
                response.setResponseWithSignature(522, null, gateway.signature.getName() + ": getParams fail");
            }
            else
            {
                status = CbusDaliStatus.SUCCESS;
                EventLogger.logSignature(gateway.signature);
                // The address is printed as two-digit padded hex and is followed by a second line
                // with the bytes read.
                response.setResponseWithSignature(120, gateway.signature, "Address=$" + ByteStringUtil.toHexPadded(address, 2));
                response.setResponseWithSignature(120, gateway.signature, "$" + formatIntArray(data));
            }
        }
        return status;
    }

    @Override
    protected final byte[] buildPayload(CbusCALExtCommandType commandType)
    {
        // Reads go through DaliReadCommand, so this command has no payload of its own and building
        // one throws.
        throw new NotImplementedException("payload should not be built");
    }
}
