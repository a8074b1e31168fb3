package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.Configurable;

/**
 * Local PCI unit. Its address is registered on the network as the PCI address, and it always
 * reports itself as not connectable.
 */
public class CBusPCILocal extends CBusPCI implements Configurable {
	
	public CBusPCILocal(CBusNetwork network, int address, String s, String s1, int i, int j, int n) {
		super(network, address, s, s1, i, j, n);
		
		// Every construction overwrites the PCI address stored on the network.
		network.setPciAddress(address);
		
		// Matching is case-insensitive. Any value other than "yes" disables the option, and V3
		// detection is on unless set otherwise.
		allowV3Pci = (network.getOption("allow-v3-pci", "yes").equalsIgnoreCase("yes")) ? true : false;
		pciFlowControl = (network.getOption("pci-flow-control", "no").equalsIgnoreCase("yes")) ? true : false;
	}

	private CBusPCILocal(int i, CBusNetwork network) {
		super(i, network);
		
		network.setPciAddress(i);
		
		allowV3Pci = (network.getOption("allow-v3-pci", "yes").equalsIgnoreCase("yes")) ? true : false;
		pciFlowControl = (network.getOption("pci-flow-control", "no").equalsIgnoreCase("yes")) ? true : false;
	}

	@Override
	public final void configurePci(AccessSession session) throws CBusNetworkException {
		
		int value = 0x11;
		
		// 0x55 only when flow control is enabled and the PCI supports it
		if (pciFlowControl)
		{
			if (flowControlCapable)
				value = 0x55;
		}
		
		// This runs on every reconfiguration, so the mode byte must be chosen fresh each time.
		setParameter(session, 0x30, (byte) value);

		setParameter(session, 0x21, 0xFF);
		return;
	}

	@Override
	public final void releasePci(AccessSession session) {
		return;
	}

	private void sendPciStatusRequest(AccessSession session) throws CBusNetworkException {
		setParameter(session, 0x42, 0x07);
	}

	@Override
	public final boolean isConnectable() 
	{
		return false;
	}

	@Override
	public final boolean refresh(AccessSession session, int mode) {
		boolean b = true;
		
		// With detection disabled, v3PciPresent keeps whatever value it already had. Detection
		// never changes the refresh result.
		if (allowV3Pci)
		{
			if (detectV3Pci(session)) 
			{
				SysEvent.emit(8, 763, baseNetwork.signature, "C-Bus PCI V3 or later detected at unit: " + Integer.toString(unitAddress)); 
				baseNetwork.v3PciPresent = true;
			}
			else
			{
				baseNetwork.v3PciPresent = false;
			}
		}
		
		b &= readIdentity(session);
		b &= readVersion(session);
		
		b &= readConfiguration(session, mode);
		b &= readOptions(session, mode);
		
		return b;
	}

	private boolean updateV3Status(AccessSession session) {
		if (allowV3Pci)
		{
			if (detectV3Pci(session)) 
			{
				SysEvent.emit(8, 763, baseNetwork.signature, "C-Bus PCI V3 or later detected at unit: " + Integer.toString(unitAddress)); 
				baseNetwork.v3PciPresent = true;
			}
			else
			{
				baseNetwork.v3PciPresent = false;
			}
		}
		return true;
	}

	@Override
	final public void refreshConfiguration(AccessSession session) {
		try {
			// Exceptions are discarded. If configurePci throws, the status request is skipped, but
			// the update signal is still sent.
			configurePci(session);
			this.sendPciStatusRequest(session);
		} catch (CBusNetworkException e){ }

		
		signalUpdate(session, 9);	
	}

	@Override
	final public void handleParameterChange(AccessSession session) {
		// Cached data is invalidated before reconfiguring, so reads taken during it do not reuse
		// stale values.
		invalidateData(2);
		SysEvent.emit(3, 853, this.signature, "PCI parameter change detected");
		
		try {
			configurePci(session);
			this.sendPciStatusRequest(session);
		} catch (CBusNetworkException e){  
		}

		signalUpdate(session, 9);
	}
	
	@Override
	final public void releaseLock(AccessSession session, boolean force) {
		// The force flag is ignored. The lock is always cleared.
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
