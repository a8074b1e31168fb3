/*
 * Fills the gateway's extended parameter map from the device by calling syncAll with a listener
 * built on the response. It then logs the gateway signature and replies completed. The gateway is
 * its only argument. It fails with a CBusCommandException when the gateway has no map or when the
 * sync raises a ParameterException.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CbusCALExtCommandType;
import com.brinono.cgate.cbus.core.CbusDaliStatus;
import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;
import com.brinono.cgate.cmd.Command.ArgException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.expose.ParameterException;

import java.util.StringTokenizer;

import lombok.SneakyThrows;

import org.apache.commons.lang3.NotImplementedException;

import static com.brinono.cgate.cbus.core.CbusDaliStatus.*;

public final class ReadExtendedParametersCommand extends DaliGatewayCommand
{
  public ReadExtendedParametersCommand() {
    super();
    accessControl = new AccessLevel(5);
    setDescription("Read all extended parameters for gateway.");
    String[] s = new String[2];
    s[0] = "dali gateway read_extended_parameters <cdg>";
    s[1] = "Read complete extended parameter map for gateway.";
    setHelpText(s);
  }

  /**
   * SneakyThrows lets the checked CBusCommandException escape although the method declares no
   * throws clause.
   */
  @Override
  @SneakyThrows
  public final CbusDaliStatus executeCommand(AccessContext accessContext, final Response response) {
    DaliGatewayExtParamMap ext = gateway.getExtParamMap();

    if (ext == null)
      throw new CBusCommandException("ext map not initialised");

    try {
      ext.syncAll(new ClockFixListener(response), gateway);
    }
    catch (ParameterException e) {
      // Only the message of the parameter error is kept in the rethrown exception.
      throw new CBusCommandException(e.getMessage());
    }

    EventLogger.logSignature(gateway.signature);
    // This reply is reached only when the whole sync returns without throwing.
    response.setResponseWithSignature(0xC8, gateway.signature, "completed");
    return SUCCESS;
  }

  @Override
  public final void parseArguments(final AccessContext accessContext, StringTokenizer arguments, Response response) throws ArgException {
    assertMinArgumentCount(arguments, response, 1);
    gateway = resolveGateway(accessContext, nextArg(arguments), response);
    noMoreArgs(arguments, response);
  }

  @Override
  protected final byte[] buildPayload(CbusCALExtCommandType cbusEvent) {
    throw new NotImplementedException("payload should not be built");
  }
}
