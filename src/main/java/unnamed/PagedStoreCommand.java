/*
 * Writes up to 16 bytes, given on the command line, to consecutive gateway memory addresses from a
 * chosen start. It uses a block command, which the help text says can cross page boundaries.
 * parseArguments fills the start address, the value buffer and the count. executeCommand then
 * sends them under the gateway's lock and replies with either a failure or the start address.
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

public final class PagedStoreCommand extends DaliGatewayCommand
{
  private int startAddress = -1;
  private int valueCount = 0;
  /**
   * Fixed 16-slot buffer; only the first valueCount entries come from the arguments, and the rest
   * stay zero.
   */
  private int[] values = new int[16];

  public PagedStoreCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Paged store GATEWAY memory.");
    String[] s = new String[4];
    s[0] = "dali gateway paged_store <cdg> <address> <value-0> ... [value-15]";
    s[1] = "Paged store from startaddress for supplied number of bytes.";
    s[2] = "(works across page boundaries)";
    s[3] = "max 16 bytes at once for now";
    setHelpText(s);
  }

  @Override
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) throws com.brinono.cgate.cbus.core.CBusCommandException {
    var cmd = new DaliBlockCommand();
    cmd.attach(accessContext.getSession(), gateway.getNetwork());
    cmd.lock = gateway.getLock();
    // The start address fills both address slots, and the count travels with the 16-slot buffer so
    // that its zero-filled tail can be told apart.
    cmd.setData(gateway.getUnitAddress(), startAddress, startAddress, values, valueCount);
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

      // On success only the start address is echoed, not the bytes written.
      response.setResponseWithSignature(0x78, gateway.signature,
          "Address$=" + ByteStringUtil.toHexPadded(startAddress, 2));

      EventLogger.logSignature(gateway.signature);
    }

    return cmdResp;
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    // Three arguments at least means the gateway, the address and one or more values.
    assertMinArgumentCount(arguments, response, 3);
    gateway = resolveGateway(accessContext, nextArg(arguments), response);
    // Count and buffer are reset on every parse, so a run with fewer values never carries bytes
    // left from an earlier one.
    valueCount = 0;
    values = new int[16];
    startAddress = argAsInteger(nextArg(arguments), response, "<address>", 0, 11376);

    // The loop stops after 16 values and leaves any extra token for noMoreArgs below; each value
    // must lie in 0..255.
    while (arguments.hasMoreTokens() && valueCount < 16) {
      // The label is built before the counter moves, so the first value is reported as <value-0>.
      values[valueCount] = argAsInteger(nextArg(arguments), response, "<value-" + valueCount + ">", 0, 0xFF);
      valueCount++;
    }

    noMoreArgs(arguments, response);
  }

  @Override
  protected final byte[] buildPayload(CbusCALExtCommandType cbusEvent) {
    throw new NotImplementedException("payload should not be built");
  }
}
