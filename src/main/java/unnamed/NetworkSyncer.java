package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusInvalidDataException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusUnitAddressSeekerBaseCommand;
import com.brinono.cgate.cbus.core.CBusUnitAddressSeekerBundle;
import com.brinono.cgate.cbus.core.MMIResultMap;
import com.brinono.cgate.sys.SysEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

public class NetworkSyncer {

    public final int maxSeekers = 0;
	/** The UnitAddressSeekerBundle instance for this thread instance. */
	public CBusUnitAddressSeekerBundle seekerBundle;
	/** The timestamp of the last output to the listening agent. */
	public Long lastOutputTime;
	/** The AccessSession used for the discovery commands. */
	public AccessSession discoveryLog;
	/** The network being synchronised. */
	public CBusBaseNetwork network;
	/** The eventSink. */
	public ClockFixListener eventSink;

    public NetworkSyncer() {
    }

    public static void checkJavaVersion() {
		final String minimumJavaVersion = "1.4.2";
		final String javaVersion = System.getProperty("java.version");
		// This is a plain string comparison, not a version comparison, so "1.10" sorts below
		// "1.4.2".
		if ((javaVersion.compareTo(minimumJavaVersion) <= 0)
				&& (!AppInfo.isDevelopmentBuild())) {
			System.err.println(
					"Java Version " + minimumJavaVersion
							+ " or later required for C-Gate operation.");
			System.err.println(
					"You must install a later version of Java to operate C-Gate.");
			// The JVM exits with status 3 when the version is too old, unless this is a
			// development build.
			System.exit(3);
		}
	}

    /** Constructs a NetworkSyncer.
	 * @param network the network to sync
	 * @param eventSink the event sink for information relative to the proceedings
	 */
	public NetworkSyncer(final CBusBaseNetwork network,
			final ClockFixListener eventSink) {
		super();
		// -1 means nothing has been output yet, so the progress message is held back until the
		// first log.
		lastOutputTime = -1L;
		this.network = network;
		this.eventSink = eventSink;
		getDiscoveryLog();
		seekerBundle = new CBusUnitAddressSeekerBundle(network);
	}

	public AccessSession getDiscoveryLog() {
		if (discoveryLog == null)
			discoveryLog = new AccessSession(
					"Network " + network.name + " Discovery");
		return (discoveryLog);
	}

	/** Sleeps for 40ms while the seekers work. Once 15 seconds have passed
	 * since the last output, it reports to the event sink that the command is
	 * still in progress.
	 */
	public synchronized void waitForSeeker() {
		try {
			Thread.sleep(40);
		} catch (InterruptedException ie) {
			/* don't care */}
		if (eventSink != null) {
			// The progress message goes out once 15 s have passed since the last output; logMessage
			// resets the timer, so it repeats every 15 s.
			if (lastOutputTime >= 0) {
				if (System.currentTimeMillis() >= (lastOutputTime + 15000)) {
					logMessage("Command still in progress, please wait.");
				}
			}
		}
	}

	/** Sends a message to the event sink and the system event log.
	 * @param msg the message to send
	 */
	public synchronized void logMessage(final String msg) {
		if (eventSink != null) {
			// The timestamp updates only when a sink exists; the system log is written either way.
			lastOutputTime = System.currentTimeMillis();
			eventSink.println(msg);
			eventSink.flush();
		}
		SysEvent.log(7,
				753, network.signature, msg);
	}

