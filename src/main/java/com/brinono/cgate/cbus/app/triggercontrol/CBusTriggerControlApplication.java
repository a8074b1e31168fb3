/*
 * Manages up to 256 trigger groups for one network application and tracks learn mode.
 * processResponse decodes response strings into label records, which it hands to the label
 * parsers, and trigger actions, which go to CBusTriggerGroup.sendAction. Trigger groups missing
 * from the table are created as phantom groups. Learn commands arriving through
 * handleLearnCommand, handleLearn or decodeLearnCommand all funnel into startLearn and endLearn.
 * These two set the Learning and LearnGroup properties and log the event. endLearn can then wake
 * one thread waiting on this object. Groups, FreeGroup, Learning and LearnGroup are exposed as
 * properties that read the current fields.
 */
package com.brinono.cgate.cbus.app.triggercontrol;

import com.brinono.cgate.cbus.app.LabelSupportingApplication;
import com.brinono.cgate.cbus.app.LearnMode;
import com.brinono.cgate.cbus.app.TagDBDynamics;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.CanNotCreateException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.ManagedObject;
import unnamed.AddressResolver;
import unnamed.BooleanConfigProperty;
import unnamed.CBusNetVar;
import unnamed.ConfigPropertyCallback;
import unnamed.ByteStringUtil;
import unnamed.IntegerSetting;
import unnamed.AddressMatchSet;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.ConfigProperty;
import unnamed.CommandRegistry;

public class CBusTriggerControlApplication extends LabelSupportingApplication implements LearnMode

{
  /**
   * Bounds the groups table and every range check except createGroup, which tests against the
   * literal 255.
   */
  int maxGroups = 256;
  CBusTriggerGroup groups[] = new CBusTriggerGroup[maxGroups];
  ConfigProperty groupsParam = new ConfigProperty("Groups", "List of groups in this application"
      , 2
      , 8
      , new ConfigPropertyCallback()
      {
        public String getValue(CommandResult request)
        {
          return listGroupAddresses();
        }
      }
      , "");
  IntegerSetting freeGroupParam;
  BooleanConfigProperty learningParam;
  IntegerSetting learnGroupParam;

  // statistics and other counts
  private int unusedCount, learnCount;
  /**
   * Set to the current time in milliseconds each time a learn starts.
   */
  Long lastLearnTime = 0L;

  private static TagDBDynamics tagDb;
  private static void initTagDb(TagDBDynamics tagDb)
  {
  }

  private boolean learningFlag;
  private int pendingCount, retryCount;

  public CBusTriggerControlApplication(CBusBaseNetwork parent, int addr, String n, String lbl)
  {
    super(parent, addr, n, lbl);

    attributes.add(groupsParam);
    freeGroupParam = new IntegerSetting("FreeGroup", "The next free group address in this application"
        , 2
        , 8
        , new ConfigPropertyCallback()
        {
          // Returns the lowest empty slot, e.g. "2" when groups 0 and 1 exist; with all slots full
          // the last stored value is returned.
          public String getValue(CommandResult request)
          {
            // check each group for null, return the address.
            for (int i = 0; i < maxGroups; i++)
            {
              if (groups[i] == null)
              {
                freeGroupParam.value = i;
                break;
              }
            }
            return Integer.toString(freeGroupParam.value);
          }
        }
      , 0
      , 0
      , maxGroups);
    attributes.add(freeGroupParam);

    learningParam = new BooleanConfigProperty("Learning", "The state of learning in this application"
        , 2
        , 8
        , new ConfigPropertyCallback()
        {
          public String getValue(CommandResult request)
          {
            // Reports the flag set by startLearn and cleared by endLearn as "yes" or "no".
            return learningParam.value ? "yes" : "no";
          }
        }
      , false);
    attributes.add(learningParam);

    learnGroupParam = new IntegerSetting("LearnGroup", "The group currently involved in learning"
        , 2
        , 8
        , new ConfigPropertyCallback()
        {
          public String getValue(CommandResult request)
          {
            // Reads the target group of the most recent learn start or end.
            return Integer.toString(learnGroupParam.value);
          }
        }
      , 255
      , 0
      , maxGroups);
    attributes.add(learnGroupParam);
  }

