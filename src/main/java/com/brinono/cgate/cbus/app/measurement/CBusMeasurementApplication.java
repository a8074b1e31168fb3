package com.brinono.cgate.cbus.app.measurement;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.app.TagDBDynamics;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;

import unnamed.AddressResolver;
import unnamed.AddressMatchSet;
import unnamed.ConfigProperty;
import unnamed.CommandResultList;
import unnamed.CommandResult;
import unnamed.ByteStringUtil;
import unnamed.CBusNetVar;

/**
 * Holds up to 256 measurement devices indexed by their group (subnet) address; a slot stays null
 * until a device at that address is first addressed, received or sent to.
 */
public class CBusMeasurementApplication extends CBusBaseApplication
{
	// constants
	private static int MAX_GROUP = 256;
	/**
	 * Addresses run 0 to 255 inclusive, so the highest valid address is one less than the array
	 * size.
	 */
	private static int MAX_ADDRESS = MAX_GROUP - 1;
	private static int MIN_ADDRESS = 0;
	// data
	MeasurementDevice devices[] = new MeasurementDevice[MAX_GROUP];
	/**
	 * Nothing shown in this class reads or changes this count.
	 */
	private int pendingCount;
	/**
	 * Counts only devices made through ensureDevice; devices created by walkAddress,
	 * forwardToAddress, getOrCreateDevice or parseSalResponse are not counted here.
	 */
	private int createdCount;

	/**
	 * Does nothing; this application keeps no tag database dynamics.
	 */
	private static void setTagDynamics(TagDBDynamics dynamics)
	{
	}

	private static TagDBDynamics tagDynamics;

	/**
	 * Create a C-Bus measurement application object.
	 * 
	 * @param network
	 *            is the network which owns this application.
	 * @param avcode
	 *            is the application code.
	 * @param addrStr
	 *            is the string used to address this application.
	 * @param description
	 *            is brief summary describing the purpose of this application.
	 */
	public CBusMeasurementApplication(CBusBaseNetwork network, int avcode,
            String addrStr, String description)
	{
		super(network, avcode, addrStr, description);
		// Publishes the "Devices" list as an attribute of this application object.
		attributes.add(devicesProperty);
	}

	/**
	 * Write matching devices to an address match set.
	 * 
	 * @param addressString
	 *            is the device address or the wildcard "*".
	 * @param writer
	 *            receives the matching devices.
	 * @param indirect
	 *            is true if missing devices are to be created.
	 * @param netVarName
	 *            is a network variable name or null.
	 * @exception AddressSyntaxException
	 *                is thrown if {@code addressString} is an invalid syntax.
	 */
	@Override
	public final void validateAddress(String addressString, AddressMatchSet writer,
			boolean indirect, String netVarName) throws AddressSyntaxException
	{
		if (addressString.equals("*"))
		{
			if (indirect)
			{
				// Possibly create before locating devices for output
				for (int i = 0; i < MAX_GROUP; i++)
				{
					// With indirect set, every one of the 256 slots is filled, so the wildcard
					// always returns all 256 devices.
					createDeviceIfAbsent(i);
					if (devices[i] != null)
					{
						writer.add(devices[i]);
					}
				}
				return;
			}

			// Output existing devices
			for (int i = 0; i < MAX_GROUP; i++)
			{
				if (devices[i] != null)
					writer.add(devices[i]);
			}
			return;
		}

		// Parsing is bounded to MIN_ADDRESS..MAX_ADDRESS, so the array index below cannot go out
		// of range.
		int address = 0;

		try
		{
			address = AddressResolver.parseInRange(addressString, MIN_ADDRESS,
					MAX_ADDRESS);
		}
		catch (NumberFormatException nfe)
		{
			// A malformed or out-of-range address becomes a syntax error for the caller rather
			// than a NumberFormatException.
			throw new AddressSyntaxException(
					"Invalid temperature group address");
		}

		if (devices[address] != null)
		{
			writer.add(devices[address]);
		}
		else if (indirect)
		{
			// Both branches create the device the same way; netVarName does not change the result.
			if (netVarName != null)
			{
				MeasurementDevice device = new MeasurementDevice(address, this);
				devices[address] = device;
				writer.add(device);
			}
			else
			{
				MeasurementDevice device = new MeasurementDevice(address, this);
				devices[address] = device;
				writer.add(device);
			}

		}
	}

