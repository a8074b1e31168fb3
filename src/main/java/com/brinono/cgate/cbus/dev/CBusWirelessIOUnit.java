/*
 * Models a wireless unit with 16 input slots plus one output slot for each terminal in use, up to
 * 20 slots in all, and keeps per-slot group and application tables read from the device. The
 * terminal count given to the public constructor sets how many slots are live. loadGroupTable
 * reads the group registers and application masks, splits each slot into a primary or a secondary
 * group, and hands each slot to updateSlot. updateSlot moves the unit between lighting group
 * handlers when a slot's group changes. Six configuration properties expose the tables as
 * comma-separated text built by formatSlots.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.CBusApplication;
import unnamed.CBusGroup;
import unnamed.ConfigProperty;
import unnamed.OutputState;

public class CBusWirelessIOUnit
  extends CBusWirelessUnit
{
  /**
   * Upper bound on terminals; setTerminalCount ignores any count above it.
   */
  private int terminalCount = 4;
  private WirelessTerminal[] terminals = new WirelessTerminal[this.terminalCount];
  /**
   * Fixed array size: 16 input slots plus room for terminalCount output slots, so every slot array
   * is indexed 0 to 19 and an unset entry holds 255.
   */
  private int slotCount = 20;
  /**
   * updateSlot writes the slot's primary-application group into inputGroups and its
   * secondary-application group into inputApplications, with 255 meaning none.
   */
  protected int[] inputGroups = new int[this.slotCount];
  protected int[] inputApplications = new int[this.slotCount];
  private int[] outputApplications = new int[this.slotCount];
  /**
   * outputGroups holds the group resolved for each slot, preferring the primary group, and
   * outputApplications holds the application it was found on.
   */
  protected int[] outputGroups = new int[this.slotCount];
  private CBusGroup[] outputHandlers = new CBusGroup[this.slotCount];
  private OutputState[] outputStates = new OutputState[this.slotCount];
  /**
   * terminalsInUse, applicationCount and totalSlots stay 0 until setTerminalCount accepts a count.
   */
  private int terminalsInUse;
  /**
   * One output group slot per terminal in use follows the 16 input slots.
   */
  private int applicationCount;
  private int totalSlots;
  ConfigProperty groupsSecondary;
  ConfigProperty groups;
  ConfigProperty groupSlots;
  ConfigProperty groupSecondarySlots;
  ConfigProperty outputGroupSlots;
  ConfigProperty outputGroupSecondarySlots;
  
  /**
   * Every slot entry is set to 255 before the properties are registered, so an accessor read
   * before the first table load sees empty slots. The middle one of the three trailing ints goes
   * to setTerminalCount, last, after the properties exist.
   */
  public CBusWirelessIOUnit(CBusNetwork paramCBusNetwork, int paramInt1, String paramString1, String paramString2, int paramInt2, int paramInt3, int paramInt4)
  {
    super(paramCBusNetwork, paramInt1, paramString1, paramString2, paramInt2, paramInt3, paramInt4);
    for (int i = 0; i < this.slotCount; i++)
    {
      this.inputGroups[i] = 255;
      this.inputApplications[i] = 255;
      this.outputApplications[i] = 255;
      this.outputGroups[i] = 255;
      this.outputStates[i] = new OutputState();
    }
    this.groupsSecondary = new ConfigProperty("GroupsSecondary", "List of groups on the secondary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.inputGroups, false, false, true, false);
      }
    }, "");
    this.attributes.add(this.groupsSecondary);
    
    this.groups = new ConfigProperty("Groups", "List of groups on the primary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.getGroupList();
      }
    }, "");
    this.attributes.add(this.groups);
    
    this.groupSlots = new ConfigProperty("GroupSlots", "List of input group slots on the all applications", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.inputGroups, true, false, false, false);
      }
    }, "");
    this.attributes.add(this.groupSlots);
    
    this.groupSecondarySlots = new ConfigProperty("GroupSecondarySlots", "List indicating primary or secondary app in use (1=secondary 0=primary)", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.inputGroups, true, false, false, true);
      }
    }, "");
    this.attributes.add(this.groupSecondarySlots);
    
    this.outputGroupSlots = new ConfigProperty("OutputGroupSlots", "List of output group slots on the primary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.getOutputSlots();
      }
    }, "");
    this.attributes.add(this.outputGroupSlots);
    
    this.outputGroupSecondarySlots = new ConfigProperty("OutputGroupSecondarySlots", "List of output group slots on the secondary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.outputGroups, true, false, true, false);
      }
    }, "");
    this.attributes.add(this.outputGroupSecondarySlots);
    
    setTerminalCount(paramInt3);
  }
  
  /**
   * Builds the same tables and properties but does not call setTerminalCount, so terminalsInUse,
   * applicationCount and totalSlots stay 0 here.
   */
  private CBusWirelessIOUnit(int paramInt, CBusNetwork paramCBusNetwork)
  {
    super(paramInt, paramCBusNetwork);
    for (int i = 0; i < this.slotCount; i++)
    {
      this.inputGroups[i] = 255;
      this.inputApplications[i] = 255;
      this.outputApplications[i] = 255;
      this.outputGroups[i] = 255;
      this.outputStates[i] = new OutputState();
    }
    this.groupsSecondary = new ConfigProperty("GroupsSecondary", "List of groups on the secondary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.inputGroups, false, false, true, false);
      }
    }, "");
    this.attributes.add(this.groupsSecondary);
    
    this.groups = new ConfigProperty("Groups", "List of groups on the primary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.getGroupList();
      }
    }, "");
    this.attributes.add(this.groups);
    
    this.groupSlots = new ConfigProperty("GroupSlots", "List of input group slots on the all applications", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.inputGroups, true, false, false, false);
      }
    }, "");
    this.attributes.add(this.groupSlots);
    
    this.groupSecondarySlots = new ConfigProperty("GroupSecondarySlots", "List indicating primary or secondary app in use (1=secondary 0=primary)", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.inputGroups, true, false, false, true);
      }
    }, "");
    this.attributes.add(this.groupSecondarySlots);
    
    this.outputGroupSlots = new ConfigProperty("OutputGroupSlots", "List of output group slots on the primary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.getOutputSlots();
      }
    }, "");
    this.attributes.add(this.outputGroupSlots);
    
    this.outputGroupSecondarySlots = new ConfigProperty("OutputGroupSecondarySlots", "List of output group slots on the secondary application", 2, 8, new ConfigProperty.AccessHandler()
    {
      public String onAccess()
      {
        return CBusWirelessIOUnit.this.formatSlots(CBusWirelessIOUnit.this.outputGroups, true, false, true, false);
      }
    }, "");
    this.attributes.add(this.outputGroupSecondarySlots);
  }
  
  /**
   * Accepts counts from 1 to terminalCount; any other value is ignored and leaves the earlier
   * settings in place. For 3 terminals, totalSlots becomes 16 + 3 = 19 and three output registers
   * are read on each load. Existing terminals are kept and only missing ones are created, so
   * lowering the count does not drop terminal objects.
   */
  private synchronized void setTerminalCount(int paramInt)
  {
    if ((paramInt > 0) && (paramInt <= this.terminalCount))
    {
      this.terminalsInUse = paramInt;
      this.applicationCount = paramInt;
      this.totalSlots = 16 + paramInt;
      for (int i = 0; i < this.terminalsInUse; i++) {
        if (this.terminals[i] == null) {
          this.terminals[i] = new WirelessTerminal(this, i);
        }
      }
    }
  }
  
  /**
   * Uses non-short-circuit &= so every check runs, and logs, even after an earlier one fails; the
   * result is true only if all of them pass.
   */
  @Override
  public final boolean validateAll(AccessSession paramAccessSession, int paramInt)
  {
    boolean bool = true;
    bool &= checkUnitIdentity(paramAccessSession);
    bool &= checkArea(paramAccessSession, paramInt);
    bool &= checkVersion(paramAccessSession, paramInt);
    bool &= loadGroupTable(paramAccessSession);
    return bool;
  }
  
  /**
   * readApplications runs before verifyState, and verifyState returns true here, so the result
   * rests on readApplications.
   */
  @Override
  public final boolean isValid(AccessSession paramAccessSession)
  {
    boolean bool = true;
    bool &= readApplications(paramAccessSession);
    bool &= verifyState(paramAccessSession);
    return bool;
  }
  
  /**
   * The group table is reloaded after the superclass refresh, whatever that refresh returns.
   */
  @Override
  public final boolean refreshIfNeeded(AccessSession paramAccessSession)
  {
    boolean bool = true;
    bool &= super.refreshIfNeeded(paramAccessSession);
    bool &= loadGroupTable(paramAccessSession);
    return bool;
  }
  
  @Override
  public final boolean verifyState(AccessSession paramAccessSession)
  {
    return true;
  }
  
  /**
   * Reads four register blocks. If any read is null or the wrong length, it logs an event and
   * returns false with the slot tables untouched, so slots are updated only once all reads
   * succeed. arrayOfInt1 collects the primary group for each slot and arrayOfInt2 the secondary
   * group, with 255 where a slot has none.
   */
  private boolean loadGroupTable(AccessSession paramAccessSession)
  {
    int[] arrayOfInt1 = new int[this.totalSlots];
    int[] arrayOfInt2 = new int[this.totalSlots];
    int[] arrayOfInt3 = readRegisters(paramAccessSession, 580, 16);
    if ((arrayOfInt3 == null) || (arrayOfInt3.length != 16))
    {
      SysEvent.log(8, 783, this.network.signature, "Input Group Address count does not match for unit:" + Integer.toString(this.unitAddress));
      return false;
    }
    int[] arrayOfInt4 = readRegisters(paramAccessSession, 578, 2);
    if ((arrayOfInt4 == null) || (arrayOfInt4.length != 2))
    {
      SysEvent.log(8, 783, this.network.signature, "Can not read application mask for unit:" + Integer.toString(this.unitAddress));
      return false;
    }
    // The 16-bit input mask is little-endian, with byte 0 as the low half. For bytes {0x05, 0x80}
    // the mask is 0x8005, so slots 0, 2 and 15 go to the secondary application.
    int i = ((arrayOfInt4[1] & 0xFF) << 8) + (arrayOfInt4[0] & 0xFF);
    // One output group register per application in use, starting at 112.
    int[] arrayOfInt5 = readRegisters(paramAccessSession, 112, this.applicationCount);
    if ((arrayOfInt5 == null) || (arrayOfInt5.length != this.applicationCount))
    {
      SysEvent.log(8, 783, this.network.signature, "Output Group Address count does not match for unit:" + Integer.toString(this.unitAddress));
      return false;
    }
    int[] arrayOfInt6 = readRegisters(paramAccessSession, 112 + 16, 1);
    if ((arrayOfInt6 == null) || (arrayOfInt6.length != 1))
    {
      SysEvent.log(8, 783, this.network.signature, "Can not read output application mask for unit:" + Integer.toString(this.unitAddress));
      return false;
    }
    // Only the low four bits are kept, one for each possible output slot; bit m chooses the
    // secondary application for slot 16 + m.
    int j = arrayOfInt6[0] & 0xF;
    // k is shifted right on each pass, so bit m of the mask is tested for slot m.
    int k = i;
    // a set mask bit places the slot's group on the secondary application
    for (int m = 0; m < 16; m++)
    {
      int n1;
      if ((k & 0x1) == 1) {
        n1 = 1;
      } else {
        n1 = 0;
      }
      if (n1 != 0)
      {
        arrayOfInt1[m] = 255;
        arrayOfInt2[m] = arrayOfInt3[m];
      }
      else
      {
        arrayOfInt1[m] = arrayOfInt3[m];
        arrayOfInt2[m] = 255;
      }
      k >>= 1;
    }
    // Output groups fill the slots from 16 onward. With 2 terminals and j = 0b10, slot 16 is
    // primary and slot 17 is secondary.
    for (int m = 0; m < this.applicationCount; m++)
    {
      int n1;
      if ((j & 0x1) == 1) {
        n1 = 1;
      } else {
        n1 = 0;
      }
      if (n1 != 0)
      {
        arrayOfInt1[(m + 16)] = 255;
        arrayOfInt2[(m + 16)] = arrayOfInt5[m];
      }
      else
      {
        arrayOfInt1[(m + 16)] = arrayOfInt5[m];
        arrayOfInt2[(m + 16)] = 255;
      }
      j >>= 1;
    }
    // Every live slot is passed on, including unchanged ones; updateSlot decides whether anything
    // changed.
    for (int m = 0; m < this.totalSlots; m++)
    {
      int n1 = arrayOfInt1[m];
      int n2 = arrayOfInt2[m];
      updateSlot(m, n1, n2);
    }
    return true;
  }
  
  /**
   * The shared changed flag is reset on each call, so afterwards it reflects only this slot.
   * forceUpdate cannot get past the early return by itself; once an input value has changed, it
   * forces the handler to be rebound even when the resolved output group is the same.
   */
  private void updateSlot(int paramInt1, int paramInt2, int paramInt3)
  {
    this.changed = false;
    if (this.inputGroups[paramInt1] != paramInt2 || this.forceUpdate) {
      this.changed |= this.inputGroups[paramInt1] != paramInt2;
    }
    this.inputGroups[paramInt1] = paramInt2;
    if (this.inputApplications[paramInt1] != paramInt3 || this.forceUpdate) {
      this.changed |= this.inputApplications[paramInt1] != paramInt3;
    }
    this.inputApplications[paramInt1] = paramInt3;
    if (!this.changed) {
      return;
    }
    // The primary group wins. If both groups are set, i and j take the primary group and
    // applications[0]; if neither is set, both stay 255.
    int i = 255;
    int j = 255;
    if (this.inputApplications[paramInt1] != 255)
    {
      i = this.inputApplications[paramInt1];
      j = this.applications[1];
    }
    if (this.inputGroups[paramInt1] != 255)
    {
      i = this.inputGroups[paramInt1];
      j = this.applications[0];
    }
    // On a change, the old handler is told of the removal and the slot's output state is zeroed
    // before the new group and application are stored.
    if (this.outputGroups[paramInt1] != i || this.forceUpdate)
    {
      this.changed |= this.outputGroups[paramInt1] != i;
      if (this.outputHandlers[paramInt1] != null) {
        this.outputHandlers[paramInt1].onUnitRemoved(this);
      }
      this.outputStates[paramInt1].setValue(0, 0);
      this.outputGroups[paramInt1] = i;
      this.outputApplications[paramInt1] = j;
      // A handler is set only when the application is lighting. Otherwise the slot is left
      // without a handler.
      CBusApplication localApplication2 = this.network.getApplication(j, true);
      if ((localApplication2 instanceof CBusLightingApplication))
      {
        CBusLightingApplication localCBusLightingApplication = (CBusLightingApplication)localApplication2;
        this.outputHandlers[paramInt1] = localCBusLightingApplication.getGroup(i);
      }
      else
      {
        this.outputHandlers[paramInt1] = null;
      }
      if (this.outputHandlers[paramInt1] != null) {
        this.outputHandlers[paramInt1].onUnitAdded(this);
      }
    }
  }
  
  /**
   * paramBoolean1 includes 255 entries. paramBoolean2 limits the range to slots 0 to 15.
   * paramBoolean3, checked only when paramBoolean2 is false, limits it to slots 16 up to
   * slotCount. paramBoolean4 writes 1 for a set slot and 0 for 255 instead of the value. With
   * neither range flag, all slotCount entries are scanned rather than just totalSlots.
   */
  private String formatSlots(int[] paramArrayOfInt, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, boolean paramBoolean4)
  {
    String str = null;
    int j = 0;
    int k = this.slotCount;
    if (paramBoolean2)
    {
      j = 0;
      k = 16;
    }
    else if (paramBoolean3)
    {
      j = 16;
      k = this.slotCount;
    }
    for (int i = j; i < k; i++) {
      // Example: values {10, 255, 12} with paramBoolean1 false give "10,12"; with paramBoolean1
      // and paramBoolean4 both true they give "1,0,1".
      if ((paramBoolean1) || (paramArrayOfInt[i] != 255)) {
        if (str == null)
        {
          if (paramBoolean4) {
            str = paramArrayOfInt[i] != 255 ? "1" : "0";
          } else {
            str = Integer.toString(paramArrayOfInt[i]);
          }
        }
        else if (paramBoolean4) {
          str = str + "," + (paramArrayOfInt[i] != 255 ? "1" : "0");
        } else {
          str = str + "," + Integer.toString(paramArrayOfInt[i]);
        }
      }
    }
    // When no slot matches, the result is an empty string rather than null.
    if (str == null) {
      str = "";
    }
    return str;
  }
  
  /**
   * Lists only the set primary groups of slots 0 to 15, skipping 255.
   */
  @Override
  public final String getGroupList()
  {
    return formatSlots(this.inputGroups, false, true, false, false);
  }
  
  /**
   * Lists slots 0 to 15 of outputGroups, showing 255 for empty ones.
   */
  @Override
  public final String getOutputSlots()
  {
    return formatSlots(this.outputGroups, true, true, false, false);
  }
}