  @Override
  public final boolean isEnabled() { setState(3); return true; }
  @Override
  public final void onStart() { setState(4); }
  @Override
  public final void onStop() { setState(2); }

  /**
   * groups[addr] is indexed before any range check, so addr must be in 0..255. learnCount rises
   * only when a group was actually created.
   */
  private CBusNetVar getOrCreateGroup(int addr)
  {

    if (groups[addr] == null) // auto create
    {
      if (network.verboseLogging)
        SysEvent.log(3, 830, signature, "new trigger group: address=" + Integer.toString(addr) + " not defined for this application.");
      createGroup(addr);
      if (groups[addr] != null)
        learnCount++;
    }
    if (groups[addr] != null)
      return groups[addr];
    return null;
  }

  @Override
  public final CBusNetVar findGroup(int addr)
  {
    if (addr >= 0 && addr < maxGroups)
      return groups[addr];
    else
      return null;
  }

  public final CBusTriggerGroup getTriggerGroup(int addr)
  {
    if (addr >= 0 && addr < maxGroups)
      return groups[addr];
    else
      return null;
  }

  @Override
  public final int getMinGroups() { return 0; }
  @Override
  public final int getChannelCount() { return maxGroups; }

  /**
   * Returns false for addresses outside 0..255 or an occupied slot; only an empty, in-range slot
   * gets a new group.
   */
  public final synchronized boolean createGroup(int addr)
  {
    if (addr < 0 || addr > 255)
      return false;
    if (groups[addr] != null)
      return false;
    groups[addr] = new CBusTriggerGroup(addr, this);
    return true;
  }

  @Override
  public final void validateAddress(String addr, AddressMatchSet olr, boolean create, String extra) throws AddressSyntaxException, CanNotCreateException
  {
    // The wildcard only lists existing groups; asking to create with "*" throws
    // CanNotCreateException rather than filling the table.
    if (addr.equals("*"))
    {
      if (create)
        throw new CanNotCreateException();
      for (int i = 0; i < maxGroups; i++)
      {
        if (groups[i] != null)
          olr.add(groups[i]);
        }
      return;
    }

    int groupAddress;
    try
    {
      // Text that is not a number in 0..255 is reported as AddressSyntaxException.
      groupAddress = AddressResolver.parseInRange(addr, 0, maxGroups-1);
    } catch (NumberFormatException e) {
      throw new AddressSyntaxException("Invalid trigger group address");
    }

    if (groups[groupAddress] != null)
    {
      olr.add(groups[groupAddress]);
      return;
    }

    // Both branches build and add a new group whatever extra holds; without create, nothing is
    // added for an unknown address.
    if (create)
    {
      if (extra != null)
      {

        groups[groupAddress] = new CBusTriggerGroup(groupAddress, this);
        olr.add(groups[groupAddress]);
      }
      else
      {

        groups[groupAddress] = new CBusTriggerGroup(groupAddress, this);
        olr.add(groups[groupAddress]);
      }
    }
  }

  @Override
  public final boolean handleLearnCommand(int cmd, int targetAddress, int originator, CommandResult requestor)
  {
    switch(cmd)
    {
    case 1:
      startLearn(targetAddress, "relay", originator, true, requestor);
      break;
    case 2:
      startLearn(targetAddress, "dimmer", originator, true, requestor);
      break;
    case 129:
      endLearn(cmd, targetAddress, "relay", originator, true, requestor);
      break;
    case 130:
      endLearn(cmd, targetAddress, "dimmer", originator, true, requestor);
      break;
    case 131:
      endLearn(cmd, targetAddress, "area", originator, true, requestor);
      break;
    case 128:
      endLearn(cmd, targetAddress, "cancel", originator, true, requestor);
      break;
    default:
      return false;
    }
    return true;
  }

