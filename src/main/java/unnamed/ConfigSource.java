package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusNetworksBadParameterException;
import com.brinono.cgate.cbus.core.CBusNetworksCantStartException;
import com.brinono.cgate.cbus.core.CBusNetworksException;
import com.brinono.cgate.cbus.core.CBusNetworksNoClassException;
import com.brinono.cgate.cbus.core.CBusNetworksOperatingException;
import com.brinono.cgate.cbus.net.CBusBridgeNetwork;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Observer;
import java.util.Vector;

/**
 * Holds the C-Bus networks of a project.
 */
public final class ConfigSource extends BaseObject
{
	/** The list of networks configured */
	public Vector<CBusBaseNetwork> networks = new Vector<CBusBaseNetwork>();
	/** The networks indexed by name */
	public Hashtable<String, CBusBaseNetwork> networksByName = new Hashtable<String, CBusBaseNetwork>();

	/** Associated project */
	public Project project = null;

	/**
	 * Constructs a new ConfigSource Object.
	 *
	 * @param hP the project the networks belong to
	 */
	public ConfigSource(Project hP)
	{
		// networksSetting is a field initializer, so it is already built when this body runs. Its
		// handler was created before project was assigned.
		attributes.add(networksSetting);
		this.project = hP;
		super.signature.setName("cbus", hP, false);
	}

	/**
	 * Observers for networks being created.
	 */
	private NetworkObservable ifaceObservable = new NetworkObservable(
			this, (byte) 0);

	/**
	 * Add an observer for networks being created.
	 */
	private void addNetworkObserver(Observer tests)
	{
		this.ifaceObservable.addObserver(tests);
	}

	/**
	 * Removes an observer for networks being created.
	 */
	private void removeNetworkObserver(Observer tests)
	{
		ifaceObservable.deleteObserver(tests);
	}

	/**
	 * Notify observers of a network being added.
	 *
	 * @param iface The network added
	 */
	private void notifyNetworkAdded(CBusBaseNetwork iface) {
		// java.util.Observable only notifies observers after setChanged, so each notify must be
		// preceded by it.
		ifaceObservable.setChanged();
		ifaceObservable.notifyObservers(iface);
	}
	/**
	 * Observers for database changes.
	 */
	public NetworkObservable dblocalObservable = new NetworkObservable(this, (byte) 0);

	/**
	 * Add an observer for database changes.
	 */
	private void addDatabaseObserver(Observer tests) {
		dblocalObservable.addObserver(tests);
	}

	/**
	 * Removes an observer for database changes.
	 */
	private void removeDatabaseObserver(Observer tests) {
		dblocalObservable.deleteObserver(tests);
	}

	/**
	 * Notify observers that the database has changed.
	 */
	private void notifyDatabaseChanged() {
		dblocalObservable.setChanged();
		dblocalObservable.notifyObservers();
	}

	/**
	 * Observers for networks being removed.
	 */
	private NetworkObservable ifaceStartable = new NetworkObservable(this, (byte) 0);

	/**
	 * Add an observer for networks being removed.
	 */
	private void addChangeObserver(Observer tests) {
		ifaceStartable.addObserver(tests);
	}

	/**
	 * Removes an observer for networks being removed.
	 */
	private void removeChangeObserver(Observer tests) {
		ifaceStartable.deleteObserver(tests);
	}

	/**
	 * Notify observers that a network has been removed.
	 */
	public void notifyNetworkChanged(CBusBaseNetwork iface) {
		// Used for removals: both removeNetwork and removeAllNetworks call it.
		ifaceStartable.setChanged();
		ifaceStartable.notifyObservers(iface);
	}

	/**
	 * Start all networks.
	 */
	public final void startAll()
	{
		for (Enumeration e = networks.elements(); e.hasMoreElements();)
		{
			CBusBaseNetwork network = null;

			network =  (CBusBaseNetwork) e.nextElement();

			try {
				// A failing network is logged and the loop continues with the rest.
				network.attach((ClockFixListener) null);
			} catch (CBusNetworkException e2) {
				SysEvent.log(1, 922, signature, e2.getMessage());
			}
		}
	}

