/*
 * Models a first-generation bridge unit that links its network to a remote one. attach() and
 * detach() record the remote network and add or remove this unit's address as a bridge on it.
 * validateAll() runs the unit checks and, through updateRoute(), refreshes the stored tunnel
 * header and seven path addresses. The path getters and the TunnelPath and FarSide properties read
 * only that stored state, so they show the last successful read.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;

import unnamed.AccessSession;
import unnamed.AttributeGetter;
import unnamed.BridgeUnit;
import unnamed.ConfigProperty;
import unnamed.ReplyPacket;
import unnamed.UnitSeekState;

public class CBus1Bridge extends CBusUnit implements BridgeUnit {
	/**
	 * Parent network
	 */
	CBusBaseNetwork	network = null;
	/**
	 * Only the full constructor assigns this, so a unit built with the two-argument constructor
	 * never reports far side.
	 */
	private boolean		farSide = false;
	private boolean pendingFlag;
	CBusBaseNetwork parentNetwork;

	public CBus1Bridge(CBusNetwork network, int unitAddress, String unitTypeName, String firmwareVersionStr, int patchTimeAsDate, int packedVersion, int patchTimeAsTOD)
	{
		super(network, unitAddress, unitTypeName, firmwareVersionStr, patchTimeAsDate, packedVersion, patchTimeAsTOD);

		// tunnelPathSetting is already built here, because field initialisers run after super()
		// returns and before the rest of the constructor body.
		attributes.add(this.tunnelPathSetting);

		this.farSideSetting			= new ConfigProperty("FarSide", "The name of the network the far side of this bridge", 2,
										8, new AttributeGetter() {
			@Override
			public String get() {
				if (CBus1Bridge.this.farSide && CBus1Bridge.this.network != null)
				{
					String netName = CBus1Bridge.this.network.name;
					return netName == null ? "(unknown)" : netName;
				}
				return "(unknown)";
			}
		}, "(unknown)");
		attributes.add(this.farSideSetting);

		// The FarSide getter reads this flag only when it is called, so setting the flag last is
		// fine. "BRIDGE1N" and "bridge2f" give true because case is ignored, while "BRIDGE2N"
		// gives false.
		this.farSide	= unitTypeName.equalsIgnoreCase("BRIDGE1N") || unitTypeName.equalsIgnoreCase("BRIDGE2F");
	}

	public CBus1Bridge(int unitAddress, CBusNetwork network)
	{
		super(unitAddress, network);
		attributes.add(this.tunnelPathSetting);
		this.farSideSetting			= new ConfigProperty("FarSide", "The name of the network the far side of this bridge", 2,
										8, new AttributeGetter() {
		@Override
			public String get() {
				if (CBus1Bridge.this.farSide && CBus1Bridge.this.network != null)
				{
					String netName = CBus1Bridge.this.network.name;
					return netName == null ? "(unknown)" : netName;
				}
				return "(unknown)";
			}
		}, "(unknown)");
		attributes.add(this.farSideSetting);
	}

	@Override
	public final boolean attach(CBusBaseNetwork network, boolean asnyc) {
		// Only an asynchronous attach can be refused, and only while the unit is not in state 3.
		// Otherwise the network is stored and this unit's address is registered with it.
		if (!this.isState(3) && asnyc)
			return false;
		else {
			this.network		= network;
			network.addBridge(this.unitAddress);
			return true;
		}
	}
	@Override
	public final void detach() {
		if (this.network != null)
			this.network.removeBridge();
		this.network	= null;
	}

	@Override
	public final boolean isFarSide() { return this.farSide; }

	@Override
	public final CBusBaseNetwork getRemoteNetwork() { return this.network; }

	@Override
	public final boolean validateAll(AccessSession session, int verifyMode) {
		boolean checkOk = true;

		// &= and the final & run every check even after one fails, and the result is true only if
		// all six checks pass.
		checkOk &= this.readApplications(session);
		checkOk &= this.refreshUnitKey(session);
		checkOk &= this.checkNetworkLevel(session, verifyMode);
		checkOk &= this.checkArea(session, verifyMode);
		checkOk &= this.updateRoute(session);
		return checkOk & this.checkVersion(session, verifyMode);
	}

	/**
	 * Bridge tunnelling routing header bitmask field. Bit 0 enables
	 * tunnelling, bits 1-3 hold the length of the path in pathAddresses
	 */
	private int pathHeader = 0;
	/**
	 * Bridge tunnelling routing addresses (where relevant). Always contains
	 * 7 integers.
	 */
	private int[] pathAddresses = {0xFF,0xFF,0xFF,0xFF,0xFF,0xFF,0xFF};
	/**
	 * Reads the tunnelling header and path from the unit, marking the unit as
	 * changed when any of them differ from the stored values
	 */
	private boolean updateRoute(AccessSession session) {
		// Element 0 is the header and elements 1 to 7 are the addresses, so at least eight values
		// must come back. A null result leaves the stored route untouched.
		int[] pathInfo = this.readRegisters(session, 0x30, 0x08);
		if (pathInfo == null)
			return false;
		if (this.pathHeader != pathInfo[0]) {
			this.pathHeader = pathInfo[0];
			this.incrementChangeCount();
		}
		for (int i = 0; i < 7; i++) {
			// Each differing value bumps the change count separately. For example, a changed
			// header plus three changed addresses gives four bumps.
			if (this.pathAddresses[i] != pathInfo[i + 1]) {
				this.incrementChangeCount();
				this.pathAddresses[i] = pathInfo[i + 1];
			}
		}
		return true;
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final String getPathString() {
		String result = "";
		// Prints all seven slots whatever the path length. Before any read, the output is
		// "255,255,255,255,255,255,255".
		for (int i = 0; i < 6; i++)
			result += Integer.toString(this.pathAddresses[i]) + ",";
		return result + Integer.toString(this.pathAddresses[6]);
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[] getPath() { return this.pathAddresses; }
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int getPathLength() { return this.pathHeader >> 1 & 0x07; }
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final int[] getPathCopy() {
		int pathLength;
		// The length is header bits 1-3, since the shift binds before &. For example, header 0x07
		// gives length 3 with tunnelling on, so the copy holds the first three addresses. A length
		// of 0 gives null, not an empty array.
		if ((pathLength = this.getPathLength()) == 0)
			return null;
		else {
			int[] result = new int[pathLength];
			for (int i = 0; i < pathLength; i++)
				result[i] = this.pathAddresses[i];
			return result;
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isTunnelEnabled() { return (this.pathHeader & 0x01) != 0; }
	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean hasPath() { return this.getPathLength() > 0; }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void forward(int destinationAddress, ReplyPacket reply, int replyMode) {
		UnitSeekState.forward(this, destinationAddress, reply);
	}

	ConfigProperty farSideSetting;

	ConfigProperty tunnelPathSetting = new ConfigProperty("TunnelPath", "The tunneling path for this bridge", 2, 8, new AttributeGetter() {
		public String get()
		{
			int[] path = getPath();
			int length = getPathLength();
			String result;
			if (length == 0)
				result = "No Unit Path";
			else {
				String netName;
				if (network == null) {
					netName = "(detached)";
				} else {
					netName = network.name;
					if (netName == null)
						netName = "";
					else
						netName += ": ";
				}
				result = netName;
				// For network "Main" and path 12, 34 this gives "Main: 12 -> 34". A detached
				// bridge gives "(detached)12 -> 34", and a null name gives just "12 -> 34".
				for (int i = 0; i < length - 1; i++) {
					result += "" + path[i] + " -> ";
				}
				result = result + "" + path[(length - 1)];
			}
			return result;
		}
	}, "(unknown)");

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final boolean isBridgeType(AccessSession session) {
		// Re-reads the version string from the unit first. If it cannot be read, the unit does not
		// count as a bridge.
		readVersionString(session);
		if (this.versionString == null)
			return false;
		else {
			return (this.versionString.charAt(0) == '3');
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public final void setParentNetwork(CBusBaseNetwork network){
		// Stored apart from network, which attach() sets and which the getters and properties use.
		this.parentNetwork	= network;
	}
}
