/*
 * Keeps a table of up to 256 enable network variables indexed by group address. Variables are
 * created on demand when addresses are resolved, when the network reports a value for an unknown
 * group, or when saved levels are restored. State changes on the application through isEnabled,
 * onStart and onStop are copied to each existing variable. processResponse decodes SAL text, two
 * characters per byte, and hands each value to the matching variable, which may write it to disk.
 * When the per-application save-state setting is yes, the first isStarted call reads files named
 * project-network-unit-address from the project root and resends each stored level; restoreStates
 * holds the same steps.
 */
package com.brinono.cgate.cbus.app.enablecontrol;

import com.brinono.cgate.cbus.app.LabelSupportingApplication;
import com.brinono.cgate.cbus.app.TagDBDynamics;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.ByteStringUtil;
import unnamed.CBusNetVar;
import unnamed.ProjectPaths;
import unnamed.CommandResult;
import unnamed.GlobalConfig;
import unnamed.ConfigProperty;
import unnamed.IntegerSetting;
import unnamed.CommandResultList;
import unnamed.CommandRegistry;

public class CBusEnableControlApplication extends LabelSupportingApplication{
	/**
	 * Fixed at 256, so group addresses run 0 to 255; it sizes the array, bounds every address
	 * check, caps the FreeGroup setting and is the channel count.
	 */
	int variableCount = 256;
	/**
	 * Indexed by group address; a null slot means no variable exists for that address, and every
	 * loop in this class skips nulls.
	 */
	CBusEnableNetworkVariable[] variables = new CBusEnableNetworkVariable[variableCount];
	private int extraCount;
	private int phantomCount;
	private static TagDBDynamics tagDb;
	private static void initTagDb(TagDBDynamics tagDBDynamics) {
	}
	
	/**
	 * Cleared by the first isStarted call whether or not save-state is on, so saved levels are
	 * read at most once per instance.
	 */
	private boolean restorePending =true;
	
