package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.CBusApplication;
import unnamed.Property;
import unnamed.PropertyAccessor;
import unnamed.ConfigProperty;

/**
 * The CBusNeoInputUnit class represents the functionality of
 * the C-Bus Neo input units.
 */
public class CBusNeoInputUnit extends CBus2InputUnit {
	
	/**
	 * Flags indicating if we are reading from secondary application.
	 */
	boolean[]	secondaryFlags = new boolean[CBusNeoInputUnit.MAX_APPLICATIONS];
	/**
	 * Property indicating the group addresses of the group blocks.
	 */
	ConfigProperty 	blockGroups = new ConfigProperty(
			"BlockGroups",
			"List of groups belonging to blocks",
			2, 8,
			new CBusNeoInputUnit.BlockGroupsAccessor(),
			""
		);
	/**
	 * Property indicating the primary or secondary application of the group blocks.
	 */
	ConfigProperty 	blockApplications;

	/**
	 * Number of secondary flags held by this unit.
	 */
	private static final int MAX_APPLICATIONS = 16;
	
	/**
	 * Create a new CBusNeoInputUnit object for a given unit address.
	 * 
	 * @param address unit address on CBus network.
	 * @param ln CBusNetwork that this unit belongs to.
	 */
	public CBusNeoInputUnit(CBusNetwork ln, int address, String n, String o, int fv, int acs, int dv)
	{
		// Field initializers such as blockGroups run only after this super call returns, so the
		// attributes list must already exist by then.
		super(ln, address, n, o, fv, acs, dv);
		this.attributes.add(this.blockGroups);
		// Built here rather than at the field so both constructors register the properties in the
		// same order: groups first, then applications.
		this.blockApplications = new ConfigProperty(
				"BlockApplications",
				"Flags indicating primary (0) or secondary (1) application on block",
				2, 8,
				new CBusNeoInputUnit.BlockApplicationsAccessor(),
				""
			);
		this.attributes.add(this.blockApplications);
	}

	/**
	 * Create a new CBusNeoInputUnit object for a given unit address.
	 * 
	 * @param address unit address on CBus network.
	 * @param ln CBusNetwork that this unit belongs to.
	 */
	public CBusNeoInputUnit(int address, CBusNetwork ln)
	{
		super(address, ln);
		this.attributes.add(this.blockGroups);
		this.blockApplications = new ConfigProperty(
				"BlockApplications",
				"Flags indicating primary (0) or secondary (1) application on block",
				2, 8,
				new CBusNeoInputUnit.BlockApplicationsAccessor(),
				""
			);
		this.attributes.add(this.blockApplications);
	}
	
	/**
	 * Overriding of the method to check YBus application addresses.  In the
	 * case of the Neo input units, the application addresses are a little
	 * more complex than others.
	 */
	@Override
	final boolean readAndApplyMasks(AccessSession data)
	{
		int				blks[];
		int				appMask[];
		
		// Read and verify application addresses
		blks = this.readRegisters(data, 80, this.groupCount);
		// A failed read of the block group registers aborts before the application mask is read,
		// so no binding changes.
		if(blks == null)
			return false;
		// Read and verify application mask
		appMask = this.readRegisters(data, 69, 1);
		// Exactly one mask register is required; a short or failed read is logged and no block is
		// updated.
		if(appMask == null || appMask.length != 1)
		{
			SysEvent.log(
				8,
				783,
				this.network.signature,
				new StringBuilder()
				.append("Can not read application mask for unit:")
				.append(Integer.toString(this.unitAddress)).toString()
			);
			return false;
		}
		// Only the low 8 bits are used and the loop shifts one bit per block, so block i takes bit
		// i and blocks from 8 up always read as primary. Example: mask 0x05 makes blocks 0 and 2
		// secondary.
		int m = appMask[0] & 0xff;
		// For each block we need to check both it's primary and secondary applications
		for(int i=0;i<this.groupCount;i++, m >>= 1)
			if((m & 0x01) == 1)
				this.updateBlock(i, blks[i], true);
			else
				this.updateBlock(i, blks[i], false);
		return true;
	}

