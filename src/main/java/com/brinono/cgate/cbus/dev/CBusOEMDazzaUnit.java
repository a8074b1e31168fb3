package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

import unnamed.AccessSession;
import unnamed.RawUnitCommand;
import unnamed.Configurable;
import unnamed.DaliGatewayInterface;
import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.ExposedFunction;
import unnamed.MemoryImage;
import unnamed.MethodResult;

/**
 *	CBusOEMDazzaUnit class represents the PC interface (PCI) unit.
 */
public class CBusOEMDazzaUnit extends CBusOEMUnit 
	implements DaliGatewayInterface, Configurable
{
	/**
	 * Local mode flag; not used by this class.
	 */
	private boolean	localMode;

	/**
	 * Whether PCI flow control is requested (network parameter pci-flow-control).
	 */
	private boolean pciFlowControl = false;

	/**
	 * Local SAL property
	 */
	private boolean pciLocalSal = false;
	
	/**
	 * When true, the download page is selected before a block store.
	 */
	boolean	downloadPageRequired = false;
	
	/**
	 * Create a new instance of this unit to attach to the supplies
	 * C-Bus network object.  
	 * 
	 * @param ln CBusNetwork that this unit is on.
	 * @param address address of this unit on network.
	 */
	public CBusOEMDazzaUnit(CBusNetwork ln, int address, String n, String o, int fv, int acs, int dv)
	{
		super(ln, address, n, o, fv, acs, dv);
		this.methods.add(this.blockStoreMethod);
		ln.getSetting("allow-v3-pci", "yes");
		this.pciFlowControl = ln.getSetting("pci-flow-control", "no").equalsIgnoreCase("yes");
	}

	/**
	 * Returns whether local SAL mode is enabled.
	 */
	@Override
	public final boolean isLocalSal() {
		return pciLocalSal;
	}

	/**
	 * Basic validation is used for this unit.
	 */
	@Override
	public final boolean validateAll(AccessSession asp, int acs) {
		return this.checkUnitIdentity(asp) & this.readApplications(asp) & this.checkNetworkLevel(asp, acs);
	}

	/**
	 * The probe reads the version block of this unit to determine if it
	 * exists.
	 */
	@Override
	public boolean probeUnit(AccessSession data)
	{	
		// Skip probe if this unit is already the network's PCI
		if(this.network.getPciAddress() == this.getUnitAddress())
			return false;
		// Skip probing if the network has no PCI address
		if(this.network.getPciAddress() < 0)
			return false;
		// Probe to determine if we can get the version string
		int[]	vrss = this.readBlock(data, 4112, 16, true);
		if(vrss == null)
			return false;
		// Encode the device version string for the unit
		this.setFirmwareVersion2(readAsciiString(vrss));
		return(true);
	}
	
	/**
	 * The configure method writes the flow control, local SAL and output
	 * parameters of the PCI.
	 */
	@Override
	public final void configureLocal(AccessSession asp) throws CBusNetworkException
	{
		int		byteData;

		// Flag the network before any PCI parameter is written.
		this.network.localControl = true;
		// Load PC parameters
		this.pciLocalSal = this.network.getSetting("pci.local-sal", "yes").equalsIgnoreCase("yes");
		// Get the PC flow byteData
		byteData = this.pciFlowControl ? 0x55 : 0x11;
		// Update the PCI parameter
		this.network.writeParameter(asp, 48, byteData);
		// Update communications flag
		this.network.writeParameter(asp, 66, this.pciLocalSal ? 7 : 5);
		this.network.writeParameter(asp, 33, 255);
	}
	
	/**
	 *	Required method but not used.
	 */
	@Override
	public void resetState(AccessSession asp) {
	}

	@Override
	public final void initialize(AccessSession asp) {
		try{
			this.configureLocal(asp);
		}catch(CBusNetworkException e){}
		this.syncUnit(asp, 9);
	}
	
	@Override
	public final void onParameterChange(AccessSession asp) {
		this.setState(2);
		SysEvent.log(3, 853, this.signature,
		new StringBuilder().append("PCI parameter change detected").toString());
		try{
			this.configureLocal(asp);			
		}catch(CBusNetworkException e){}
		this.syncUnit(asp, 9);
	}

	/**
	 * Downloads the specified file to this unit as consecutive blocks.
	 * The file name is taken from the remaining method arguments.
	 */
	protected final boolean downloadFirmware(StringTokenizer stk, ClockFixListener dm)
	throws MethodException
	{
		int				i,z,stored;
		String			line, fileName;

		// Strip the file from the method arguments.
		if(!stk.hasMoreTokens())
			throw(new MethodParameterException("No filename given"));
		fileName = stk.nextToken();
		while(stk.hasMoreTokens())
			fileName += " " + stk.nextToken();

		// open the file and read memory blocks into memory
		LineNumberReader ln;
		try{
			ln = new LineNumberReader(new FileReader(fileName));
		}catch(IOException e) {
			throw(new MethodException("Unable to read file: " + fileName));
		}
		
		MemoryImage mi = new MemoryImage();
		while(true){
			try{
				line = ln.readLine();
			}catch(IOException e) {
				throw(new MethodException("Error while reading file: " + fileName));
			}
			if(line == null){
				break;
			//Is the line a valid record?
			}else if(!mi.parseRecord(line))
				throw(new MethodException("Bad record in line " + ln.getLineNumber() + " of file: "+ fileName));
		}
		
		//Do we have any code to store?
		stored = mi.byteCount;
		if(stored <= 0)
			throw(new MethodException("No bytes to store"));

		i = 0;
		mi.currentBlock = 0;
		// Hold the lock while the download runs
		synchronized(this.lock) {
			RawUnitCommand sc = new RawUnitCommand();

			// Select the download page if required
			if(this.downloadPageRequired)
				if(!sc.send(this.getSession(dm), this.getNetwork(), this.unitAddress, "8A000006"))
					throw(new MethodException("Failed setting download page"));
			// Information page needs to be erased first
			if(!sc.send(this.getSession(dm), this.getNetwork(), this.unitAddress, "82030006"))
				throw(new MethodException("Failed erasing C-Bus database area"));
			// Stop the C-Touch application
			if(!sc.send(this.getSession(dm), this.getNetwork(), this.unitAddress, "87000006"))
				throw(new MethodException("Unable to stop C-Touch application"));
			// Code page erase is required next
			if(!this.eraseFlash(this.getSession(dm), sc))
				throw(new MethodException("Unable to erase CTouch flash memory"));

			// Write all blocks of the image.
			while(mi.currentBlock < mi.blocks.size()){
				int address = mi.blocks.get(mi.currentBlock).address;
				StringBuffer data = mi.blocks.get(mi.currentBlock).data;
				if(address < 0x10000)
					throw(new MethodException("Attempting to write to monitor area"));
				// Add bytes in front as needed to fill the block
				z = address % 128;
				address = address / 128 * 128;
				while(z > 0){
					data.insert(0, "00");
					--z;
					++stored;
				}
				if(data.length() / 2 != 0){
					// Append bytes in back as needed to fill the block
					z = data.length() / 2 % 128;
					if(z != 0)
						z = 128 - z;
					while(z > 0){
						data.append("00");
						--z;
						++stored;
					}
					// Write to network the address to store to
					z = data.length() / 2;
					String regBytes = RawUnitCommand.toHexAddress(address);
					sc = new RawUnitCommand();
					sc.session = this.getSession(dm);
					sc.setNetwork(this.getNetwork());
					sc.setRequest(this.unitAddress, 0, 4, regBytes.substring(0, 6), 3);
					try{
						sc.execute();
					}catch(CBusCommandException e){
						e.report();
						throw(new MethodException("Address set failed"));
					}
					if(!sc.hasResponse())
						throw(new MethodException("No response. Address set failed"));
					if(sc.isNegativeAck())
						throw(new MethodException("Negative Acknowledge response. Address set failed"));
					// Write the data to the network, never crossing a 128 byte page
					int limit, page, done=0;
					while(done < z){
						limit = 12;
						page = ((done / 128) << 7) + 128;
						if(page - done < 12)
							limit = page - done;
						sc = new RawUnitCommand();
						sc.session = this.getSession(dm);
						sc.setNetwork(this.getNetwork());
						sc.autoRetry = 0;
						sc.setRequest(this.unitAddress, 1, 2, data.substring(done<<1, (done+limit)<<1), limit);
						try{
							sc.execute();
						}catch(CBusCommandException e){
							e.report();
							this.finishDownload(this.getSession(dm), sc);
							throw(new MethodException("Store failed -- command failed"));
						}
						if(!sc.hasResponse()){
							this.finishDownload(this.getSession(dm), sc);
							throw(new MethodException("Store failed -- no response"));
						}
						if(sc.isNegativeAck()){
							this.finishDownload(this.getSession(dm), sc);
							throw(new MethodException("Store failed -- negative acknowledge response"));
						}
						done += limit;
						if((i += limit) % 128 == 0)
							dm.println(new StringBuilder().append("stored ").append(Integer.toString(i)).append("/").append(Integer.toString(stored)).toString());
					}
				}
				++mi.currentBlock;
			}

			this.finishDownload(this.getSession(dm), sc);
		}
		return true;
	}

	/**
	 *	Sends the flash erase command and waits for its result.
	 */
	private boolean eraseFlash(AccessSession asp, RawUnitCommand sc) {

		return RawUnitCommand.sendAndWait(asp, this.getNetwork(), this.unitAddress, "8005000A000A0002", 1, 90000);
	}

    /**
     *	Sends the command that ends a download.
     */
    private void finishDownload(AccessSession asp, RawUnitCommand sc) {
        RawUnitCommand.sendAndWait(asp, this.getNetwork(), this.unitAddress, "87020006", 0, -1);
    }

	/**
	 *	The method exposer for the block store method.
	 */
	private ExposedFunction  blockStoreMethod = new ExposedFunction(
		"BlockStore",
		"Perform a block store to this device.  Give the filename to store in an argument.",
		5,
		new CBusOEMDazzaUnit.BlockStoreMethodExposer()
	);
	
	/**
	 *	Sets the local SAL mode of the interface.
	 */
	@Override
	public final void setLocalSal(AccessSession asp, boolean state) 
	throws CBusNetworkException {
		// Construct the SAL state value
		int	stateValue = state ? 7 : 5;
		// Write the state value out
		this.network.writeParameter(asp, 66, stateValue);
		this.pciLocalSal = state;
	}

	/**
	 *	The session of the command that runs a method, else the unit's own.
	 */
	private AccessSession getSession(ClockFixListener dm) {
		AccessSession session = contextFromDevice(dm);
		return session != null ? session : this.getSession();
	}

	/**
	 *	Runs the block store method: the file name is the method's argument.
	 */
	class BlockStoreMethodExposer extends ExposedCommandHandler {
		@Override
		public MethodResult invoke(StringTokenizer stk, ClockFixListener dm) throws MethodException {
			return new MethodResult(downloadFirmware(stk, dm));
		}
	}
}