  /**
   * Same mapping as handleLearnCommand but logged without the "master " prefix.
   */
  private boolean handleLearn(int cmd, int targetAddress, int originator, CommandResult requestor)
  {
    switch (cmd)
    {
    case 1:
      startLearn(targetAddress, "relay", originator, false, requestor);
      break;
    case 2:
      startLearn(targetAddress, "dimmer", originator, false, requestor);
      break;
    case 129:
      endLearn(cmd, targetAddress, "relay", originator, false, requestor);
      break;
    case 130:
      endLearn(cmd, targetAddress, "dimmer", originator, false, requestor);
      break;
    case 131:
      endLearn(cmd, targetAddress, "area", originator, false, requestor);
      break;
    case 128:
      endLearn(cmd, targetAddress, "cancel", originator, false, requestor);
      break;
    default:
      return false;
    }
    return true;
  }

  private void decodeLearnCommand(int command1, String response, int sourceUnit, CommandResult request)
  {
    // The target group is read from characters 6..8, so responses shorter than eight characters
    // are only logged; an unrecognised command1 returns silently.
    if (response.length() >= 8)
    {
      int setting = ByteStringUtil.firstByte(response.substring(6, 8));
      switch (command1)
      {
      case 1:
        startLearn(setting, "relay", sourceUnit, false, request);
        break;
      case 2:
        startLearn(setting, "dimmer", sourceUnit, false, request);
        break;
      case 129:
        endLearn(command1, setting, "relay", sourceUnit, false, request);
        break;
      case 130:
        endLearn(command1, setting, "dimmer", sourceUnit, false, request);
        break;
      case 131:
        endLearn(command1, setting, "area", sourceUnit, false, request);
        break;
      case 128:
        endLearn(command1, setting, "cancel", sourceUnit, false, request);
        break;
      default:
        return;
      }
    }
    else
      SysEvent.log(5, 786, signature, "Unknown learn command: " + response);
  }

  private void startLearn(int targetAddress, String type, int originator, boolean external, CommandResult request)
  {
    // The learn fields are updated before the network null check, so the properties change even
    // when only the error is logged.
    lastLearnTime = System.currentTimeMillis();
    learningParam.value = true;
    learnGroupParam.value = targetAddress;
    if (network != null)
    {
      network.restartSyncTimer();
      ManagedObject src = network.getUnit(originator);

      // Builds e.g. "master learn started type=relay group=5" followed by the source unit's
      // description when that unit is known to the network.
      String info = external ? "master " : "";
      info += "learn started type=" + type + " group=" + Integer.toString(targetAddress);
      if (src != null)
        info += " sourceunit=" + ((CBusUnit) src).signature.getDescription();
      if (request != null)
        info += request.describe();

      SysEvent.log(5, 786, signature, info);
    } else
    {
      SysEvent.log(SysEvent.errorLevel, SysEvent.errorCode, null, "Cbus object is missing.");
    }
  }


  private void endLearn(int cmd, int targetAddress, String type, int originator, boolean external, CommandResult request)
  {
    // Clears learning but leaves LearnGroup at the ended group rather than resetting it.
    learningParam.value = false;
    learnGroupParam.value = targetAddress;
    ManagedObject src = network != null ? network.getUnit(originator) : null;

    String info = external ? "master " : "";
    info += "learn ended type=" + type + " group=" + Integer.toString(targetAddress);
    if (src != null)
      info += " sourceunit=" + ((CBusUnit) src).signature.getDescription();
    if (request != null)
      info += request.describe();

    SysEvent.log(5, 787, signature, info);

    // A cancel (128) is logged but never wakes waiters.
    if (cmd == 128)
    {
      return;
    }

    // The "learn-update" setting defaults to "yes"; any other value skips notification. With no
    // network the setting is not consulted and notification happens.
    if (network != null && !lookupSetting("learn-update", "yes").equalsIgnoreCase("yes"))
    {
      return;
    }

    notifyLearners();
  }

  /**
   * notify() needs this object's monitor, which the synchronized modifier provides. It wakes at
   * most one thread waiting on the application.
   */
  private synchronized void notifyLearners()
  {
    notify();
  }

  @Override
  public final void logState()
  {
    SysEvent.log(3, 701, signature, "state=" + getStateName());
    for (int i = 0; i < maxGroups; i++)
      if (groups[i] != null)
        groups[i].logState();
  }

