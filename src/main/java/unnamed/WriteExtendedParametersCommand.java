/*
 * Sends the entries that writeDirtyChunks treats as dirty from the gateway's extended parameter
 * map to the device, reporting through a listener built on the response. It then logs the gateway
 * signature and replies completed. This is the map that set_extended_parameters stages values into
 * through getExtParamMap. A missing map raises a CBusCommandException.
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

public final class WriteExtendedParametersCommand extends DaliGatewayCommand
{
  public WriteExtendedParametersCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Write dirty parameters from programmer virtual memory to gateway.");
    String[] s = new String[3];
    s[0] = "dali gateway write_extended_parameters <cdg>";
    s[1] = "Write dirty extended parameter map for gateway.";
    s[2] = "NOTE: writes may be slower if read_extended_parameters is not run prior.";
    setHelpText(s);
  }

  /**
   * SneakyThrows lets checked exceptions, such as the one for a missing map, leave without a
   * throws clause.
   */
  @Override
  @SneakyThrows
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) {
    DaliGatewayExtParamMap ext = gateway.getExtParamMap();

    if (ext == null)
      throw new CBusCommandException("ext map not initialised");

    ext.writeDirtyChunks(new ClockFixListener(response), gateway);

    EventLogger.logSignature(gateway.signature);
    // This reply is sent only after writeDirtyChunks returns; a throw from it skips both the log
    // and the reply.
    response.setResponseWithSignature(0xC8, gateway.signature, "completed");
    return SUCCESS;
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    // The gateway is the only argument.
    assertMinArgumentCount(arguments, response, 1);
    gateway = resolveGateway(accessContext, nextArg(arguments), response);
    noMoreArgs(arguments, response);
  }

  @Override
  protected final byte[] buildPayload(CbusCALExtCommandType cbusEvent) {
    throw new NotImplementedException("payload should not be built");
  }
}
