/*
 * Stages up to 16 byte values into the gateway's extended parameter map at consecutive addresses
 * without touching the device. The help text points to a separate write command for sending them.
 * parseArguments collects the start address and the values. executeCommand applies them one by one
 * with setTargetValue, then replies with a bare success code or with a failure that names the
 * value index.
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

import org.apache.commons.lang3.NotImplementedException;

import static com.brinono.cgate.cbus.core.CbusDaliStatus.*;

public final class SetExtendedParametersCommand extends DaliGatewayCommand
{
  private int startAddress = -1;
  private int valueCount = 0;
  /**
   * Replaced by a 16-slot array on each parse; the empty first array is never indexed because
   * valueCount starts at 0.
   */
  private int[] values = new int[0];

  public SetExtendedParametersCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Set extended parameter values in programmer virtual memory.");
    String[] s = new String[5];
    s[0] = "dali gateway set_extended_parameters <cdg> <address> <value-0> ... [value-15]";
    s[1] = "Set extended parameters from startaddress for supplied number of bytes.";
    s[2] = "NOTE: this will NOT write to the gateway immediately";
    s[3] = "      send 'write_extended_params' after all the sets, when ready";
    s[4] = "max 16 bytes at once for now";
    setHelpText(s);
  }

  @Override
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) {
    DaliGatewayExtParamMap ext = gateway.getExtParamMap();
    // i is declared outside the try so that the failure reply can name the value that was being
    // set.
    int i = 0;

    try {
      if (ext == null)
        throw new CBusCommandException("ext map not initialised");

      // Value i goes to startAddress + i. A set that throws stops the loop and leaves the earlier
      // sets in place, so a failure at i = 3 keeps values 0..2 staged.
      for (i = 0; i < valueCount; i++) {
        ext.setTargetValue(startAddress + i, values[i]);
      }

      response.setResponse(0xC8, null);
      return SUCCESS;
    }
    catch (IndexOutOfBoundsException | CBusCommandException e) {
      // When the map is missing, i is still 0, so the reply names <value-0>.
      response.setResponseWithSignature(522, null, gateway.signature.getName() + ": Failed set @ <value-" + i + "> :" + e.getMessage());
      return FAIL_INVALID_COMMAND;
    }
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    assertMinArgumentCount(arguments, response, 3);
    gateway = resolveGateway(accessContext, nextArg(arguments), response);
    valueCount = 0;
    values = new int[16];
    // Address 0 to 11375, the last one the map holds; a value past it fails when it is set.
    startAddress = argAsInteger(nextArg(arguments), response, "<address>", 0, 11375);

    while (arguments.hasMoreTokens() && valueCount < 16) {
      // Each value is limited to one byte, 0..255.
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
