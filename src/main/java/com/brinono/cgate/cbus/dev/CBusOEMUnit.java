package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.DaliGatewayInterface;
import unnamed.CBusCommandRequest;
import unnamed.UnitParamWriteCommand;
import unnamed.Property;
import unnamed.PropertyAccessor;
import unnamed.ConfigProperty;

public class CBusOEMUnit extends CBus2Unit 
	implements DaliGatewayInterface 
{
	/**
	 * Largest number of bytes requested from the unit in a single read
	 * by the read block method.
	 */
	private int maxBlockSize = 12;
	
	/**
	 * When set, the start address is written once before a block read;
	 * otherwise it is written before each chunk.
	 */
	private boolean needsSync = true;
	
	/**
	 * Lock object to control access to critical sections.
	 */
	public Object lock = new Object();
	
	/**
	 * Create a new instance of this unit to attach to the supplies
	 * C-Bus network object.  
	 * 
	 * @param ln CBusNetwork that this unit is on.
	 * @param address address of this unit on network.
	 */
	public CBusOEMUnit(CBusNetwork ln, int address, String n, String o, int fv, int acs, int dv)
	{
		super(ln, address, n, o, fv, acs, dv);
		this.attributes.add(firmwareVersion);
	}
	
	/**
	 * Create a new instance of this unit to attach to the supplies
	 * C-Bus network object.  
	 * 
	 * @param ln CBusNetwork that this unit is on.
	 * @param address address of this unit on network.
	 */
	public CBusOEMUnit(int address, CBusNetwork ln)
	{
		super(address, ln);
		this.attributes.add(firmwareVersion);
	}
		
	/**
	 * Probe unit is to be overridden by inherited classes as this can not be
	 * automated.
	 * @param dtb AccessSession for this probe process.
	 * @return true if the testUnit is found on the network.
	 */
	public boolean probeUnit(AccessSession dtb) { return(false); }

	/**
	 * The perform unit probe request is the trampoline call used to start
	 * the probe request for this testUnit.  The default method delegates
	 * to probeUnit.
	 */
	@Override
	public boolean verifyExtra(AccessSession asp) {
		return(this.probeUnit(asp));
	}
		
	/**
	 * Send a parameter write command to a device on the unit with the supplied value.
	 */
	private boolean sendDeviceCommand(AccessSession asp, int addr, int val, boolean channel){
		try{
    		UnitParamWriteCommand pw = new UnitParamWriteCommand();
			pw.listener = asp;
			pw.setNetwork(this.network);
			// If channel a specific synch timeout is required
			if(channel){
				pw.setResponseExpected(true);
				// 2 seconds for reading
	    		pw.setTimeout(2000);
	    		pw.retryOverride = 0;
			}
    		pw.setParameter(this.unitAddress, addr, 0, val); pw.send();
    		return true;
    	}catch(CBusCommandException e){
    		return false;
		}
	}
	
	/**
	 * Route a parameter read command to a device on the unit to retrieve the device information.
	 */
	private int[] readParameters(AccessSession asp, int size, boolean sync){
		CBusCommandRequest pr = new CBusCommandRequest();
		pr.listener = asp;
		pr.setNetwork(this.network);
		// If channel a specific synch timeout is required
		if(sync){
			pr.setResponseExpected(true);
			// 2 seconds for reading
    		pr.setTimeout(2000);
    		pr.retryOverride = 0;
		}
		try{
    		pr.setRange(this.unitAddress, 1, size);
    		pr.send();
    	}catch(CBusCommandException e){
    		return null;
		}
		int buff[] = pr.getRegisters(1, size);
		// Verify sizes
		if(buff == null || buff.length != size)
			return null;
		return(buff);
	}
	
	/**
	 *	Implement the read block method which will extract from the unit as many
	 *  chunks of external storage as necessary, each no larger than
	 *  maxBlockSize.  The data is returned in the order it was read, or null
	 *  if any step fails.
	 */
	public int[] readBlock(AccessSession asp, int address, int size, boolean sync){
		// Enter lock to ensure synch response are returned
		synchronized(this.lock){
			int offset = 0;
			int[] blocks;
			int[] data = new int[size];

			int read, offs;
	
			if(this.needsSync)
				if(!this.sendDeviceCommand(asp, address, 3, true))
    				return null;
			read = 0;
			offs = address;
			while(read < size){
				if(!this.needsSync)
	 				if(!this.sendDeviceCommand(asp, offs, 3, true))
	    				return null;
				
	    		// read at maximum either the unit limit or the chunk size.
	    		int channel;
	    		channel = (size - read);
	    		if(channel > this.maxBlockSize)
	    			channel = this.maxBlockSize;
			    // Read the results from the response
			    if((blocks = this.readParameters(asp, channel, true)) == null)
			    	return null;
			    // Transfer response to caller buffer
			    for(int i=0;i<channel;i++)
			    	data[offset+i] = blocks[i];
			    // Update the offset address for the next packet
				offs += channel;
				read += channel;
				offset += channel;	
			}
			if(data.length != size)
				return null;
			return data;
		}
	}
	
	//Access methods
	public Object getLock(){return this.lock;}
	private void setLock(Object p){this.lock = p;}
	
	/**
	 * Property update accessor.
	 */
	private class FirmwareVersionAccessor implements PropertyAccessor
	{
		public String getPropertyValue(Property po, AccessSession asp){
			synchronized(CBusOEMUnit.this.getLock()){
        	  CBusOEMUnit.this.pingUnit(asp);
              String v = CBusOEMUnit.this.getFirmwareVersion2();
              return(v == null ? "" : v);
          	}
		}
		public void setPropertyValue(Property po, AccessSession asp, String v){}
	}
	
	/**
	 * Version string representing firmware.
	 */
	ConfigProperty  firmwareVersion = new ConfigProperty(
		"FirmwareVersion",
		"Firmware version string",
		2,
		8,
		new CBusOEMUnit.FirmwareVersionAccessor(),
		""
	);
}