	/**
	 * Field initializers run before this body, so groupsProperty is already built when it is
	 * added; FreeGroup is limited to 0 through variableCount.
	 */
	public CBusEnableControlApplication(CBusBaseNetwork cbusBaseNetwork, int index, String instanceName, String description) {
		super(cbusBaseNetwork, index, instanceName, description);						
		attributes.add(groupsProperty);
		freeGroupProperty = new IntegerSetting("FreeGroup", "The next free group address in this application", 2, 8,
				new FreeGroupListener(this), 0, 0, variableCount);
		attributes.add(freeGroupProperty);		
		
	}
	/**
	 * With "*", automatic resolution creates every missing variable (all 256 slots), gives each
	 * new one the application's current state and adds all of them, while non-automatic resolution
	 * adds only those that exist. A single address that is not a number or lies outside 0..255
	 * becomes an AddressSyntaxException, and a missing variable is created only when automatic is
	 * set; otherwise nothing is added.
	 */
	@Override
	public final void validateAddress(String addressRange, AddressMatchSet resultSet, boolean automatic, String labelTerms)
			throws AddressSyntaxException {
		int p = 0;
		if (addressRange.equals("*")) {
			if (automatic) {
				do {
					// createVariable returns true only for a slot it just filled, so variables
					// that already exist keep their own state.
					if (createVariable(p))
						variables[p].setState(getState());
					if (variables[p] != null)
						resultSet.add(variables[p]);
				} while (++p < variableCount);
			} else {
				do {
					if (variables[p] != null)
						resultSet.add(variables[p]);
				} while (++p < variableCount);
			}
			return;
		}
		try {
			p = AddressResolver.parseInRange(addressRange, 0, variableCount - 1);
		} catch (NumberFormatException e) {
			throw new AddressSyntaxException("Invalid enable network variable address");
		}
		if (variables[p] != null)
			resultSet.add(variables[p]);
		else if (automatic)
			if (labelTerms != null) {
				variables[p] = new CBusEnableNetworkVariable(p, this);
				variables[p].setState(getState());
				resultSet.add(variables[p]);
			} else {
				variables[p] = new CBusEnableNetworkVariable(p, this);
				variables[p].setState(getState());
				resultSet.add(variables[p]);
			}
	}
	@Override
	public final boolean isEnabled() {
		// State 3 is pushed to the application and to every existing variable, the first call
		// restores the saved states, and the method always returns true.
		setState(3);
		for (int p = 0; p < variableCount; p++)
			if (variables[p] != null)
				variables[p].setState(3);
		isStarted();
		return true;
	}
	@Override
	public final boolean isStarted() {
		// The flag is cleared before any file is read, so a later call returns at once even if
		// this restore stops part way.
		if (restorePending) {
			restorePending = false;
			if (isSaveStateEnabled()) {
				String pathname;
				File dir;
				pathname = ProjectPaths.getRootDirectory();
				dir = new File(pathname);
				if (dir.isDirectory()) {
					// Saved files are named with this prefix followed by the group address, e.g.
					// project P, network N and unit 56 give P-N-56-, and group 7 is read from
					// P-N-56-7.
					String prefix = network.project.name + "-" 
						+ network.name
						+ "-" + Integer.toString(unitAddress)
						+ "-";
					String files[];
					int p = 0;
					if ((files = dir.list()) != null) {
						int plen = prefix.length();
						while (p < files.length) {
							int address;
							if (files[p].startsWith(prefix)) {
								try {
									// Anything after the prefix that is not a plain integer makes
									// the file be skipped.
									address = Integer.parseInt(files[p].substring(plen));
								} catch (Exception exc) {
									p++;
									continue;
								}
								RandomAccessFile f = null;
								int len;
								try {
									f = new RandomAccessFile(new File(pathname, files[p]), "r");
									len = (int) f.length();
								} catch (Exception exc) {
									if (f != null) {
										try {
											f.close();
										} catch (IOException exc2) {
										}
									}
									p++;
									continue;
								}
								// Empty files and files over 50 bytes are skipped; a stored level
								// is only a few decimal digits.
								if (len == 0 || len > 50) {
									try {
										f.close();
									} catch (IOException exc2) {
									}
									p++;
									continue;
								}
								byte buf[] = new byte[len];
								try {
									f.readFully(buf);
								} catch (IOException exc) {
									p++;
									continue;
								} finally {
									try {
										f.close();
									} catch (IOException exc2) {
									}
								}
								String levelString = new String(buf);
								int level;
								try {
									// The content must be a bare integer; any other text, such as
									// a trailing newline, makes parseInt fail and the file is
									// skipped.
									level = Integer.parseInt(levelString);
								} catch (NumberFormatException exc) {
									p++;
									continue;
								}
								// Only a newly created slot is restored, and out-of-range
								// addresses fail createVariable; the variable is put in state 3
								// first because sendSet sends only in that state unless forced.
								if (createVariable(address)) {
									variables[address].setState(3);
									logInfo("Restoring state for network variable="
											+ levelString);
									variables[address].sendSet(level, false, null);
								}
							}
							p++;
						}
					}
				}
			}
		}
		return true;
	}
	@Override
	public final void onStart() {
		// onStart and onStop copy the new application state code to each existing variable, as
		// isEnabled does, so the two stay in step.
		setState(4);
		for (int p = 0; p < variableCount; p++)
			if (variables[p] != null)
				variables[p].setState(4);

	}
	@Override
	public final void onStop() {
		setState(2);
		for (int p = 0; p < variableCount; p++)
			if (variables[p] != null)
				variables[p].setState(2);

	}
	/**
	 * Returns the variable at address, creating it if the slot is empty and counting each one
	 * created in phantomCount; address must already be within 0..255 because variables[address] is
	 * read before any range check.
	 */
	private CBusNetVar getOrCreateVariable(int address) {
		if (variables[address] == null) {
			if (network.verboseLogging)
				SysEvent.log(3, 830, signature, "new enable net variable: address="
						+ Integer.toString(address) + " not defined for this application.");
			createVariable(address);
			if (variables[address] != null)
				phantomCount++;
		}
		if (variables[address] != null)
			return variables[address];
		else
			return null;
	}
	@Override
	public final CBusNetVar findGroup(int address) {
		// Out-of-range addresses give null instead of an exception; findVariable does the same but
		// returns the concrete type.
		if (address >= 0 && address < variableCount)
			return variables[address];
		else
			return null;
	}
	private CBusEnableNetworkVariable findVariable(int address) {
		if (address >= 0 && address < variableCount)
			return variables[address];
		else
			return null;
	}
	@Override
	public final int getMinGroups() {
		return 0;
	}
	/**
	 * Synchronized so two threads cannot both fill the same empty slot; false for an out-of-range
	 * or occupied slot lets callers tell a new variable from an existing one.
	 */
	private synchronized boolean createVariable(int address) {
		if (address >= 0 && address < variableCount) {
			if (variables[address] != null)
				return false;
			variables[address] = new CBusEnableNetworkVariable(address, this);
			return true;
		} else {
			return false;
		}
	}
	@Override
	public final void logState() {
		SysEvent.log(3, 701, signature, "state=" + getStateName());
		for (int p = 0; p < variableCount; p++)
			if (variables[p] != null)
				variables[p].logState();
	}	
	/**
	 * Slots 0, 5 and 17 give "0,5,17" once the trailing comma is cut; with no variables the result
	 * is an empty string.
	 */
	public final String getAddressList() {
		String addr = "";
		for (int p = 0; p < variableCount; p++)
			if (variables[p] != null)
				addr = addr + Integer.toString(p) + ",";

		if (addr.length() > 1)
			return addr.substring(0, addr.length() - 1);
		else
			return addr;
	}	
	private final void incrementPhantomCount() {
		phantomCount++;
	}
	@Override
	protected final boolean processResponse(String sal, int filterObjectCid, CommandResult res[]) {
		int pos = 0;
		int len = sal.length();
		CommandResultList rc = new CommandResultList(res);
		int cmd;
		int group;
		do {
			// Four characters are needed for command and group; e.g. with length 6, pos 0 passes,
			// and after one four-character command pos 4 > 2 ends the loop.
			if (pos > len - 4)
				break;
			try {
				cmd = ByteStringUtil.firstByte(sal.substring(pos, pos + 2));
				group = ByteStringUtil.firstByte(sal.substring(pos + 2, pos + 4));
			} catch (NumberFormatException e) {
				SysEvent.log(4, 824, signature, "bad SAL response: " + sal);
				return false;
			}
			// Commands whose top three bits match 0xA0 are labels; parseSalLabel returns the
			// position after the label, or a negative value on error.
			if ((cmd & 0xe0) == 160) {
				int p;
				if ((p = parseSalLabel(sal, cmd, pos, filterObjectCid, rc.getResults())) < 0)
					return false;
				pos = p;
				continue;
			}
			int value;
			// Command 1 carries value 0 and command 121 value 255, with no value byte; any command
			// where (cmd & 0x17) == 2, such as 0x02 or 0x82, reads its value from the next two
			// characters and advances six.
			if (cmd == 1) {
				value = 0;
				pos += 4;
			} else if (cmd == 121) {
				value = 255;
				pos += 4;
			} else if ((cmd & 0x17) == 2) {
				try {
					value = ByteStringUtil.firstByte(sal.substring(pos + 4, pos + 6));
					pos += 6;
				} catch (StringIndexOutOfBoundsException she) {
					SysEvent.log(4, 824, signature, "unknown response: " + sal);
					return false;
				} catch (NumberFormatException nfe) {
					SysEvent.log(4, 824, signature, "unknown response: " + sal);
					return false;
				}
			} else {
				SysEvent.log(4, 824, signature, "unknown SAL command: " + sal);
				return false;
			}
			CBusEnableNetworkVariable var;
			// A value for a group with no variable creates one so the reported level is still
			// kept; unlike getOrCreateVariable, this does not add to phantomCount.
			if ((var = findVariable(group)) == null) {
				variables[group] = new CBusEnableNetworkVariable(group, this);
				if ((var = findVariable(group)) == null)
					continue;
				logInfo("automatic phantom group created at address "
						+ Integer.toString(group));
			}
			// The three-argument setValue also writes the level to disk when save-state is on.
			var.setValue(value, filterObjectCid, rc.getResults());
		} while (true);
		return true;
	}	
	@Override
	public final int getChannelCount() {
		return variableCount;
	}
	
