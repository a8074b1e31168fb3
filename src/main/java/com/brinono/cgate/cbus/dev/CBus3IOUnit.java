/*
 * Keeps a group address read from the network for each of the unit's group slots. When the unit's
 * first application resolves to a lighting application, each slot is also linked to that
 * application's group object. Address changes go through setGroupAddress, which moves the unit
 * between the old and new group objects and counts the change. Device events for the first
 * application go to linked groups and other events to matching slots; removal clears every slot.
 * Area and Groups are published as attributes whose handlers refresh them from this unit.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.ConfigProperty;
import unnamed.CommandResult;
import unnamed.IntegerSetting;
import unnamed.CBusApplication;
import unnamed.AccessSession;
import unnamed.CBusGroup;

public class CBus3IOUnit
  extends CBus3Unit
{
  /**
   * Parallel to the inherited groups address array: entry i is the group object linked for slot i,
   * or null when there is none.
   */
  CBusGroup[] groupLinks = new CBusGroup[16];
  
  public CBus3IOUnit(CBusNetwork network, int address, String typeName, String versionName, int hardwareRevision, int channels, int groups)
  {
    super(network, address, typeName, versionName, hardwareRevision, channels, groups);
    // area is set by its field initializer, which runs after the super constructor returns and
    // before this line, so it is not null here.
    attributes.add(this.area);
    this.groups = new ConfigProperty("Groups", "List of groups used by this unit", 2, 8, new CBus3IOUnit$2(this), "");
    
    attributes.add(this.groups);
  }
  
  public CBus3IOUnit(int address, CBusNetwork network)
  {
    super(address, network);
    attributes.add(this.area);
    this.groups = new ConfigProperty("Groups", "List of groups used by this unit", 2, 8, new CBus3IOUnit$2(this), "");
    
    attributes.add(this.groups);
  }
  
  final boolean updateGroupAddresses(AccessSession session)
  {
    // Reads groupCount values starting at 80; a null result or a length other than groupCount is
    // logged and leaves every slot unchanged.
    int[] addressList = readBytes(session, 80, this.groupCount);
    if (addressList == null)
    {
      SysEvent.log(8, 783, this.network.signature, "Group Address count does not match for unit:" + Integer.toString(this.unitAddress));
      return false;
    }
    if (addressList.length != this.groupCount)
    {
      SysEvent.log(8, 783, this.network.signature, "Group Address count does not match for unit:" + Integer.toString(this.unitAddress));
      return false;
    }
    // Slots are set in index order, and each call may move the unit from one group object to
    // another.
    for (int i = 0; i < this.groupCount; i++) {
      setGroupAddress(i, addressList[i]);
    }
    return true;
  }
  
  protected static int[] normalizeAddresses(int[] addresses)
  {
    return addresses;
  }
  
  private void setGroupAddress(int index, int groupAddress)
  {
    // Acts when the address changed or forced is set. configChanged is only ever raised here, so a
    // forced rewrite of the same address leaves it as it was but still re-links the slot. E.g.
    // slot 2 moving from 10 to 12 detaches from group 10, stores 12, then attaches to group 12
    // when the application is lighting.
    if ((super.groups[index] != groupAddress) || (this.forced))
    {
      this.configChanged |= super.groups[index] != groupAddress;
      if (this.groupLinks[index] != null) {
        this.groupLinks[index].onUnitRemoved(this);
      }
      incrementChangeCount();
      super.groups[index] = groupAddress;
      
      // The link is made only when the unit's first address maps to a lighting application;
      // otherwise the slot is left without a link.
      CBusApplication application = this.network.getApplication(this.applications[0], true);
      if ((application instanceof CBusLightingApplication))
      {
        CBusLightingApplication lightingApplication = (CBusLightingApplication)application;
        this.groupLinks[index] = lightingApplication.getGroup(groupAddress);
      }
      else
      {
        this.groupLinks[index] = null;
      }
      if (this.groupLinks[index] != null) {
        this.groupLinks[index].onUnitAdded(this);
      }
    }
  }
  
  @Override
  protected final boolean pingUnit(AccessSession session)
  {
    // super.pingUnit always runs, but a suppressed unit then reports false whatever the ping
    // returned.
    boolean ready = super.pingUnit(session);
    if (this.suppressed) {
      return !this.suppressed;
    }
    return ready;
  }
  
  @Override
  public final boolean readFromNetwork(AccessSession session)
  {
    boolean result = true;
    // &= always evaluates its right side, so both reads run even after the first fails, and the
    // result is true only when both succeed.
    result &= updateGroupAddresses(session);
    
    result &= readApplications(session);
    return result;
  }
  
  @Override
  public boolean validateAll(AccessSession session, int option)
  {
    boolean result = true;
    // Applications are read before group addresses, so setGroupAddress looks up links using the
    // freshly read first application.
    result &= readApplications(session);
    result &= checkNetworkLevel(session, option);
    result &= updateGroupAddresses(session);
    result &= checkDelayed(session, option);
    result &= checkVersion(session, option);
    return result;
  }
  
  @Override
  public boolean verifyExtra(AccessSession session)
  {
    return true;
  }
  
  @Override
  public final void onDeviceEvent(int address, int level, int rate, CommandResult command)
  {
    // An event on the first application's address goes to every linked group whose own index
    // differs from that address, with this unit's address as the source; any other address updates
    // every slot holding it, so two slots sharing an address both change.
    if (address == this.applications[0])
    {
      for (int i = 0; i < this.groupCount; i++) {
        if ((this.groupLinks[i] != null) && (this.groupLinks[i].getIndex() != address)) {
          this.groupLinks[i].updateLevel(level, this.unitAddress, rate);
        }
      }
      return;
    }
    for (int i = 0; i < this.groupCount; i++) {
      if (super.groups[i] == address) {
        this.groupSlots[i].setValue(level, rate);
      }
    }
  }
  
  @Override
  public final void onRemoved()
  {
    for (int i = 0; i < this.groupCount; i++)
    {
      // Every slot gets 255, and each linked group is told the unit left before its link is
      // dropped.
      super.groups[i] = 255;
      if (this.groupLinks[i] != null)
      {
        this.groupLinks[i].onUnitRemoved(this);
        this.groupLinks[i] = null;
      }
    }
  }
  
  @Override
  public final String getGroupList()
  {
    // Lists the indexes of linked groups only, joined with commas: links to 3 and 7 give "3,7", a
    // single link to 3 gives "3" after the trailing comma is cut, and no links give an empty
    // string.
    String text = "";
    for (int i = 0; i < this.groupCount; i++) {
      if (this.groupLinks[i] != null) {
        text = text + Integer.toString(this.groupLinks[i].getIndex()) + ",";
      }
    }
    if (text.length() > 1) {
      return text.substring(0, text.length() - 1);
    }
    return text;
  }
  
  /**
   * Accepts 0 up to Integer.MAX_VALUE with 0 as its initial value; its handler refreshes it from
   * areaObj.
   */
  IntegerSetting area = new IntegerSetting("Area", "The area address for this unit", 2, 8, new CBus3IOUnit$1(this), 0, 0, Integer.MAX_VALUE);
  
  /**
   * This property hides the inherited groups field, which is why the slot addresses are reached as
   * super.groups throughout the class.
   */
  ConfigProperty groups;
}
