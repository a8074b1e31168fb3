/*
 * Reads the one byte that gateway memory holds as the primary C-Bus group for one DALI object on
 * line A or B, and reports it. parseArguments resolves the gateway, the line and the object id
 * into fields, and executeCommand relies on those fields. executeCommand works out the object's
 * record address and sends a one-byte read under the gateway's lock. It then turns the outcome
 * into a status and reply lines.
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

public final class GetPrimaryAddressCommand extends DaliGatewayCommand
{
  /**
   * Holds -1 until parseArguments stores a value checked to lie in 0..96.
   */
  private int objectId = -1;

  public GetPrimaryAddressCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Get assigned Cbus Group for object-id.");
    String[] s = new String[2];
    s[0] = "dali gateway primary_address <cdg> <line> <object-id>";
    s[1] = "Gets CBUS group address designated as primary controller object for the dali object.";
    setHelpText(s);
  }

  @Override
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) throws com.brinono.cgate.cbus.core.CBusCommandException {
    // 0x0300 is line A
    // 0x0f20 is line B
    int lineOffset = lineA ? 0x0300 : 0x0f20;
    // Each object owns a 32-byte record, so the id is shifted left by 5; object 3 on line B gives
    // 0x0f20 + 0x60 = 0x0f80.
    int memoryAddress = lineOffset + (objectId << 5);

    var cmd = new DaliReadCommand();
    cmd.attach(accessContext.getSession(), gateway.getNetwork());
    // Taking the gateway's lock keeps this read from overlapping other commands that use the same
    // lock.
    cmd.lock = gateway.getLock();
    cmd.addRequest(gateway.getUnitAddress(), memoryAddress, 1);
    cmd.send();

    // This default is overwritten on every branch below.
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
      // Only the first byte of the record is asked for and read back; a null result is reported as
      // a failure.
      int[] vals = cmd.getResult(memoryAddress, 1);

      if (vals == null) {
        cmdResp = FAIL_CATASTROPHE;
        response.setResponseWithSignature(522, null, gateway.signature.getName() + ": getParams fail");
      }
      else {
        cmdResp = SUCCESS;
        EventLogger.logSignature(gateway.signature);

        // On success two reply lines go out: first the address read, as padded hex, then the
        // stored group as one hex byte.
        response.setResponseWithSignature(0x78, gateway.signature,
            "Address$=" + ByteStringUtil.toHexPadded(memoryAddress, 2));

        response.setResponseWithSignature(0x78, gateway.signature,
            "$" + ByteStringUtil.toHexByte(vals[0]));
      }
    }

    return cmdResp;
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    assertMinArgumentCount(arguments, response, 3);
    gateway = resolveGateway(accessContext, nextArg(arguments), response);
    lineA = parseLineArg(nextArg(arguments), response);
    // A line holds 97 objects (0 to 96); line A's last record ends where line B's first begins.
    objectId = argAsInteger(nextArg(arguments), response, "<object-id>", 0, 96);

    noMoreArgs(arguments, response);
  }

  @Override
  protected final byte[] buildPayload(CbusCALExtCommandType cbusEvent) {
    throw new NotImplementedException("payload should not be built");
  }
}