	/**
	 * Specialised method to update the appropriate block application group
	 * level bindings for this unit.
	 * 
	 * @param block index of the block to update.
	 * @param group group address to bind to.
	 */
	private void updateBlock(int block, int group, boolean mask)
	{
		// Reset per block, so after the call this reflects only the last block updated.
		this.bindingChanged = false;
		if(!mask)
		{
			// The forced flag alone enters here but does not rebind, since bindingChanged is set
			// only when the group or flag really differs.
			if(this.groups[block] != group || this.forced || this.secondaryFlags[block] != mask)
			{
				this.bindingChanged |= this.groups[block] != group || this.secondaryFlags[block] != mask;
				if(this.bindingChanged)
				{
					// The old group must be told before the slot is overwritten, or it keeps this
					// unit as a member.
					if(this.groupBindings[block] != null)
						this.groupBindings[block].onUnitRemoved(this);
					this.incrementChangeCount();
					this.groups[block] = group;
					this.secondaryFlags[block] = mask;
					// The primary block uses the unit's first application.
					CBusApplication	app = this.network.getApplication(this.applications[0], true);
					// A non-lighting application leaves the block unbound (null).
					if(app instanceof CBusLightingApplication)
					{
						CBusLightingApplication	cbAPP = (CBusLightingApplication)app;
						this.groupBindings[block] = cbAPP.getGroup(group);
					}
					else
						this.groupBindings[block] = null;
					if(this.groupBindings[block] != null)
						this.groupBindings[block].onUnitAdded(this);
				}
			}
		}
		else
		{
			if(this.groups[block] != group || this.forced || this.secondaryFlags[block] != mask)
			{
				this.bindingChanged |= this.groups[block] != group || this.secondaryFlags[block] != mask;
				if(this.bindingChanged)
				{
					if(this.groupBindings[block] != null)
						this.groupBindings[block].onUnitRemoved(this);
					this.incrementChangeCount();
					this.groups[block] = group;
					this.secondaryFlags[block] = mask;
					// The secondary block uses the unit's second application.
					CBusApplication	app = this.network.getApplication(this.applications[1], true);
					if(app instanceof CBusLightingApplication)
					{
						CBusLightingApplication	cbAPP = (CBusLightingApplication)app;
						this.groupBindings[block] = cbAPP.getGroup(group);
					}
					else
						this.groupBindings[block] = null;
					if(this.groupBindings[block] != null)
						this.groupBindings[block].onUnitAdded(this);
				}
			}
		}
	}
	
	/**
	 * Accessor method to return a formatted string containing the group
	 * address bound to each block, or 255 where a block has no group.  These
	 * are formatted as comma separated numbers in block order.
	 */
	private String getApplicationIdText()
	{
		String	txt = "";
		
		for(int i=0;i<this.groupCount;i++)
		{
			if(txt != "")
				txt += ",";
			// Unbound blocks print 255; three blocks might give "12,255,40".
			if(this.groupBindings[i] != null)
				txt += Integer.toString(this.groupBindings[i].getIndex());
			else
				txt += "255";
		}
		return(txt);
	}

	/**
	 * Accessor method to return a formatted string containing the block
	 * secondary flags.  These are formatted as comma separated boolean numbers
	 * and the array index encoded order 0 = primary : 1 = secondary.
	 */
	private String getSecondaryFlagText()
	{
		String	txt = "";
		
		for(int i=0;i<this.groupCount;i++)
		{
			if(txt != "")
				txt += ",";
			// Example for three blocks with only the second secondary: "0,1,0".
			txt += (this.secondaryFlags[i] ? "1" : "0");
		}
		return(txt);
	}

	/**
	 * Property update accessor to support the extraction of the 
	 * primary or secondary application flags of the group blocks
	 * attached to this device.
	 */
	private class BlockApplicationsAccessor implements PropertyAccessor
	{
		public String getPropertyValue(Property context, AccessSession asp) {
			return(CBusNeoInputUnit.this.getSecondaryFlagText());
		}
		/**
		 * Read-only: a written value is ignored.
		 */
		public void setPropertyValue(Property context, AccessSession asp, String value) {}
	}

	/**
	 * Property update accessor to support the extraction of the 
	 * group addresses attached to each group block on this unit.
	 */
	private class BlockGroupsAccessor implements PropertyAccessor
	{
		public String getPropertyValue(Property context, AccessSession asp) {
			return(CBusNeoInputUnit.this.getApplicationIdText());
		}
		/**
		 * Read-only: a written value is ignored.
		 */
		public void setPropertyValue(Property context, AccessSession asp, String value) {}
	}

}
