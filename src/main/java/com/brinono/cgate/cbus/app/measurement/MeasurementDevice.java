package com.brinono.cgate.cbus.app.measurement;

import com.brinono.cgate.sys.AddressSyntaxException;

import unnamed.AddressResolver;
import unnamed.AddressMatchSet;
import unnamed.ConfigProperty;
import unnamed.CommandResult;
import unnamed.CBusApplication;
import unnamed.ByteStringUtil;
import unnamed.CBusNetVar;

/**
 * A measurement device at one group address, holding up to 256 channels numbered 0..255 that are
 * created on first use.
 */
public class MeasurementDevice extends CBusNetVar
{
	// constants
	private static int MIN_CHANNEL = 0;
	private static int MAX_CHANNEL = 255;
	private static int CHANNEL_COUNT = MAX_CHANNEL - MIN_CHANNEL + 1;
	// data
	Channel[] channels = new Channel[CHANNEL_COUNT];
	
	
	/**
	 * Create a C-Bus objects representing a group measurement device.
	 * 
	 * @param deviceNumber
	 *            is the zero-relative index of this device in its network application.
	 * @param network
	 *            is the application owner of this device.
	 */
	public MeasurementDevice(int deviceNumber, CBusApplication network)
	{
		super(deviceNumber, network);
		attributes.add(channelsProperty);
		signature.setName(deviceNumber, network, false);
	}

	/**
	 * Return the zero-relative channel count on a measurement device.
	 * 
	 * @return the number of channels on a measurement device.
	 */
	public static int getChannelCount()
	{
		return CHANNEL_COUNT;
	}

	/**
	 * Return the Channel object at a specific location.
	 * 
	 * @param channelNumber
	 *            is the zero-relative address of the channel to be returned.
	 * @return the channel object or null if it does not exist.
	 */
	public final Channel getChannel(int channelNumber)
	{
		if (channelNumber >= 0 && channelNumber <= MAX_CHANNEL)
			return channels[channelNumber];
		else
			return null;
	}

	/**
	 * Get the object at a specific location.
	 * 
	 * @param channelNumber
	 *            is the address of the objection in the device array.
	 * @param required
	 *            indicates whether the object must be created if it does not exist.
	 * @return a channel object or null if it could not be found or created.
	 */
	public final Channel getOrCreateChannel(int channelNumber, boolean required)
	{
		Channel channel = null;
		if (channelNumber < MIN_CHANNEL || channelNumber > MAX_CHANNEL)
			return null;
		channel = channels[channelNumber];
		if (required && channel == null)
		{
			channel = new Channel(this, channelNumber);
			channels[channelNumber] = channel;
		}
		return channel;
	}

	// Parse string and return a single byte value
	private static int parseHexByte(String byteStr, int min, int max)

	{
		int x;
		if (byteStr == null || byteStr.length() <= 0)
			throw new NumberFormatException("no num");

		x = Integer.parseInt(byteStr, 16);
		if (x < min || x > max)
			throw new NumberFormatException("value out of range");

		return x;
	}

	/**
	 * Extract data from an incoming measurement data command and deliver it to a channel in this device.
	 * 
	 * @param data
	 *            is the string representation of a measurement data message, beginning at the opcode of the message.
	 * @param unit
	 *            is the C-Bus unit address from which the event is sent.
	 * @param resids
	 *            is the diagnostic result for this message.
	 */
	public final void publishData(String data, int unit, CommandResult resids)
	{
		// Record layout in hex characters: 0-1 type, 2-3 device, 4-5 channel, 6-7 units, 8-9
		// multiplier, 10-13 value. This needs at least 14 characters.
		int channelNumber = parseHexByte(data.substring(4, 6),
				MIN_CHANNEL, MAX_CHANNEL);
		int unitsCode = parseHexByte(data.substring(6, 8), 0, 255);
		// Multiplier and value are read through parseHexWord; no range check is applied to them
		// here.
		int multiplier = ByteStringUtil.parseSignedHex(data.substring(8, 10));
		int value = ByteStringUtil.parseSignedHex(data.substring(10, 14));
		Channel channel = channels[channelNumber];

		if (channel == null)
		{
			channel = new Channel(this, channelNumber);
			channels[channelNumber] = channel;
		}
		channel.publishMeasurement(application, unitsCode, multiplier, value,
				unit, resids);
		return;
	}

	/**
	 * Return a list of valid channel addresses in this measurement device node.
	 * 
	 * @return a list (string) of valid channel addresses in this device.
	 */
	public final String getChannelList()
	{
		String buf = "";
		for (int i = 0; i < CHANNEL_COUNT; i++)
		{
			if (channels[i] != null)
			{
				buf += Integer.toString(i) + ",";
			}
		}
		// Drops the trailing comma, so channels 0 and 4 give "0,4".
		if (buf.length() > 1)
			buf = buf.substring(0, buf.length() - 1);
		return buf;
	}

	/**
	 * Add channel addresses to an address writer object.
	 * 
	 * @param channelAddressString
	 *            is a string specifying the address to be added, or the wildcard "*".
	 * @param writer
	 *            receives the matching channels.
	 * @param indirect
	 *            is true if a missing channel is to be created.
	 * @exception AddressSyntaxException
	 *                is thrown if the <code>channelAddressString</code> argument does not describe a valid channel
	 *                that can be created in this context.
	 */
	public final void addressChannels(String channelAddressString,
			AddressMatchSet writer, boolean indirect)
			throws AddressSyntaxException
	{
		if (channelAddressString.equals("*"))
		{
			if (indirect)
			{
				// Creating every channel through a wildcard is refused; "*" matches only channels
				// that already exist.
				throw new AddressSyntaxException(
						"Can not create wildcard channels");
			}
			// Add channels to set if they already exist
			for (int i = 0; i < CHANNEL_COUNT; i++)
			{
				if (channels[i] != null)
					writer.add(channels[i]);
			}
			return;
		}

		int address = 0;

		try
		{
			address = AddressResolver.parseInRange(channelAddressString, MIN_CHANNEL, MAX_CHANNEL);
		}
		catch (NumberFormatException nfe)
		{
			throw new AddressSyntaxException("channel value out of range");
		}

		Channel channel;
		// Without indirect, a missing channel leaves channel null, and that null is still passed
		// to writer.add.
		if ((channel = getChannel(address)) == null && indirect)
		{
			channel = new Channel(this, address);
			channels[address] = channel;
		}
		writer.add(channel);
	}

	// ManagedObject attribute lists
	ConfigProperty channelsProperty = new ConfigProperty("Channels",
			"List of channels on this measurement device",
			2, 8, new ConfigProperty.AccessHandler()
			{
				public String onAccess()
				{
					return getChannelList();
				}
			}, "");

}