	/**
	 * Load the list of networks from the networks file.
	 *
	 * @throws CBusNetworksException Thrown if there is no project or the file holds a bad token.
	 */
	public final void loadNetworksFromFile()
	throws CBusNetworksException
	{
		if (project == null)
		{
			throw new CBusNetworksException("Can't find project");
		}
		String networksFile = project.getNetworksFile();

		try
		{
			// The file is resolved against the config-path setting, defaulting to "config".
			File networksFullPath = new File(GlobalConfig.get("config-path", "config"), networksFile);
			StreamTokenizer configFile = new StreamTokenizer(new FileReader(networksFullPath));
			int token;

			configFile.resetSyntax();
			// Bytes 0 to 32 separate words, 33 to 255 form words, and '#' comments out the rest of
			// a line. Line ends are tokens, so an entry is the first three words of a line and the
			// rest of the line is skipped. The primary field is not read; null is passed.
			configFile.whitespaceChars(0, 32);
			configFile.wordChars(33, 255);
			configFile.commentChar('#');
			configFile.eolIsSignificant(true);

			// each entry is: name type address
			while ((token = configFile.nextToken()) != StreamTokenizer.TT_EOF)
			{
				if (token == StreamTokenizer.TT_EOL)
				{
					continue;
				}
				if (token != StreamTokenizer.TT_WORD)
				{
					throw new CBusNetworksBadParameterException("Bad token in networks file");
				}
				String networkName = configFile.sval;

				token = configFile.nextToken();
				if (token == StreamTokenizer.TT_EOF)
				{
					// An incomplete entry at end of file is dropped and loading stops without
					// error.
					return;
				}
				if (token != StreamTokenizer.TT_WORD)
				{
					throw new CBusNetworksBadParameterException("Bad token in networks file");
				}
				String networkType = configFile.sval;

				token = configFile.nextToken();
				if (token == StreamTokenizer.TT_EOF)
				{
					return;
				}
				if (token != StreamTokenizer.TT_WORD)
				{
					throw new CBusNetworksBadParameterException("Bad token in networks file");
				}
				// A failure here propagates and stops loading. Networks created earlier in the
				// file stay registered.
				createNetwork(networkName, networkType, configFile.sval, null);
				while ((token = configFile.nextToken()) != StreamTokenizer.TT_EOL && token != StreamTokenizer.TT_EOF)
				{
				}
			}
		}
		catch (IOException e)
		{
			// IO failures such as a missing file are logged, not thrown.
			SysEvent.log(1, 931, signature, networksFile);
		}
	}

	/**
	 * Create a network.
	 *
	 * @param instanceId   Name of the network to create.
	 * @param networkType  Type of the network.
	 * @param networkArgs  Network address.
	 * @param primary      Additional network parameter.
	 * @throws CBusNetworksException Thrown if the network cannot be created or its name is in use.
	 */
	public final CBusBaseNetwork createNetwork(String instanceId, String networkType, String networkArgs, String primary) throws CBusNetworksException
	{
		CBusBaseNetwork network = null;
		Class networkClass = loadNetworkClass(networkType);

		try
		{
			Constructor cob = networkClass.getDeclaredConstructor(new Class[]{Project.class, String.class, String.class, String.class, String.class});
			// Any reflection failure, including an exception inside the network constructor, is
			// reported as CBusNetworksCantStartException.
			network = (CBusBaseNetwork) cob.newInstance(new Object[]{project, networkType, networkArgs, instanceId, primary});
		} catch (Exception e)
		{
			throw new CBusNetworksCantStartException("Unable to start network class:" + networkClass.getName() + " (" + e.toString() + ")");
		}

		// A null name still builds the network and notifies observers, but it is not added to
		// either collection.
		if (instanceId != null)
		{
			CBusBaseNetwork existing;
			// put returns the earlier entry. Restoring it keeps the original network under that
			// name, and the new object is discarded.
			if ((existing = networksByName.put(instanceId, network)) != null)
			{
				// restore the network that already had this name
				networksByName.put(instanceId, existing);
				throw new CBusNetworksException("Network name already in use");
			}

			networks.add(network);
			SysEvent.log(5, 742, network.signature,"Network created type=" + networkType + " address=" + networkArgs);
		}

		//Notify observers, interface has been created
		notifyNetworkAdded(network);

		return network;
	}

