/*
 * Writes one byte, the primary C-Bus group for a DALI object on line A or B, into that object's
 * record in gateway memory. parseArguments resolves the gateway, the line, the object id and the
 * group into fields. executeCommand derives the record address the same way as the matching read
 * command and sends a one-byte block write under the gateway's lock. It replies with the address
 * and the value written, or with a failure code.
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

public final class SetPrimaryAddressCommand extends DaliGatewayCommand
{
  private int objectId = -1;
  /**
   * The group to store, checked by parseArguments to lie in 0..255 so that it fits in one byte.
   */
  private int primaryAddress = -1;

  public SetPrimaryAddressCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Set assigned Cbus Group for object-id.");
    String[] s = new String[2];
    s[0] = "dali gateway primary_address <cdg> <line> <object-id> <primary-address>";
    s[1] = "Sets CBUS group address designated as primary controller object for the dali object.";
    setHelpText(s);
  }

  @Override
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) throws com.brinono.cgate.cbus.core.CBusCommandException {
    // 0x0300 is line A
    // 0x0f20 is line B
    int lineOffset = lineA ? 0x0300 : 0x0f20;
    // Records are 32 bytes apart: object 5 on line A is at 0x0300 + (5 << 5) = 0x03A0.
    int memoryAddress = lineOffset + (objectId << 5);

    var cmd = new DaliBlockCommand();
    cmd.attach(accessContext.getSession(), gateway.getNetwork());
    cmd.lock = gateway.getLock();
    // The value is wrapped in a one-element array with a count of 1, so only the first byte of the
    // record is written.
    cmd.setData(gateway.getUnitAddress(), memoryAddress, memoryAddress, new int[] { this.primaryAddress }, 1);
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
      cmdResp = SUCCESS;

      response.setResponseWithSignature(0x78, gateway.signature,
          "Address$=" + ByteStringUtil.toHexPadded(memoryAddress, 2));

      // Echoing the value written, as one hex byte, lets the caller confirm what was stored.
      response.setResponseWithSignature(0x78, gateway.signature,
          "Primary$=" + ByteStringUtil.toHexByte(primaryAddress));

      EventLogger.logSignature(gateway.signature);
    }

    return cmdResp;
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    assertMinArgumentCount(arguments, response, 3);
    gateway = resolveGateway(accessContext, nextArg(arguments), response);
    lineA = parseLineArg(nextArg(arguments), response);
    // This is the same 0..96 object range as the read command, so the address stays within the
    // line's block.
    objectId = argAsInteger(nextArg(arguments), response, "<object-id>", 0, 96);
    primaryAddress = argAsInteger(nextArg(arguments), response, "<primary-address>", 0, 255);

    noMoreArgs(arguments, response);
  }

  @Override
  protected final byte[] buildPayload(CbusCALExtCommandType cbusEvent) {
    throw new NotImplementedException("payload should not be built");
  }
}
