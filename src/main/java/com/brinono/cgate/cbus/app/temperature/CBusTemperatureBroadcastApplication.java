/*
 * Keeps a fixed table of up to 256 temperature groups for one network application and turns
 * incoming response strings into broadcasts on those groups. processResponse walks the string in
 * six-character records. It creates any group it has not seen and hands each value, with the next
 * command result from the cursor, to TemperatureGroup.receiveBroadcast. validateAddress resolves
 * "*" or a single number against the same table, optionally creating groups. The Groups and
 * FreeGroup properties are recomputed from the table each time they are read, so they always
 * reflect its current contents.
 */
package com.brinono.cgate.cbus.app.temperature;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.app.TagDBDynamics;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AddressResolver;
import unnamed.CBusNetVar;
import unnamed.ConfigPropertyCallback;
import unnamed.ByteStringUtil;
import unnamed.IntegerSetting;
import unnamed.AddressMatchSet;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.ConfigProperty;
import unnamed.CommandRegistry;

public class CBusTemperatureBroadcastApplication extends CBusBaseApplication

{
  /**
   * Sizes the groups array and bounds every address check below; getChannelCount reports the same
   * number.
   */
  int maxGroups = 256;
  TemperatureGroup groups[] = new TemperatureGroup[maxGroups];
  /**
   * The value is not stored: the callback rebuilds the comma list from the groups table on every
   * read.
   */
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
  /**
   * Built in the constructor rather than inline because its own callback writes back into
   * freeGroupParam.value.
   */
  IntegerSetting freeGroupParam;

  // statistics and other counts
  private int unusedCount, createdCount;

  private static TagDBDynamics tagDb;
  private static void initTagDb(TagDBDynamics tagDb)
  {
  }

  public CBusTemperatureBroadcastApplication(CBusBaseNetwork parent, int addr, String n, String lbl)
  {
    super(parent, addr, n, lbl);

    attributes.add(groupsParam);
    freeGroupParam = new IntegerSetting("FreeGroup", "The next free group address in this application"
        , 2
        , 8
        , new ConfigPropertyCallback()
        {
          // Returns the lowest empty slot, e.g. with groups 0 and 1 present it stores and returns
          // "2"; if every slot is filled the loop finds nothing and the previously stored value is
          // returned unchanged.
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
  }

  @Override
  public final boolean isEnabled() { setState(3); return true; }
  @Override
  public final void onStart() { setState(4); }
  @Override
  public final void onStop() { setState(2); }

  /**
   * groups[addr] is read before any range check, so addr must already lie in 0..maxGroups-1.
   * createdCount only rises when the slot really became filled.
   */
  private CBusNetVar getOrCreateGroup(int addr)
  {

    if (groups[addr] == null) // auto create
    {
      if (network.verboseLogging)
        SysEvent.log(3, 830, signature, "new enable net variable: address=" + Integer.toString(addr) + " not defined for this application.");
      createGroup(addr);
      if (groups[addr] != null)
        createdCount++;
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

  private TemperatureGroup getTemperatureGroup(int addr)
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
   * Returns false for an address outside the table or a slot already taken, leaving the existing
   * group untouched; true only when a new group was stored.
   */
  private synchronized boolean createGroup(int addr)
  {
    if (addr < 0 || addr >= maxGroups)
      return false;
    if (groups[addr] != null)
      return false;
      groups[addr] = new TemperatureGroup(addr, this);
    return true;
  }

  @Override
  public final void validateAddress(String addr, AddressMatchSet olr, boolean create, String extra) throws AddressSyntaxException
  {
    // The wildcard adds every existing group; with create set it first fills every empty slot, so
    // all 256 groups end up in the match set.
    if (addr.equals("*"))
    {
      if (create)
      {
        for (int i = 0; i < maxGroups; i++)
        {
          createGroup(i);
          if (groups[i] != null)
            olr.add(groups[i]);
        }
        return;
      }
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
      // Any text that is not a number in 0..255 surfaces as AddressSyntaxException rather than
      // NumberFormatException.
      groupAddress = AddressResolver.parseInRange(addr, 0, maxGroups-1);
    } catch (NumberFormatException e) {
      throw new AddressSyntaxException("Invalid temperature group address");
    }

    if (groups[groupAddress] != null)
    {
      olr.add(groups[groupAddress]);
      return;
    }

    // Both branches construct and add a new group whether or not extra is given; without create,
    // an unknown address adds nothing to olr.
    if (create)
    {
      if (extra != null)
      {

        groups[groupAddress] = new TemperatureGroup(groupAddress, this);
        olr.add(groups[groupAddress]);
      }
      else
      {

        groups[groupAddress] = new TemperatureGroup(groupAddress, this);
        olr.add(groups[groupAddress]);
      }
    }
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
    String legacy = "";
    // Builds e.g. "3,10," for groups 3 and 10, then drops the trailing comma to give "3,10"; with
    // no groups the result is "".
    for (int i = 0; i < maxGroups; i++)
    {
      if (groups[i] != null)
        legacy += Integer.toString(i) + ",";
    }
    if (legacy.length() > 1)
      return legacy.substring(0, legacy.length() - 1); // don't return the last comma
    else
      return legacy;
  }

  private final void incrementCount()
  {
    createdCount++;
  }

  @Override
  protected final boolean processResponse(String response, int sourceUnit, CommandResult[] cmds)
  {
    int pos = 0;
    int l = response.length();
    CommandResultList cursor = new CommandResultList(cmds);
    // Each record is six characters (control, group, value), so a 12-character response is read at
    // pos 0 and 6 and the loop ends at 12. A tail shorter than four characters is ignored.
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

      // Only control values whose low three bits equal 2 are accepted, e.g. 2 or 10; anything else
      // aborts the whole response with false.
      if ((ctl & 7) != 2)
      {
      		SysEvent.log(4, 824, signature, "unknown SAL command: " + response);
        return false;
      }

      // this is a temperature broadcast.

      try
      {
        // A record with only four characters left throws StringIndexOutOfBoundsException here,
        // which is logged and ends parsing.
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

      // An unknown group address gets a group created on the spot so the broadcast is never
      // dropped.
      TemperatureGroup group = getTemperatureGroup(groupAddress);
      if (group == null)
      {
        groups[groupAddress] = new TemperatureGroup(groupAddress, this);
        group = getTemperatureGroup(groupAddress);
      }

      if (group != null)
        group.receiveBroadcast(setting, sourceUnit, cursor.next());
    }
    return true;
  }

  /**
   * Registers the TEMPERATURE BROADCAST console command.
   */
  public static void registerCommands()
  {
    CommandRegistry.register("temperature broadcast", new TemperatureBroadcastCommand());
  }
}
