/*
 * Represents one addressed unit on a C-Bus network. Its instance initializers register four
 * configuration properties (name, short name, class name and address) in the inherited attributes
 * list. Each property gets a handler bound to this unit.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;

public class NetworkUnit extends BaseObject {

	/**
	 * C-Bus unit address
	 */
	public int unitAddress;
	/**
	 * parent CBusNetwork
	 */
	public CBusBaseNetwork network;
	public String label = "";

	protected String namePrefix = "";

	/**
	 * Properties are created and registered in field order before any constructor body runs, so
	 * their handlers receive this while network and unitAddress are still unset.
	 */
	ConfigProperty nameProp = new ConfigProperty("Name", "The name of this object",
			2, 3,	new NameHandler(this), "unknown");
	{attributes.add(nameProp);}
	ConfigProperty shortNameProp = new ConfigProperty("ShortName", "The name of this object",
			2, 8, new ShortNameHandler(this), "unknown");
	{attributes.add(shortNameProp);}
	ConfigProperty classNameProp = new ConfigProperty("ClassName", "The name of the class that implements this unit or application",
			2, 8, new ClassNameHandler(this), "");
	{attributes.add(classNameProp);}
	IntegerSetting addressProp = new IntegerSetting("Address", "The C-Bus Address of this device",
			2, 8, new AddressHandler(this), 0, 0, 0);
	{attributes.add(addressProp);}

	public NetworkUnit() {
	}

	public NetworkUnit(int address, CBusBaseNetwork network)
	{
		setNetwork(network);
		setUnitAddress(address);
	}

	private void setNetwork(CBusBaseNetwork network)
	{
		// A null network leaves the field as it was, which is null for a new unit.
		if (network != null)
			this.network = network;
	}

	public final CBusBaseNetwork getNetwork() {
		return network;
	}

	/** Addresses outside 0..255 are ignored. */
	private void setUnitAddress(int address) {
		if (address >= 0 && address <= 255)
			unitAddress = address;
	}

	public final int getUnitAddress()
	{
		return unitAddress;
	}

	private String getNamePrefix()
	{
		return namePrefix;
	}

	public final String getNetworkName()
	{
		// Requires network to be set; getNetworkInfo instead returns null when it is missing.
		return network.name;
	}

	public String getLabel()
	{
		return label;
	}

	public String getNetworkInfo()
	{
		if (network != null)
			return network.getNetworkInfo();

		return null;
	}

    private String getTypeName()
    {
        return getClass().getName();
    }


}