	/**
	 * Forward channel addresses of a device to an address match set.
	 * 
	 * @param groupAddress
	 *            is the device address or the wildcard "*".
	 * @param channelAddressString
	 *            is the string representation of the channel addresses or a wildcard.
	 * @param writer
	 *            receives the matching channels.
	 * @param indirect
	 *            is true if missing devices and channels are to be created.
	 * @exception AddressSyntaxException
	 *                is thrown if {@code groupAddress} is an invalid syntax.
	 */
	@Override
	public final void validateAddressPair(String groupAddress,
			String channelAddressString, AddressMatchSet writer,
			boolean indirect) throws AddressSyntaxException
	{
		if (groupAddress.equals("*"))
		{
			if (indirect)
			{
				// Creating a device at every address through a channel wildcard is refused; only
				// existing devices can be matched by "*".
				throw new AddressSyntaxException(
						"wildcard not availble in address");
			}

			// Output channels of existing devices
			for (int i = 0; i < MAX_GROUP; i++)
			{
				if (devices[i] != null)
					devices[i].addressChannels(channelAddressString, writer,
							indirect);
			}
			return;
		}

		int address = 0;

		try
		{
			address = AddressResolver.parseInRange(groupAddress, MIN_ADDRESS,
					MAX_ADDRESS);
		}
		catch (NumberFormatException nfe)
		{
			throw new AddressSyntaxException(
					"Invalid temperature group address");
		}

		MeasurementDevice device;
		// Without indirect, an unknown device address adds nothing to the writer and raises no
		// error.
		if ((device = devices[address]) != null)
		{
			device.addressChannels(channelAddressString, writer, indirect);
		}
		else if (indirect)
		{
			device = new MeasurementDevice(address, this);
			devices[address] = device;
			device.addressChannels(channelAddressString, writer, indirect);
		}
	}

	/**
	 * Set the application state before it is started.
	 * 
	 * @return always true.
	 */
	@Override
	public final boolean isEnabled()
	{
		// Reporting enabled also moves the application into state 3 as a side effect, so calling
		// this is not read-only.
		setState(3);
		return true;
	}

	/**
	 * Start the application.
	 */
	@Override
	public final void onStart()
	{
		setState(4);
	}

	/**
	 * Stop the application.
	 */
	@Override
	public final void onStop()
	{
		setState(2);
	}

	/**
	 * Ensure that a device is available.
	 * 
	 * @param address
	 *            is the address of the device to be added or ensured as a child of the application.
	 */
	private CBusNetVar ensureDevice(int address)
	{
		if (devices[address] == null)
		{
			// The missing-address event is logged only while the owning network is enabled, but
			// the device is still created either way.
			if (network.verboseLogging)
				SysEvent.log(3, 830, signature, "new enable net variable: address="
						+ Integer.toString(address)
						+ " not defined for this application.");
			createDeviceIfAbsent(address);
			if (devices[address] != null)
				incrementCreated();
		}
		// Returns the device whether it already existed or was just created.
		if (devices[address] != null)
			return devices[address];
		else
			return null;
	}

	/**
	 * Return the CBusNetVar object at a specific location.
	 * 
	 * @param address
	 *            is the zero-relative address of the object.
	 * @return the address object or null if it does not exist.
	 */
	@Override
	public final CBusNetVar findGroup(int address)
	{
		// Out-of-range addresses return null instead of throwing.
		if (address >= 0 && address < MAX_GROUP)
			return devices[address];
		else
			return null;
	}

	/**
	 * Get a measurement device by address, creating it if necessary.
	 * 
	 * @param address
	 *            is the address of the objection in the device array.
	 * @param required
	 *            indicates whether the object must be created if it does not exist.
	 * @return a measurement device or null if it could not be found or created.
	 */
	public final MeasurementDevice getOrCreateDevice(int address, boolean required)
	{
		MeasurementDevice measurementDevice = null;
		// Valid addresses are 0 to 255; anything else returns null even when required is true.
		if (address < 0 || address > 255)
			return null;
		measurementDevice = devices[address];
		if (required && measurementDevice == null)
		{
			measurementDevice = new MeasurementDevice(address, this);
			devices[address] = measurementDevice;
		}
		return measurementDevice;
	}

	/**
	 * Return the first zero-relative device address in this application.
	 */
	@Override
	public final int getMinGroups()
	{
		return 0;
	}

	/**
	 * Create an addressed object if it is not present.
	 * 
	 * @param address
	 *            is the address of the objection in the device array.
	 * @return true if the object was created.
	 */
	private synchronized boolean createDeviceIfAbsent(int address)
	{
		if (address < 0 || address > 255)
			return false;
		if (devices[address] != null)
			return false;
		devices[address] = new MeasurementDevice(address, this);
		return true;
	}