    /** Runs a seeker sync on the network.
     * @param addresses set of addresses to seek, or null to seek all MMI units
     * @param reportAllSerials true if the serials should be named at each stage
     * @param maxSimultaneous the maximum number of address seeker commands
	 *  to be done concurrently
	 * @return the set of Seeker states on the network after the action
     * @throws CBusNetworkException if the MMI units cannot be read or
     *  maxSimultaneous is zero
     */
	public HashMap<Integer, UnitSeekState> runSeekerSync(Vector<Integer> addresses, boolean reportAllSerials,
			final int maxSimultaneous) throws CBusNetworkException {

		int localUnitAddress = network.getPciAddress();
		// Get MMI capable units
		MMIResultMap mmiUnits = readMmiUnits();
		if (reportAllSerials) {
			logMessage("Net Sync: MMI unit count: " + mmiUnits.size());
			logMessage("Net Sync: MMI units at: " + mmiUnits.getUnitAddresses());
			logMessage("Net Sync: MMI error count: " + mmiUnits.getErrorCount());
			logMessage("Net Sync: MMI errors at: " + mmiUnits.getErrorAddresses());
		}
		// Check requested addresses
		if (addresses == null) {
			// Default - get all units
			addresses = new Vector<Integer>();
			// With no address list given, every unit that answered the MMI read is sought.
			addresses.addAll(mmiUnits.keySet());
		}
		// Get list of Seekers for all mentioned unit addresses
		final HashMap<Integer, UnitSeekState> seekers = new HashMap<Integer, UnitSeekState>();

		// If they scaled to zero
		if (maxSimultaneous == 0)
			// Not much we can do
			throw new CBusInvalidDataException("Simultaneous seeker cannot be zero");

		// Number of waits between starting seekers
		final int timeSecs = 50 / maxSimultaneous;

		Integer ipIn;
		int unitAddress;

		// Set up the Seeker collection
		for (final Iterator i = addresses.iterator(); i.hasNext();) {
			ipIn = (Integer) i.next();
			unitAddress = ipIn.intValue();
			final UnitSeekState ds = new UnitSeekState(this, unitAddress);
			seekers.put(ipIn, ds);
			// Is this unit a known device?
			if (mmiUnits.keySet().contains(ipIn)) {
				// Known device; is it MMI capable?
				boolean runSeeker = true;
				if (mmiUnits.get(ipIn).isMmiCapable()) {
					// The local unit is marked found and never sought.
					if (unitAddress == localUnitAddress) {
						// Mark this as a found
						ds.markFound();
						runSeeker = false;
					} else {
						ds.markMmi();
					}
				} else {
					// Not MMI capable
					ds.markNonMmi();
				}
				// Units known but not MMI capable are still sought; only the local unit is
				// skipped.
				if (runSeeker) {
					// Run the Seeker
					seekerBundle.startSeeker(unitAddress, getDiscoveryLog());
					// Wait for the seeker to end
					for (int i2 = 0; i2 < timeSecs; i2++)
						waitForSeeker();
					if (reportAllSerials)
						reportSerials();
				}
			} else {
				// Not known device = no response.
				ds.markAbsent();
			}
		}
		// Wait while the seekers are busy
		while (seekerBundle.isBusy()) {
			waitForSeeker();
			if (reportAllSerials)
				reportSerials();
		}
		// Go fetch out the information from the seekers
		CBusUnitAddressSeekerBaseCommand.SeekerResponse sr;
		UnitSeekState ds;
		final Vector<AddressSeeker> rerunSeekers = new Vector<AddressSeeker>();
		HashMap results = seekerBundle.getResults();
		for (final Iterator iter = results.keySet().iterator();
		        iter.hasNext();) {
			Integer unitAddress2 = (Integer) iter.next();
			unitAddress = unitAddress2.intValue();
			sr = (CBusUnitAddressSeekerBaseCommand.SeekerResponse) results
					.get(unitAddress2);
			ds = seekers
					.get(unitAddress2);
			if (ds != null) {
				switch (sr) {
				case FOUND:
					ds.markFound();
					break;
				case FAILED:
					// re-run this seeker
					rerunSeekers.add(new AddressSeeker(getDiscoveryLog(), network, unitAddress));
					break;
				case NO_RESPONSE:
					// A seekable unit that did not respond becomes seeking; any other becomes
					// unreachable.
					if (ds.isSeekable()) {
						ds.markSeeking();
					} else {
						ds.markUnreachable();
					}
					break;
				case ALLOCATED:
					// re-run this seeker
					rerunSeekers.add(new AddressSeeker(getDiscoveryLog(), network, unitAddress));
					break;
				default:
					break;
				}
			}
		}
		if (reportAllSerials)
			reportSerials();
		// Clear out the seekers list of completed processes
		seekerBundle.clearCompleted();
		// The bundle is emptied so only the re-run tasks are in it for the busy wait and the
		// results below.
		seekerBundle.seekers.clear();

		// Re-run the seekers that should be tried again now.
		if (rerunSeekers.size() > 0) {
			// Loop on all the seekers and set them going with the appropriate interval
			Thread rs = null;
			AddressSeeker st;
			for (Iterator iterr = rerunSeekers.iterator(); iterr.hasNext();) {
				st = (AddressSeeker) iterr.next();
				seekerBundle.seekers.add(st);
				rs = new Thread(st);
				rs.start();
				// Re-runs are spaced with the same wait count as the first pass.
				for (int i = 0; i < timeSecs; i++)
					waitForSeeker();
			}
			// Hang around while the seekers run
			while (seekerBundle.isBusy()) {
				waitForSeeker();
			}
			// Go fetch out the information from the seekers
			HashMap rerunResults = seekerBundle.getResults();
			for (final Iterator iter = rerunResults.keySet().iterator();
			        iter.hasNext();) {
				Integer unitAddress2 = (Integer) iter.next();
				unitAddress = unitAddress2.intValue();
				sr = (CBusUnitAddressSeekerBaseCommand.SeekerResponse) rerunResults
						.get(unitAddress2);
				ds = seekers
						.get(unitAddress2);
				if (ds != null) {
					switch (sr) {
					case FOUND:
						ds.markFound();
						break;
					case NO_RESPONSE:
						if (ds.isSeekable()) {
							ds.markSeeking();
						} else if (!ds.isResolved()) {
							ds.markUnreachable();
						}
						break;
					case ALLOCATED:
						// A unit still allocated after its re-run is marked absent.
						ds.markAbsent();
						break;
					default:
						break;
					}
				}
			}
		}
		// Output an idea of the results
		if (reportAllSerials)
			reportSerials();

		return seekers;
	}