	/**
	* restores the saved states of the variables connected to this enable app,
	* from files in the on-disk directory.
	*/
	private void restoreStates() {
		String pathname;
		File dir;
		// Same steps as the restore block in isStarted but without the restorePending guard, so
		// each call reads the files again.
		if (isSaveStateEnabled()) {
			pathname = ProjectPaths.getRootDirectory();
			dir = new File(pathname);
			if (dir.isDirectory()) {
				String prefix = network.project.name + "-" 
							      + network.name
							      + "-" + Integer.toString(unitAddress)
							      + "-";
			      String files[];
			if ((files = dir.list()) != null) {
				int p = 0;
				int plen = prefix.length();
				while (p < files.length) {
					int address;
					if (files[p].startsWith(prefix)) {
						try {
							address = Integer.parseInt(files[p].substring(plen));
						} catch (Exception exc) {
							p++;
							continue;
						}
						RandomAccessFile f = null;
						int len;
						try {
							f = new RandomAccessFile(
									new File(pathname, files[p]), "r");
							len = (int) f.length();
						} catch(Exception exc) {
							if (f != null) {
								try { f.close();
								} catch(IOException exc2) {}
							}
							p++;
							continue;
						}
						if (len == 0 || len > 50) {
							try { f.close();
							} catch(IOException exc2) {
							}
							p++;
							continue;
						}
						byte buf[] = new byte[len];
						try {
							f.readFully(buf);
						} catch(IOException exc) {
							p++;
							continue;
						} finally {
							try { f.close();
							} catch(IOException exc2) {
							}
						}
						String levelString = new String(buf);
						int level;
						try {
							level = Integer.parseInt(levelString);
						} catch (NumberFormatException e) {
							p++;
							continue;
						}
						if (createVariable(address)) {
							variables[address].setState(3);
							logInfo(
							"Restoring state for network variable="
								+ levelString);
							variables[address]
								.sendSet(level, false, null);
						}
					}
					p++;
				}
			}}
		}
	}
	
