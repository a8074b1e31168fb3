/*
 * Reads the 16-byte object-id to short-address table for DALI line A or B from gateway memory and
 * prints it as hex. parseArguments resolves the gateway and the line. executeCommand picks the
 * table address for that line and reads 16 bytes under the gateway's lock. On success it sends the
 * address, a header line and the bytes laid out in two rows.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

import org.apache.commons.lang3.NotImplementedException;

import static com.brinono.cgate.cbus.core.CbusDaliStatus.*;

public final class ShortAddressMapCommand extends DaliGatewayCommand
{
  public ShortAddressMapCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Get object-id to short-address map");
    String[] s = new String[2];
    s[0] = "dali gateway short_map <cdg> <line>";
    s[1] = "Gets CBUS ObjectID to ShortAddress mapping.";
    setHelpText(s);
  }

  @Override
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) throws com.brinono.cgate.cbus.core.CBusCommandException {
    // 0x1b80 is line A
    // 0x1bc0 is line B
    int memoryAddress = lineA ? 0x1b80 : 0x1bc0;

    var cmd = new DaliReadCommand();
    cmd.attach(accessContext.getSession(), gateway.getNetwork());
    cmd.lock = gateway.getLock();
    // The length 16 here matches the getResult call below, which asks for the same range.
    cmd.addRequest(gateway.getUnitAddress(), memoryAddress, 16);
    cmd.send();

    CbusDaliStatus cmdResp = FAIL_CATASTROPHE;

    if (!cmd.isComplete()) {
      cmdResp = FAIL_BUSY;
      response.setResponseWithSignature(522, null, gateway.signature.getName() + ": No response received");
    }
    else if (cmd.isNegativeAck()) {
      cmdResp = FAIL_INVALID_COMMAND;
      response.setResponseWithSignature(522, null, gateway.signature.getName() + ": Negative Acknowledge response received");
    }
    else {
      // A null result is reported as a failure with the catastrophe status.
      int[] vals = cmd.getResult(memoryAddress, 16);

      if (vals == null) {
        cmdResp = FAIL_CATASTROPHE;
        response.setResponseWithSignature(522, null, gateway.signature.getName() + ": getParams fail");
      }
      else {
        cmdResp = SUCCESS;
        EventLogger.logSignature(gateway.signature);

        response.setResponseWithSignature(0x78, gateway.signature,
            "Address$=" + ByteStringUtil.toHexPadded(memoryAddress, 2));

        response.setResponseWithSignature(0x78, gateway.signature,
            "Recall=$");

        // Each byte is followed by a space, every fourth byte by a second space and every eighth
        // by a newline, so 16 bytes print as two rows of two groups of four.
        StringBuilder sb = new StringBuilder();

        for (int i = 0; i < vals.length; i++) {
          sb.append(ByteStringUtil.toHexByte(vals[i]));
          sb.append(" ");
          // With i counted from 0, i%4 == 3 holds at bytes 3, 7, 11 and 15, and i%8 == 7 holds at
          // bytes 7 and 15.
          if (i%4 == 3)
            sb.append(" ");
          if (i%8 == 7)
            sb.append("\n");
        }

        // The whole table goes out as one reply line with newlines inside it.
        response.setResponseWithSignature(0x78, gateway.signature, sb.toString());
      }
    }

    return cmdResp;
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    assertMinArgumentCount(arguments, response, 2);
    gateway = resolveGateway(accessContext, nextArg(arguments), response);
    lineA = parseLineArg(nextArg(arguments), response);

    noMoreArgs(arguments, response);
  }

  @Override
  protected final byte[] buildPayload(CbusCALExtCommandType cbusEvent) {
    throw new NotImplementedException("payload should not be built");
  }
}
