/*
 * Holds one temperature group's last received value and sends new values onto the network. Values
 * are kept as integers in quarter degrees. receiveBroadcast records an incoming value, then traces
 * and logs it. setTemperature converts a Celsius string to that unit and sends it as a
 * CBusTemperatureBroadcastCommand addressed by the application's unit address and this group's
 * index.
 */
package com.brinono.cgate.cbus.app.temperature;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import unnamed.CBusApplication;
import unnamed.CBusNetVar;
import unnamed.TraceLog;
import unnamed.ConfigPropertyCallback;
import unnamed.CommandResult;
import unnamed.ConfigProperty;

public class TemperatureGroup extends CBusNetVar
{
  /**
   * Last received value in quarter degrees; it is read by the Temperature property callback.
   */
  int temperatureValue = 0;

  ConfigProperty temperatureParam;

  public TemperatureGroup(int gi, CBusApplication parent)
  {
    super(gi, parent);

    temperatureParam = new ConfigProperty("Temperature", "The current temperature for this temperature group"
        , 2
        , 8
        , new ConfigPropertyCallback()
        {
          public String getValue(CommandResult request)
          {
            return formatTemperature(temperatureValue); 
          }
        }
      , "");
    attributes.add(temperatureParam);
    signature.setName(gi, parent, false);
  }

  /**
   * Updates both the base value and temperatureValue, so the Temperature property shows the new
   * reading. It then writes a trace record and a log line such as "broadcast 21.5 sourceUnit=12",
   * followed by the request description when there is one.
   */
  public final void receiveBroadcast(int setting, int sourceUnit, CommandResult request)
  {
    setValue(setting);
    temperatureValue = setting;
    String event = "broadcast";
    String info = formatTemperature(setting);

    TraceLog.record(true, application.getLabel(), event, signature, info, sourceUnit, request);
    String s = event + " " + info
        + " sourceUnit=" + Integer.toString(sourceUnit);
    if (request != null)
      s += request.describe();

    logInfo(s);
  }

  // settings are in quarter degrees
  private static String formatTemperature(int setting)
  {
    // 86 gives "21.5" and 255 gives "63.75"; dividing by 4.0 keeps the fraction.
    return Double.toString(setting / 4.0);
  }

  public final void setTemperature(String value, CommandResult request, boolean force) throws MethodException
  {
    // force skips the state check, so a send can be attempted in any state.
    if (!isState(3) && !force)
      throw new MethodException("Object not in OK state");
    
    double d;
    int temp;
    try
    {
      // 21.5 becomes 86.0 and casts to 86. The cast truncates toward zero, so 21.6 becomes 86 and
      // -0.1 becomes 0. 64 gives 256 and is rejected, as is any text Double cannot parse.
      d = Double.parseDouble(value) * 4.0;
      temp = (int)d;
      if (temp < 0 || temp > 255) throw new NumberFormatException("Temperature out of range");
    } 
    catch  (NumberFormatException e)
    {
      throw new MethodParameterException("Bad Temperature: " + e.getMessage());
    }

    // The command is attached to the request's context and the network before init and send, and
    // failures in send are rewrapped as MethodException.
    CBusTemperatureBroadcastCommand tcmd = new CBusTemperatureBroadcastCommand(request);
    tcmd.attach(contextFromMessage(request), application.getNetwork());
    tcmd.init(application.getUnitAddress(), index, temp);
    
    try
    {
      tcmd.send();
    }
    catch (CBusCommandException e)
    {
      throw new MethodException("command failed: " + e.getMessage());
    }
  }
}