	/**
	 * Write the current state of this application to its event log.
	 */
	@Override
	public final void logState()
	{
		SysEvent.log(3, 701, signature, "state=" + getStateName());
	}

	/**
	 * Get a list of the device addresses defined in this application.
	 * 
	 * @return a string containing a comma-separated list of the addresses of all existing devices.
	 */
	public final String getDeviceList()
	{
		// Builds the list for the "Devices" property, for example "3,17,200". An empty application
		// gives "".
		String buf = "";
		for (int i = 0; i < MAX_GROUP; i++)
		{
			if (devices[i] != null)
			{
				buf += Integer.toString(i) + ",";
			}
		}
		// Removes the trailing comma. A single entry such as "5," has length 2, so it is trimmed
		// as well.
		if (buf.length() > 1)
			buf = buf.substring(0, buf.length() - 1);
		return buf;
	}

	/**
	 * Increase the count of variables created in this application.
	 */
	private final void incrementCreated()
	{
		createdCount++;
	}

	/**
	 * Parse a response in SAL sub-command format.
	 * 
	 * @param hexResponse
	 *            is the hex-encoded SAL sub-commands.
	 * @param srcUnit
	 *            is the unit-number of the C-bus device that responded.
	 * @param results
	 *            are the diagnostic results of the command execution.
	 * @return false if the response could not be parsed.
	 */
	@Override
	protected final boolean processResponse(String hexResponse, int srcUnit,
			CommandResult[] results)
	{
		int i = 0;
		int bytelen = hexResponse.length();
		CommandResultList observer = new CommandResultList(results);

		try
		{
			// Each measurement record is 14 hex characters (7 bytes). Trailing characters shorter
			// than a full record are ignored, and an empty response returns true.
			while (i <= bytelen - 14)
			{
				String salLevelStr = hexResponse.substring(i, i + 2);
				int salLevel = ByteStringUtil.firstByte(salLevelStr);
				// The second byte selects the device; a value outside 0..255 throws
				// NumberFormatException and the whole response is rejected.
				int salSubnetIdentifier = parseHexInRange(hexResponse
						.substring(i + 2, i + 4), 0, MAX_GROUP - 1);

				switch (salLevel)
				{
				// 0x0E is the only record type handled; any other type aborts parsing. Records
				// already published before it stay published.
				case 0x0E:
					MeasurementDevice dx = devices[salSubnetIdentifier];
					if (null == dx)
					{
						createDeviceIfAbsent(salSubnetIdentifier);
						dx = devices[salSubnetIdentifier];
					}
					// The full remaining tail is passed on; publishData reads only its first 14
					// characters.
					dx.publishData(hexResponse.substring(i), srcUnit,
							observer.next());
					i += 14;
					break;
				default:
					SysEvent.log(4, 824, signature, "unknown SAL command: "
							+ hexResponse);
					return false;
				}
			}
		}
		catch (NumberFormatException ex)
		{
			SysEvent.log(4, 824, signature, "bad SAL response: "
					+ hexResponse);
			return false;
		}
		catch (Exception ex)
		{
			SysEvent.log(4, 824, signature, "bad SAL response: "
					+ hexResponse);
			return false;
		}
		return true;
	}

	/**
	 * Return the number of addresses defined in this application.
	 * 
	 * @return the number of addressable device elements.
	 */
	@Override
	public final int getChannelCount()
	{
		return MAX_GROUP;
	}

