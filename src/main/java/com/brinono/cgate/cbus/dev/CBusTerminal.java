/*
 * Represents one output terminal of a unit, whose level is worked out from the levels of the
 * groups assigned to it and from the unit's rate. Each path that changes the level passes it
 * through unit.getLevel with the current rate and then calls notifyChanged. notifyChanged tells
 * the owning unit which terminal changed and logs power when it differs from the last logged
 * value. Each setting exposed through attributes is bound to a callback object that holds this
 * terminal.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.sys.SysEvent;

import unnamed.ConfigProperty;
import unnamed.IntegerSetting;
import unnamed.LongProperty;
import unnamed.ManagedObject;

public class CBusTerminal extends ManagedObject
{
  int level;
  int rate = 0;
  int[] groups = new int[16];
  boolean ramping;
  private int unitIndex;
  int address;
  private String groupText;
  String logText;
  private String label;
  Long powerValue = Long.valueOf(0L);
  public Long power = Long.valueOf(0L);
  private Long lastPower = Long.valueOf(0L);
  CBusUnit unit;
  IntegerSetting levelProperty = new IntegerSetting("Level", "The output level of this terminal", 2, 8, new CBusTerminal$1(this), 0, 0, Integer.MAX_VALUE);
  


  LongProperty powerProperty;
  


  LongProperty loadProperty;
  

  ConfigProperty groupsProperty;
  
  ConfigProperty logicProperty;
  
  ConfigProperty nameProperty;
  
  public CBusTerminal()
  {
    // This constructor sets no unit, address or name, and it leaves every group slot at 0 rather
    // than at the unused marker.
    this.attributes.add(this.levelProperty);
    this.powerProperty = new LongProperty("Power", "The power output level of this terminal", 2, 8, new CBusTerminal$2(this), Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(Long.MAX_VALUE));
    
    this.attributes.add(this.powerProperty);
    this.loadProperty = new LongProperty("Load", "The power rating of the load connected to this terminal", 2, 3, new CBusTerminal$3(this), Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(Long.MAX_VALUE));
    
    this.attributes.add(this.loadProperty);
    this.groupsProperty = new ConfigProperty("Groups", "List of groups used by this terminal", 2, 8, new CBusTerminal$4(this), "");
    
    this.attributes.add(this.groupsProperty);
    this.logicProperty = new ConfigProperty("Logic", "Logic setting for this terminal", 2, 8, new CBusTerminal$5(this), "");
    
    this.attributes.add(this.logicProperty);
    this.nameProperty = new ConfigProperty("Name", "Name of this terminal", 2, 3, new CBusTerminal$6(this), "");
    
    this.attributes.add(this.nameProperty);
  }
  
  public CBusTerminal(CBusUnit unit, int address)
  {
    this.attributes.add(this.levelProperty);
    this.powerProperty = new LongProperty("Power", "The power output level of this terminal", 2, 8, new CBusTerminal$2(this), Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(Long.MAX_VALUE));
    
    this.attributes.add(this.powerProperty);
    this.loadProperty = new LongProperty("Load", "The power rating of the load connected to this terminal", 2, 3, new CBusTerminal$3(this), Long.valueOf(0L), Long.valueOf(0L), Long.valueOf(Long.MAX_VALUE));
    
    this.attributes.add(this.loadProperty);
    this.groupsProperty = new ConfigProperty("Groups", "List of groups used by this terminal", 2, 8, new CBusTerminal$4(this), "");
    
    this.attributes.add(this.groupsProperty);
    this.logicProperty = new ConfigProperty("Logic", "Logic setting for this terminal", 2, 8, new CBusTerminal$5(this), "");
    
    this.attributes.add(this.logicProperty);
    this.nameProperty = new ConfigProperty("Name", "Name of this terminal", 2, 3, new CBusTerminal$6(this), "");
    
    this.attributes.add(this.nameProperty);
    this.unit = unit;
    this.address = address;
    // The name is built from address + 1, so the terminal at address 0 is named 1.
    this.signature.setName(address + 1, unit, true);
    // 255 marks an unused group slot
    for (int i = 0; i < 16; i++) {
      this.groups[i] = 255;
    }
  }
  
  public int getCurrentLevel()
    throws CBusDeviceException
  {
    // The level is recomputed from the groups before it is returned, which also triggers
    // notifyChanged.
    updateLevel();
    return this.level;
  }
  
  public void setLevel(int level) {
    this.level = this.unit.getLevel(level, this.rate);
    notifyChanged();
  }
  

  // combines the levels of all assigned groups: highest when ramping is set, lowest otherwise
  public synchronized void updateLevel()
    throws CBusDeviceException
  {
    // Starting at 255 for a minimum and at 0 for a maximum means that with no assigned groups, or
    // with only groups reporting -1, the result is 255 when not ramping and 0 when ramping.
    // Example, not ramping, with groups at 200 and 120: the level passed on is 120.
    int fon = this.ramping ? 0 : 255;
    for (int i = 0; i < 16; i++) {
      if (this.groups[i] != 255)
      {
        int gv = this.unit.getLevelFor(this.groups[i]);
        if (gv != -1)
          if (this.ramping)
          {
            if (gv > fon) {
              fon = gv;
            }
          } else
            if (gv < fon) {
              fon = gv;
            }
      }
    }
    this.level = this.unit.getLevel(fon, this.rate);
    notifyChanged();
  }
  


  protected void notifyChanged()
  {
    // The unit is told on every call, but the power line is logged only when power changed;
    // lastPower then refers to the same Long, so the next call compares against it.
    this.unit.onLevelChanged(this.address);
    if (this.power.longValue() != this.lastPower.longValue()) {
      SysEvent.log(6, 720, this.signature, "power=" + Long.toString(this.power.longValue()));
      this.lastPower = this.power;
    }
  }
  
  private synchronized void setLevelInternal(int newLevel) {
    this.level = this.unit.getLevel(newLevel, this.rate);
    notifyChanged();
  }
  
  private synchronized void setPowerInternal(long newPowerValue) {
    this.powerValue = Long.valueOf(newPowerValue);
    notifyChanged();
  }
  
  public final long getPower() {
    return this.power.longValue();
  }
  
  public void onLevelEvent(int eventType) {}
  

  public int getMaxLevel()
  {
    return -1;
  }
  
  String getGroupsText() {
    String rv = "";
    for (int i = 0; i < 16; i++) {
      if (this.groups[i] != 255) {
        rv = rv + Integer.toString(this.groups[i]) + ",";
      }
    }
    // Example: groups 5 and 12 give "5,12" once the trailing comma is dropped, and with no groups
    // the result is the empty string.
    if (rv.length() > 1) {
      rv = rv.substring(0, rv.length() - 1);
    }
    return rv;
  }
  

  @Override
  public final void logState()
  {
    SysEvent.log(3, 701, this.signature, "level=" + Integer.toString(this.level));
    SysEvent.log(3, 701, this.signature, "power=" + this.power.toString());
  }
}