	/** Updates an existing network object, replacing it if its type changes.
	 *
	 * @param network
	 * @param instanceId
	 * @param networkType
	 * @param networkArgs
	 * @param primary
	 * @return the updated or replacing network
	 * @throws CBusNetworksException
	 */
	public final CBusBaseNetwork updateNetwork(CBusBaseNetwork network, String instanceId, String networkType, String networkArgs, String primary) throws CBusNetworksException {

		if (network == null) {
			throw new CBusNetworksException("Network object is null.");
		}

		//No point trying to change anything if nothing differs
		if (network.name.equals(instanceId) && network.type.equals(networkType) && network.address.equals(networkArgs) && (null == network.primary ? null == primary : network.primary.equals(primary))) {
			return network;
		}

		if (instanceId != null && !instanceId.equals(network.name) && networksByName.containsKey(instanceId)) {
			throw new CBusNetworksException("Network name already in use");
		}

		Class networkClass = loadNetworkClass(networkType);

		//The existing network object still has the same network type, do not delete and re-create the object
		//just update the existing object
		if (network.getClass().equals(networkClass)) {
			try {
				network.close(null);
			} catch (CBusNetworkException cgateNetworkException) {
			}
			String oldName = network.name;
               network.setName(instanceId);
			networksByName.remove(oldName);
			if (instanceId != null) {
				networksByName.put(instanceId, network);
			}
			network.type = networkType;
			network.setAddress(networkArgs);
			network.primary = primary;
			SysEvent.log(5, 742, network.signature, "Network modified type=" + networkType + " address=" + networkArgs);
		} else {
			try {
				network.close(null);
			} catch (CBusNetworkException cgateNetworkException) {
			}

			//Delete existing network object and create a new one to replace it
			try {
				// removeNetwork requires state "closed". If close failed, removal throws, and the
				// cause is replaced by the message below.
				removeNetwork(network);
				network = createNetwork(instanceId, networkType, networkArgs, primary);
			} catch (CBusNetworksException cgateNetworkException) {
				throw new CBusNetworksException("Unable to replace network object.");
			}
		}
		return network;
	}

	/**
	 * Delete all the networks.
	 */
	public final void removeAllNetworks()
	{
		// Iterator.remove is used so removal during iteration does not throw
		// ConcurrentModificationException. Network state is not checked here, and null entries
		// stay in the list.
		for (Iterator i = networks.iterator(); i.hasNext();)
		{
			CBusBaseNetwork network;

			network = (CBusBaseNetwork) i.next();
			if (null != network)
			{
				networksByName.remove(network.name);
				i.remove();
				SysEvent.log(5, 743, network.signature, "Network deleted");
				notifyNetworkChanged(network);
			}
		}
	}

	/**
	 * Delete a network based on its name.
	 *
	 * @param name The name of the network to delete.
	 * @throws CBusNetworksException Thrown if a network cannot be found.
	 */
	private void deleteNetworkByName(String name)
	throws CBusNetworksException {
		if (name == null) {
			throw new CBusNetworksException("No network name");
		}

		// An unknown name yields null, which removeNetwork reports as "Network not found".
		removeNetwork(networksByName.get(name));
	}
	/**
	 * Delete a network. Throws an exception if the network cannot be removed (not closed yet).
	 *
	 * @param networkToDelete The network to delete.
	 * @throws CBusNetworksException Thrown if a network cannot be found.
	 */
	public final void removeNetwork(CBusBaseNetwork networkToDelete)
	throws CBusNetworksException
	{
		if (networkToDelete == null)
		{
			throw new CBusNetworksException("Network not found");
		}

		// don't remove the network if open
		if (!networkToDelete.interfaceState.equals("closed"))
		{
			throw new CBusNetworksOperatingException("network is operating");
		}
		//Remove the Network from the Networks and Hashtable
		networksByName.remove(networkToDelete.name);
		networks.removeElement(networkToDelete);

		SysEvent.log(5, 743, networkToDelete.signature, "Network deleted");

		notifyNetworkChanged(networkToDelete);
	}

	/**
	 * Load the class to run the network.
	 *
	 * @param nTable The type of the network to load. This may be the name of a class, or it could be
	 *               the short name of the network type.
	 * @return A Class object for the network.
	 * @throws CBusNetworksNoClassException
	 *          Thrown if the class could not be loaded for any reason.
	 */
	private static Class<?> loadNetworkClass(String nTable)
	throws CBusNetworksNoClassException
	{
		Class<?> networkClass = null;
		String className = null;

		// A type containing a dot is taken as a full class name. Otherwise "bridge" becomes
		// com.brinono.cgate.cbus.net.CBusBridgeNetwork. An empty type throws
		// StringIndexOutOfBoundsException at charAt(0).
		if (nTable.indexOf('.') >= 0)
		{
			className = nTable;
		} else
		{
			// Locale.ENGLISH keeps the lowercasing independent of the default locale.
			className = Character.toUpperCase(nTable.charAt(0)) + nTable.substring(1, nTable.length()).toLowerCase(Locale.ENGLISH);
			className = "com.brinono.cgate.cbus.net.CBus" + className + "Network";
		}

		try
		{
			networkClass = Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			throw new CBusNetworksNoClassException("Unable to load class:" + className + " for network type:" + nTable + " (" + e.getMessage() + ")");
		}
		return networkClass;
	}