	/**
	 * Method sends a CBus Measurement Data Command to a specific channel in a measurement device.
	 * 
	 * @param channelObject
	 *            is the object reference of the channel to which the measurement data is sent.
	 * @param value
	 *            is the value of the measured item.
	 * @param multiplier
	 *            is the multiplier to be applied to 'value' in order to get the actual value.
	 * @param unitsCode
	 *            is the code identifier of the unit in which the current 'value' is measured.
	 * @exception MethodException
	 *                is thrown if this method is unsuccessfully executed or one of its parameters is invalid.
	 */
	public final void sendMeasurement(Channel channelObject, int value,
			int multiplier, int unitsCode, CommandResult results)
			throws MethodException
	{
		// Value must fit a signed 16-bit word (-32768..32767) and multiplier a signed byte
		// (-128..127). The non-short-circuit | operators still evaluate both sides.
		if (value < Short.MIN_VALUE | value > Short.MAX_VALUE)
			throw new MethodException("bad measurement value: "
					+ Integer.toString(value));
		if (multiplier < Byte.MIN_VALUE | multiplier > Byte.MAX_VALUE)
			throw new MethodException("bad multiplier value: "
					+ Integer.toString(multiplier));
		if (unitsCode < 0 | unitsCode > 255)
			throw new MethodException("bad units identifer: "
					+ Integer.toString(unitsCode));
		if (channelObject == null)
			throw new MethodException(
					"could not access an object for channel.");
		// Despite its name, this returns the channel's owning device.
		MeasurementDevice device = channelObject.getDevice();
		if (device == null)
			throw new MethodException(
					"could not access an object for device.");
		CBusMeasurementDataCommand measurementDataCommand = new CBusMeasurementDataCommand(
				results);
		measurementDataCommand.attach(contextFromMessage(results),
				network);
		// The device and channel numbers are taken from the existing objects; unlike
		// sendMeasurementData, nothing is created here.
		measurementDataCommand.setData(unitAddress, device
				.getIndex(), channelObject.channelNumber, unitsCode,
				multiplier, value);
		try
		{
			measurementDataCommand.send();
		}
		catch (CBusCommandException e)
		{
			// The failure is reported through the exception's own reporting first, then rethrown
			// as a MethodException for the method-call layer.
			e.report();
			throw new MethodException(e.getMessage());
		}
		return;
	}

	/**
	 * Method sends a CBus Measurement Data Command to a specific channel in a measurement device.
	 * 
	 * @param deviceNumber
	 *            A decimal byte number ( 0 to 255 ) which is the sub-net identifier of the measurement device
	 *            to be sent this message.
	 * @param channelNumber
	 *            A decimal byte number ( 0 to 255 ) which is the channel number in the measurement device to
	 *            be sent this message.
	 * @param unitsCode
	 *            A decimal byte number ( 0 to 255 ) which is the code identifier of the unit in which the
	 *            current 'value' is measured.
	 * @param multiplier
	 *            is the multiplier ( -128 to 127 ) to be applied to 'value' in order to get the actual value.
	 * @param value
	 *            is the value of the measured item.
	 * @exception MethodException
	 *                is thrown if this method is unsuccessfully executed or one of its parameters is invalid.
	 */
	private void sendMeasurementData(int deviceNumber, int channelNumber,
			int unitsCode, int multiplier, int value, CommandResult results)
			throws MethodException
	{
		if (deviceNumber < 0 | deviceNumber > 255)
			throw new MethodException("bad device number: "
					+ Integer.toString(deviceNumber));
		if (channelNumber < 0 | channelNumber > 255)
			throw new MethodException("bad channel number: "
					+ Integer.toString(channelNumber));
		if (unitsCode < 0 | unitsCode > 255)
			throw new MethodException("bad units identifer: "
					+ Integer.toString(unitsCode));
		if (multiplier < Byte.MIN_VALUE | multiplier > Byte.MAX_VALUE)
			throw new MethodException("bad multiplier value: "
					+ Integer.toString(multiplier));
		if (value < Short.MIN_VALUE | value > Short.MAX_VALUE)
			throw new MethodException("bad measurement value: "
					+ Integer.toString(value));
		// Sending to a device or channel that does not exist yet creates it, so later lookups and
		// wildcard lists include it.
		MeasurementDevice device = getOrCreateDevice(deviceNumber, true);
		if (device == null)
			throw new MethodException(
					"could not access an object for device:"
							+ Integer.toString(deviceNumber));
		Channel channel = device.getOrCreateChannel(channelNumber,
				true);
		if (channel == null)
			throw new MethodException(
					"could not access an object for channel:"
							+ Integer.toString(channelNumber));

		CBusMeasurementDataCommand measurementDataCommand = new CBusMeasurementDataCommand(
				results);
		measurementDataCommand.attach(contextFromMessage(results), network);
		measurementDataCommand.setData(unitAddress, deviceNumber, channelNumber,
				unitsCode, multiplier, value);
		try
		{
			measurementDataCommand.send();
		}
		catch (CBusCommandException e)
		{
			e.report();
			throw new MethodException(e.getMessage());
		}
		return;
	}

	// ManagedObject attribute lists
	ConfigProperty devicesProperty = new ConfigProperty("Devices",
			"List of measurement devices in this application",
			2, 8, new ConfigProperty.AccessHandler()
			{
				public String onAccess()
				{
					return getDeviceList();
				}
			}, "");

}
