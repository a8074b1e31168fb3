package com.brinono.cgate.cbus.dev;

import unnamed.ConfigProperty;

/**
 * channel of a DSI dimmer, reporting the DSI status of the channel.
 */

public class DSITerminal extends CBusDinProTerminal

{
	// last polled state for a channel
	int statusIndex = -1;

	// states for DSI dimmers
	private static int stateOk = 0;
	private static int stateNone = 0;
	private static int stateUnknown = 1;
	private static int stateLampFault = 2;
	private static int stateCurrentLimit = 3;
	private static int stateInvalid = -1;
	private static int stateMax = 3;

	// names associated with DSI dimmer states
	static String[] statusNames = new String[] { "OK", "Unknown", "LampFault", "CurrentLimit" };

	ConfigProperty channelStatus;

	// initialise basic channel
	public DSITerminal(CBusDSIDimmer unit, int number)

	{
		super(unit, number);

		channelStatus = new ConfigProperty("DSIChannelStatus", "DSI Status for this Channel", 2,
				8, new IntegerStringValueGetter()
				{
					public String getValue(Object arg)
					{
						return (getStatusText());
					}
				}, "Unknown");

		this.attributes.add(channelStatus);
	}

	/**
	 * get 0-based state index.<br>
	 */

	private int getStatusIndex()

	{
		return (statusIndex);
	}

	/**
	 * set 0-based state index.<br>
	 */

	public final void setStatusIndex(int pState)

	{
		// No range check is done here; getStatusText shows any value outside 0 to 3 as "Unknown".
		statusIndex = pState;
	}

	/**
	 * get printable status string.<br>
	 */

	private String getStatusText()

	{
		int i;

		// The initial -1 and any value above 3 give "Unknown". Values 0 to 3 index statusNames
		// directly.
		return ((i = statusIndex) < 0 || i > 3 ? "Unknown" : statusNames[i]);
	}
}