	public void reportSerials() {

		String serstr;
		final CBusUnitAddressSeekerBundle seekerTagSet;
		final ArrayList<String> messages = new ArrayList<String>();
		seekerTagSet = seekerBundle;
		SerialGroup serialGroup;
		for (final Iterator iterator = seekerTagSet.seekers.iterator();
		        iterator.hasNext();) {
			CBusUnitAddressSeekerBaseCommand cis = (CBusUnitAddressSeekerBaseCommand) iterator.next();
			// Only completed AddressSeeker tasks are reported, each address only once, by its
			// SerialGroup.
			if (cis.complete) {
				if (cis instanceof AddressSeeker) {
					serialGroup = seekerTagSet.serialGroups.find(cis.getAddress());
					if (serialGroup == null) {
						serialGroup = new SerialGroup(seekerTagSet);
						serialGroup.address = cis.getAddress();
						seekerTagSet.serialGroups.add(serialGroup);
						// Find the entries
						final AddressSeeker as = (AddressSeeker) cis;
						int idx = 0;
						serstr = "";
						for (final SerialNumber se : as.getSerials()) {
							idx++;
							if (serstr != "") {
								serstr += ", ";
							}
							serstr += se.getText();
							serialGroup.serials.add(se);
						}

						if (idx > 0) {
							messages.add("Net Sync: Serials found at address " + cis.getAddress() + ": " + serstr);
						}
					}
				}
			}
		}
		// Messages are gathered first and logged afterwards, so logMessage runs outside the seeker
		// iteration.
		if (eventSink != null) {
			for (final String message : messages) {
				logMessage(message);
			}
		}
	}

	/** Reads the MMI state of the units on the network.
	 * @return the MMIResultMap of unit addresses to MMI entries
	 * @throws CBusNetworkException if the MMI command fails
	 */
	public MMIResultMap readMmiUnits() throws CBusNetworkException {
		final MMICommand cmd = new MMICommand(network);
		final MMIResult mmir = cmd.execute(getDiscoveryLog(), null, true);
		if (mmir == null)
			throw new CBusNetworkException("MMI command failed");

		// Load the supplied information
		MMIResultMap mmis = new MMIResultMap();
		// Only addresses with an MMI entry are put in the map, so absent units have no key.
		for (int i = 0; i < CBusNetwork.MAX_UNITS; i++) {
			if (mmir.hasEntry(i)) {
				MmiEntry e = new MmiEntry();
				e.setData(mmir.data[i]);
				mmis.put(i, e);
			}
		}
		return mmis;
	}

}// class NetworkSyncer