	/**
	 * @return A comma separated list of the network names.
	 */
	public final String getNetworkNames()
	{
		// An empty list gives "". Two networks a and b give "a,b".
		String names = "";
		CBusBaseNetwork network = null;
		for (Enumeration e = networks.elements(); e.hasMoreElements();)
		{
			network =  (CBusBaseNetwork) e.nextElement();
			names = names + network.name;
			if (e.hasMoreElements())
			{
				names += ",";
			}
		}

		return names;
	}

	/**
	 * @return The number of networks.
	 */
	private int getNetworkCount()
	{
		return networks.size();
	}

	/**
	 * @return The list of networks.
	 */
	public final Vector<CBusBaseNetwork> getNetworkList()
	{
		// Returns the live Vector. Changes made through it bypass networksByName.
		return networks;
	}

	/**
	 * Retrieve a network by its specified name.
	 *
	 * @param networkName Name of the network to retrieve.
	 * @return The specified network.
	 */
	public final ManagedObject getNetworkByName(String networkName)
	{
		if (networkName == null)
		{
			return null;
		}
		return networksByName.get(networkName);
	}

	/**
	 * @return The number of running networks.
	 */
	public final int countRunningNetworks() {
		int count = 0;
		CBusBaseNetwork cbusnet;
		for (Enumeration e = networks.elements(); e.hasMoreElements();) {
			cbusnet =  (CBusBaseNetwork) e.nextElement();
				// Case-insensitive, so "Running" also counts.
				if (cbusnet.interfaceState.equalsIgnoreCase("running")) {
					++count;
				}				
		}
		return count;
	}


	/**
	 * Shut down all networks.
	 */
	public final void closeAll() {
		CBusBaseNetwork network = null;

		for (Enumeration e = networks.elements(); e.hasMoreElements();) {
			network =  (CBusBaseNetwork) e.nextElement();
			try {
				// A failing close is logged and the remaining networks are still closed.
				network.close(null);
			} catch (CBusNetworkException e2) {
				SysEvent.log(1, 923, signature, e2.getMessage());
			}
		}
	}

	/**
	 * Load the list of networks from the file or the database, as configured.
	 */
	public final void loadNetworks() {
		// The database is the default. Only "file", in any case, selects the networks file.
		if (project.getConfigValue("network.source", "db").equalsIgnoreCase("file")) {
			try {
				loadNetworksFromFile();
			} catch (CBusNetworksBadParameterException e) {
				SysEvent.log(1, 932, signature, "bad token in networks file");
			} catch (CBusNetworksException e) {
				SysEvent.log(1, 936, signature, e.getMessage());
			}
		} else {
			try {
				loadNetworksFromDb((ClockFixListener) null);
			} catch (CBusNetworksBadParameterException e) {
				SysEvent.log(1, 932, signature, e.getMessage());
			} catch (CBusNetworksException e) {
				SysEvent.log(1, 936, signature, e.getMessage());
			}
		}
	}

	/**
	 * Save all the networks to the database.
	 *
	 * @throws CBusNetworksException Thrown if an error occurs while writing the database.
	 */
	public final void saveNetworksToDb() throws CBusNetworksException {
		if (project == null) {
			throw new CBusNetworksException("Can't find project");
		}
		TagDatabase database = project.getTagDatabase();

		if (database == null) {
			throw new CBusNetworksException("No database for project");
		}

		// Observers are notified only when the database accepted the update.
		if (!database.applyNetworkInterfaces(this)) {
			throw new CBusNetworksException("Error updating networks");
		}
		notifyDatabaseChanged();
	}

