/*
 * Represents the local PCI on a network. Constructing it records its address with the network and
 * reads two network settings that control V3 detection and flow control. configureLocal writes the
 * PCI's parameters from those settings. initialize and onParameterChange both run configureLocal,
 * send a status request and then call syncUnit. validateAll updates the network's V3 flag before
 * reading the common unit data.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.Configurable;

public class CBusPCILocal extends CBus2PCI implements Configurable {
	
	public CBusPCILocal(CBusNetwork network, int address, String s, String s1, int i, int j, int n) {
		super(network, address, s, s1, i, j, n);
		
		network.setPciAddress(address);
		
		// Each setting counts as on only when its text equals yes, in any case. Detection defaults
		// on and flow control defaults off.
		allowV3Pci = (network.getSetting("allow-v3-pci", "yes").equalsIgnoreCase("yes")) ? true : false;
		pciFlowControl = (network.getSetting("pci-flow-control", "no").equalsIgnoreCase("yes")) ? true : false;
	}

	private CBusPCILocal(int i, CBusNetwork network) {
		super(i, network);
		
		network.setPciAddress(i);
		
		allowV3Pci = (network.getSetting("allow-v3-pci", "yes").equalsIgnoreCase("yes")) ? true : false;
		pciFlowControl = (network.getSetting("pci-flow-control", "no").equalsIgnoreCase("yes")) ? true : false;
	}

	@Override
	public final void configureLocal(AccessSession session) throws CBusNetworkException {
		
		// Parameter 0x30 gets 0x11, unless flow control is enabled and the inherited v3Detected
		// flag is set, in which case it gets 0x55.
		int value = 0x11;
		
		// 0x55 only when flow control is enabled and the PCI supports it
		if (pciFlowControl)
		{
			if (v3Detected)
				value = 0x55;
		}
		
		network.writeParameter(session, 0x30, (byte) value);

		// Parameter 0x21 is then written as 0xFF on every call.
		network.writeParameter(session, 0x21, 0xFF);
		return;
	}

	@Override
	public final void resetState(AccessSession session) {
		return;
	}

	private void sendPciStatusRequest(AccessSession session) throws CBusNetworkException {
		network.writeParameter(session, 0x42, 0x07);
	}

	@Override
	public final boolean isLocalSal() 
	{
		return false;
	}

	@Override
	public final boolean validateAll(AccessSession session, int mode) {
		boolean b = true;
		
		// When detection is disabled, network.v3PciPresent is left as it was.
		if (allowV3Pci)
		{
			if (detectV3(session)) 
			{
				SysEvent.log(8, 763, network.signature, "C-Bus PCI V3 or later detected at unit: " + Integer.toString(unitAddress)); 
				network.v3PciPresent = true;
			}
			else
			{
				network.v3PciPresent = false;
			}
		}
		
		// &= keeps every read running after a failure; the result is true only if all of them
		// succeed.
		b &= readApplications(session);
		b &= refreshUnitKey(session);
		
		b &= checkNetworkLevel(session, mode);
		b &= checkVersion(session, mode);
		
		return b;
	}

	private boolean updateV3Status(AccessSession session) {
		if (allowV3Pci)
		{
			if (detectV3(session)) 
			{
				SysEvent.log(8, 763, network.signature, "C-Bus PCI V3 or later detected at unit: " + Integer.toString(unitAddress)); 
				network.v3PciPresent = true;
			}
			else
			{
				network.v3PciPresent = false;
			}
		}
		// Returns true whether or not detection ran or found a V3 PCI.
		return true;
	}

	@Override
	final public void initialize(AccessSession session) {
		// A network failure in configureLocal skips the status request. The exception is
		// discarded, so syncUnit still runs.
		try {
			configureLocal(session);
			this.sendPciStatusRequest(session);
		} catch (CBusNetworkException e){ }

		
		syncUnit(session, 9);	
	}

	@Override
	final public void onParameterChange(AccessSession session) {
		// Moves to state 2 and logs before reconfiguring, then follows the same steps as
		// initialize.
		setState(2);
		SysEvent.log(3, 853, this.signature, "PCI parameter change detected");
		
		try {
			configureLocal(session);
			this.sendPciStatusRequest(session);
		} catch (CBusNetworkException e){  
		}

		syncUnit(session, 9);
	}
	
	@Override
	final public void setLocalSal(AccessSession session, boolean force) {
		// Only clears pciLocked; force is ignored.
		pciLocked = false;
	}
	
	//
	// Configuration options.
	//
	
	/**
	* Enables V3 PCI detection.
	*/
	private boolean allowV3Pci = false;	
	
	/**
	* Enables flow control for the PCI.
	*/
	private boolean pciFlowControl = false;

	//
	// State items.
	//
	
	private int pciVersion;
	
	private boolean pciLocked = false;
    private int pciCounter;
    private Long lastPciSent = (long) 0;
    private Long lastPciReceived = (long) 0;	
	
	private boolean pciFlag;
}
