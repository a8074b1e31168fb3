/*
 * Stages up to 16 byte values into the extended parameter map of the gateway held by a named
 * session. The device is left unchanged until the deploy step named in the help text.
 * parseArguments resolves the session and collects the start address and the values.
 * executeCommand checks that the session has a gateway and a map, then applies the values with
 * setTargetValue. It replies with a success code or with a failure that names the value index.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.apache.commons.lang3.NotImplementedException;

import static com.brinono.cgate.cbus.core.CbusDaliStatus.*;

public final class SetSessionExtParamsCommand extends SessionCommand
{
  private int startAddress = -1;
  private int valueCount = 0;
  /**
   * Stays empty until parseArguments swaps in a 16-slot array.
   */
  private int[] values = new int[0];

  public SetSessionExtParamsCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Set extended parameter values in programmer virtual memory.");
    String[] s = new String[7];
    s[0] = "dali session set_ext_params <session-name> <address> <value-0> ... [value-15]";
    s[1] = "Set extended parameters from startaddress for supplied number of bytes.";
    s[2] = "NOTE: this will NOT write to the gateway immediately";
    s[3] = "      send 'deploy' after all the sets, when ready";
    s[4] = "max 16 bytes at once for now";
    s[5] = "";
    s[6] = "<session-name> any name that is currently active. no spaces allowed";
    setHelpText(s);
  }

  /**
   * SneakyThrows lets the missing-gateway error leave as a checked exception; it is raised before
   * the try, so it never becomes a 522 reply.
   */
  @Override
  @SneakyThrows
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) {
    if (session.getCdg() == null)
      throw new CBusCommandException("cdg not initialised");

    DaliGatewayExtParamMap ext = session.getCdg().getExtParams();
    int i = 0;

    try {
      // A missing map, unlike a missing gateway, is caught below and reported as a failed set at
      // <value-0>.
      if (ext == null)
        throw new CBusCommandException("ext map not initialised");

      // Addresses run upward from startAddress: a start of 100 with three values sets 100, 101 and
      // 102, and a throw part way keeps the sets made before it.
      for (i = 0; i < valueCount; i++) {
        ext.setTargetValue(startAddress + i, values[i]);
      }

      response.setResponse(0xC8, null);
      return SUCCESS;
    }
    catch (IndexOutOfBoundsException | CBusCommandException e) {
      // This failure reply names the gateway the session was created on.
      response.setResponseWithSignature(522, null, gateway.signature.getName() + ": Failed set @ <value-" + i + "> :" + e.getMessage());
      return FAIL_INVALID_COMMAND;
    }
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    assertMinArgumentCount(arguments, response, 3);
    // A session is resolved here instead of a gateway, and executeCommand reaches the gateway
    // through session.getCdg().
    resolveSession(nextArg(arguments), response);
    valueCount = 0;
    values = new int[16];
    startAddress = argAsInteger(nextArg(arguments), response, "<address>", 0, 11375);

    // At most 16 values are read, each in 0..255, and further tokens are left for noMoreArgs.
    while (arguments.hasMoreTokens() && valueCount < 16) {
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