	/**
	 * Save all the networks to the networks file.
	 *
	 * @throws CBusNetworksException Thrown if an error occurs while writing the file.
	 */
	public final void saveNetworksToFile() throws CBusNetworksException {
		if (project == null) {
			throw new CBusNetworksException("Can't find project");
		}

		String networksFile = project.getNetworksFile();
		//Delete backup and keep the current file as the new backup
		File backupFile = new File(GlobalConfig.get("config-path", "config"), networksFile + ".0");
		backupFile.delete();
		File networksFileReference;

		networksFileReference = new File(GlobalConfig.get("config-path", "config"), networksFile);
		networksFileReference.renameTo(backupFile);

		PrintWriter fileWriter;

		try {
			// If opening fails after the rename, the previous content survives only in the backup.
			fileWriter = new PrintWriter(new FileWriter(networksFileReference));
		} catch (IOException e) {
			throw new CBusNetworksException("Can not write file");
		}

		Project ch = this.project;
		String pPath = ch.name; 
		String date = new Date().toString(); // For current date
		String version = AppInfo.getVersion();

		fileWriter.println("#");
		fileWriter.println("# C-Gate Server Networks file");
		fileWriter.println("# Project:" + pPath);
		fileWriter.println("# Written:" + date);
		fileWriter.println("# C-Gate Version:" + version);
		fileWriter.println("#");

	
		CBusBaseNetwork network = null;

		for (Enumeration e = networks.elements(); e.hasMoreElements();) {
			network =  (CBusBaseNetwork) e.nextElement();
			String nNet = network.name;
			String comments = network.getType();
			String nAddr = network.getAddress();
			String primTxt = network.getPrimary();
			// A null primary is written as an empty last field, so the line ends with a tab.
			if (primTxt == null) {
				primTxt = "";
			}
			// Tabs count as whitespace for the loader, which reads the first three fields of each
			// line.
			String eol11 = nNet + "\t" + comments + "\t" + nAddr + "\t" + primTxt;
			fileWriter.println(eol11);
		}

		fileWriter.close();
	}

	/**
	 * Load the list of networks from the database.
	 *
	 * @param message passed on to the database
	 * @throws CBusNetworksException Thrown if there is no project or no database.
	 */
	public final void loadNetworksFromDb(ClockFixListener message) throws CBusNetworksException {

		if (project == null) {
			throw new CBusNetworksException("Can't find project");
		}
		TagDatabase database = project.getTagDatabase();

		if (database == null) {
			throw new CBusNetworksException("No database for project");
		}

		database.startNetworks(this, message);
	}

	/**
	 * @return Returns the networks.
	 */
	public final List<CBusBaseNetwork> getNetworks() {
		return networks;
	}

	/**
	 * Rename an existing network.
	 *
	 * @param n        Network to rename.
	 * @param newName  New name of the network.
	 * @param h        for error messages if an interface cannot be changed
	 * @throws CBusNetworksException Thrown if the network cannot be renamed.
	 */
	public final void renameNetwork(CBusBaseNetwork n, String newName, Response h)
	throws CBusNetworksException {

		if (n == null) {
			throw new CBusNetworksException("Network not found");
		}

		if (newName == null) {
			throw new CBusNetworksException("No new network name");
		}

		// The network's current name is itself a key, so renaming to the same name is rejected as
		// in use.
		if (networksByName.containsKey(newName)) {
			throw new CBusNetworksException("New name is in use");
		}

		CBusBaseNetwork iface = null;
		iface = n;

		//Change of name
		String oldName = iface.name;

		// If rename throws, the name map is left untouched.
		n.setName(newName);

		networksByName.remove(oldName);
		networksByName.put(newName, n);


		//The interface stored on this network has to be updated with the new name.
		if (!n.setAddress(AddressRenamer.rename(oldName, newName, n.getAddress()))) {
			h.setResponse(120, "Interface not changed for network " + newName + " because it is open");
		}

		//Bridge networks referring to the old name are updated as well
		for (Enumeration e = networks.elements(); e.hasMoreElements();) {
			iface =  (CBusBaseNetwork) e.nextElement();

			//It may have been updated above
			if (!newName.equals(iface.name) && iface instanceof CBusBridgeNetwork) {
				if (!iface.setAddress(AddressRenamer.rename(oldName, newName, iface.getAddress()))) {
					h.setResponse(120, "Interface not changed for network " + iface.name + " because it is open");
				}
			}
		}
	}

	/**
	 * Field initializers run before the constructor body, so this exists when the constructor
	 * registers it.
	 */
	ConfigProperty networksSetting = new ConfigProperty("Networks", "List of available C-Bus networks", 2, 8, new NetworksSettingHandler(this), "");
	
}