  public final String listGroupAddresses()
  {
    // Joins occupied addresses with commas, e.g. groups 3 and 10 give "3,10"; an empty table gives
    // "".
    String gaddr = "";
    for (int i = 0; i < maxGroups; i++)
    {
      if (groups[i] != null)
        gaddr += Integer.toString(i) + ",";
    }
    if (gaddr.length() > 1)
      return gaddr.substring(0, gaddr.length() - 1); // don't return the last comma
    else
      return gaddr;
  }

  private final void incrementLearnCount()
  {
    learnCount++;
  }

  @Override
  protected final boolean processResponse(String response, int sourceUnit, CommandResult[] cmds)
  {
    int pos = 0;
    int l = response.length();
    CommandResultList cursor = new CommandResultList(cmds);
    // Records are variable length: four characters for the fixed-value controls, six when a value
    // follows, and whatever the label parsers consume. A tail under four characters is ignored.
    while (pos <= l - 4)
    {
      int ctl,setting, groupAddress;

      try
      {
        ctl = ByteStringUtil.firstByte(response.substring(pos, pos+2));
        groupAddress = ByteStringUtil.firstByte(response.substring(pos+2, pos+4));
      }
      catch (NumberFormatException e)
      {
        SysEvent.log(4, 824, signature, "bad SAL response: " + response);
        return false;
      }

      // The label tests must come first: 162 has (162 & 0xe0) == 160 and would otherwise also pass
      // the (ctl & 0x17) == 2 test below. The parser returns the next position, or a negative
      // value to abort.
      if ((ctl & 0xe0) == 160)
      {
        if ((pos = parseSalLabel(response, ctl, pos, sourceUnit, cursor.next())) < 0)
          return false;
        else
          continue;
      }

      // 194 masks to 192 and goes to the Unicode label parser.
      if ((ctl & 0xe0) == 192)
      {
        if ((pos = parseSalUnicodeLabel(response, ctl, pos, sourceUnit, cursor.next())) < 0)
          return false;
        else
          continue;
      }

      // Controls 1, 121 and 9 carry no value byte and map to settings 0, 255 and -1, so only four
      // characters are consumed.
      if (ctl == 1)
      {
        setting = 0;
        pos += 4;
      }
      else if (ctl == 121)
      {
        setting = 255;
        pos += 4;
      }
      else if (ctl == 9)
      {
        setting = -1;
        pos += 4;
      }
      else if ((ctl & 0x17) == 2)
      {
        try
        {
          setting = ByteStringUtil.firstByte(response.substring(pos+4, pos+6));
          pos += 6;
        }
        catch (StringIndexOutOfBoundsException e)
        {
          SysEvent.log(4, 824, signature, "unknown response: " + response);
          return false;
        }
        catch (NumberFormatException e)
        {
          SysEvent.log(4, 824, signature, "unknown response: " + response);
          return false;
        }
      }
      else
      {
      		SysEvent.log(4, 824, signature, "unknown SAL command: " + response);
        return false;
      }

      // An unknown address gets a group created and logged as a phantom, so the action is still
      // delivered.
      CBusTriggerGroup group = getTriggerGroup(groupAddress);
      if (group == null)
      {
        groups[groupAddress] = new CBusTriggerGroup(groupAddress, this);
        group = getTriggerGroup(groupAddress);
        if (group != null)
          logInfo("automatic phantom group created at address " + Integer.toString(groupAddress));
      }

      if (group != null)
        group.sendAction(ctl, setting, sourceUnit, cursor.next());
    }
    return true;
  }

  /**
   * Registers the TRIGGER EVENT, MAX, MIN and INDICATORKILL console commands.
   */
  public static void registerCommands()
  {
    CommandRegistry.register("trigger event", new TriggerEventCommand());
    CommandRegistry.register("trigger max", new TriggerMaxCommand());
    CommandRegistry.register("trigger min", new TriggerMinCommand());
    CommandRegistry.register("trigger indicatorkill", new TriggerIndicatorKillCommand());
  }
}