	/**
	 * Only a case-insensitive "yes" turns saving on, and an absent setting counts as "no".
	 */
	final boolean isSaveStateEnabled() {
		String str = lookupSetting("save-state", "no");
		return str.equalsIgnoreCase("yes");
	}
	public static boolean isSaveStateEnabledGlobal() {
		// Global counterpart, read from the enable.save-state key with the same yes/no rule.
		String str = GlobalConfig.get("enable.save-state", "no");
		return str.equalsIgnoreCase("yes");
	}
	/**
	 * Built before the constructor body runs, which is what lets the constructor add it to
	 * attributes.
	 */
	ConfigProperty groupsProperty = new ConfigProperty("Groups",
			"List of groups in this application", 2, 8,
			new GroupsListener(this), "");

	IntegerSetting freeGroupProperty;

	/**
	 * Determines whether this server is the master of the enable control application
	 *
	 * @return boolean true if enabled
	 */
	public static boolean isMasterEnabled() {
		return GlobalConfig.get("enable.master", "no").equalsIgnoreCase("yes");
	}

	/**
	 * Registers the ENABLE SET and ENABLE REMOVE console commands.
	 */
	public static void registerCommands() {
		CommandRegistry.register("enable set", new EnableSetCommand());
		CommandRegistry.register("enable remove", new EnableRemoveCommand());
	}
}
