/*
 * Models one addressed unit on a bus network and keeps its identity, applications, area, labels
 * and a version byte in step with what the unit reports. The constructors register the unit's
 * exposed attributes and actions, then set each group to 255. syncUnit checks identity first, then
 * validateAll runs the register reads, and each difference it finds bumps changeCount, which
 * flushChanges logs. All reads go through readBytes or readCachedRegisters, which record responses
 * in responseCache, and then through readRegisterBlock or readParam. A unit-lost reply from any
 * read calls markNotResponding, which either removes the unit or marks it unavailable. Many
 * methods are hooks that return fixed defaults for subclasses to override.
 */
package com.brinono.cgate.cbus.core;

import com.brinono.cgate.cbus.dev.CBusDeviceException;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.ParameterOperationFailedException;

import java.math.BigInteger;
import java.util.Enumeration;
import java.util.StringTokenizer;

import unnamed.AccessSession;
import unnamed.AddressMatchSet;
import unnamed.CBusApplication;
import unnamed.BooleanConfigProperty;
import unnamed.ByteStringUtil;
import unnamed.OutputState;
import unnamed.PagedReadCommand;
import unnamed.CBusCommandRequest;
import unnamed.CBusGroup;
import unnamed.CBusStatusCommand;
import unnamed.CommandResult;
import unnamed.ConfigProperty;
import unnamed.EventLogger;
import unnamed.ExposedFunction;
import unnamed.IntegerSetting;
import unnamed.NetworkUnit;
import unnamed.ProgramBlockEntry;
import unnamed.ProgramBlockList;
import unnamed.UnitAddressAttribute;
import unnamed.UnitApplication2Attribute;
import unnamed.UnitApplicationAttribute;
import unnamed.UnitCatalogNumberAttribute;
import unnamed.UnitErrorFlagsAttribute;
import unnamed.UnitLearnEnableAttribute;
import unnamed.UnitPSyncMethod;
import unnamed.UnitPSyncTimeAttribute;
import unnamed.UnitParamWriteCommand;
import unnamed.UnitPartNameAttribute;
import unnamed.UnitPatchVersionAttribute;
import unnamed.UnitPingCommand;
import unnamed.UnitProjectNameAttribute;
import unnamed.UnitQSyncMethod;
import unnamed.UnitResetErrorFlagsMethod;
import unnamed.UnitSlotGroupsAttribute;
import unnamed.UnitSyncMethod;
import unnamed.UnitTypeAttribute;
import unnamed.UnitUnitBlockAttribute;
import unnamed.UnitVersion2Attribute;
import unnamed.UnitVersionAttribute;

public class CBusUnit extends NetworkUnit {

	/**
	 * Builds the session lazily on first use, labelled with the network name and unit address, and
	 * then returns the same instance until setSession replaces it.
	 */
	public final AccessSession getSession()
	{
		if( session == null )
			session = new AccessSession("Network "+network.name+" Unit "+getUnitAddress());

		return session;
	}

	/**
	 * Passing null here makes the next getSession call build a fresh labelled session.
	 */
	public final void setSession(AccessSession s)
	{
		session = s;
	}

	public boolean hasBurden()
	{
		return false;
	}

	/**
	 * Base register of the six-byte key that refreshUnitKey packs into the inherited label.
	 * Subclasses may override it to read from another address.
	 */
	public int getParamAddress() {
		return 42;
	}

	private static int byteLimit = 256;
	private static int groupLimit = 16;
	private AccessSession session;
	public int busIndex;
	public int kindCode;
	/**
	 * Primary and secondary application ids. They start at 255, so the first successful
	 * readApplications counts a change for any slot that reads back something other than 255.
	 */
	public int[] applications = {255, 255};
	public int areaId;
	/**
	 * Group numbers, all set to 255 by both constructors. getGroupList reads only the first
	 * groupCount entries, so groupCount must stay within 0..16.
	 */
	public int[] groups = new int[16];
	private String cachedPartName;
	public String typeName;
	public String versionString;
	public int groupCount;
	/**
	 * Register page (register number >> 8) of the last chunk read by readRegisterBlock. While it
	 * is nonzero, every read uses the paged command.
	 */
	private int page;
	public String firmwareVersion2;
	public OutputState[] groupSlots = new OutputState[16];
	/**
	 * Time in milliseconds of the last psync. The starting value of 0 makes the first psyncIfDue
	 * call due at once.
	 */
	private Long lastPSyncTime;
	/**
	 * Interval in seconds. It is multiplied by 1000 before it is compared with millisecond clock
	 * differences.
	 */
	public int psyncInterval;
	public CBusGroup areaObj;
	/**
	 * Number of differences found since the last resetChangeFlags. flushChanges logs it and then
	 * clears it.
	 */
	private int changeCount;
	/**
	 * Set when an application id changes, so that setUnitAddress redoes the area lookup even if
	 * the area id read back is the same.
	 */
	public boolean configChanged;
	private boolean pendingFlag;
	public boolean pendingReset;
	public boolean notResponding;
	protected boolean suppressed;
	public boolean unitReplaced;
	/**
	 * Cache of register and parameter responses, keyed by kind (1 for register reads, 2 for
	 * parameter reads) and address. It is created on first read.
	 */
	public ProgramBlockList responseCache;
	public String userName;
	public String projectName;
	public int unitFlags;
	/**
	 * Register that readVersionByte reads for versionByte; both constructors set it to 242.
	 */
	private int pollRegister;
	private Object stateToken;
	/**
	 * When false, readVersionByte skips its read and getPatchVersion returns an empty string.
	 */
	public boolean versionKnown;
	public int versionByte;
	/**
	 * Set by setApplications. When it is true, refreshIfNeeded stops reading application ids from
	 * the unit.
	 */
	public boolean forced;
	/**
	 * Together with the network threshold, decides whether checkDelayed calls verifyState.
	 */
	public boolean supportsLevels = true;
	public boolean forceUpdate;
	public boolean changed;
	private static int ppPageCountOverride = 8;
	public IntegerSetting applicationProp;
	public IntegerSetting application2Prop;
	public ConfigProperty typeProp;
	public ConfigProperty versionProp;
	public ConfigProperty version2Prop;
	public ConfigProperty partNameProp;
	public ConfigProperty projectNameProp;
	public ConfigProperty unitBlockProp;
	public ConfigProperty catalogNumberProp;
	public IntegerSetting psyncTimeProp;
	public IntegerSetting errorFlagsProp;
	public IntegerSetting addressProp;
	public BooleanConfigProperty learnEnableProp;
	private ExposedFunction syncAction;
	private ExposedFunction psyncAction;
	private ExposedFunction qsyncAction;
	private ExposedFunction resetErrorFlagsAction;
	public IntegerSetting patchVersionProp;
	public ConfigProperty slotGroupsProp;

	public static int getPPPageCountOverride()
	{
	return ppPageCountOverride;
	}

	/**
	 * Builds a unit whose type and version strings are already known. deviceKind goes to typeName,
	 * deviceSerial to versionString, acceptReports to busIndex and addressingStyle to groupCount.
	 * checkUnitIdentity later compares typeName and versionString with what the unit reports.
	 */
	public CBusUnit(CBusNetwork bapipNetwork, int unitAddress, String deviceKind, String deviceSerial, int kindCode, int acceptReports, int addressingStyle)
	{
		super(unitAddress, bapipNetwork);
		// The slots must exist before the loop further down calls setValue on each of them.
		for(int i = 0; i < 16; i++)
			groupSlots[i] = new OutputState();
		cachedPartName = null;
		typeName = "?";
		versionString = null;
		firmwareVersion2 = null;
		lastPSyncTime = 0L;
		psyncInterval = 300;
		changeCount = 0;
		configChanged = false;
		pendingReset = false;
		notResponding = false;
		suppressed = false;
		unitReplaced = false;
		userName = "";
		projectName = "";
		unitFlags = 0;
		pollRegister = 242;
		stateToken = null;
		versionKnown = true;
		versionByte = 255;
		forced = false;
		applicationProp = new IntegerSetting("Application", "The primary C-Bus Application for this device", 2, 8, new UnitApplicationAttribute(this), 0, 0, 254);
		// Each property is added to the inherited attributes collection and bound to this unit
		// through its attribute object, so reads and writes by name reach this unit's fields.
		attributes.add(applicationProp);
		application2Prop = new IntegerSetting("Application2", "The secondary C-Bus Application for this device", 2, 8, new UnitApplication2Attribute(this), 0, 0, 254);
		attributes.add(application2Prop);
		typeProp = new ConfigProperty("Type", "The device type string for this unit", 2, 8, new UnitTypeAttribute(this), "");
		attributes.add(typeProp);
		versionProp = new ConfigProperty("Version", "The version of this C-Bus unit", 2, 8, new UnitVersionAttribute(this), "");
		attributes.add(versionProp);
		version2Prop = new ConfigProperty("Version2", "The version of the micro in the unit", 2, 8, new UnitVersion2Attribute(this), "");
		attributes.add(version2Prop);
		partNameProp = new ConfigProperty("PartName", "The user-defined part name of this C-Bus unit.", 2, 8, new UnitPartNameAttribute(this), "");
		attributes.add(partNameProp);
		projectNameProp = new ConfigProperty("ProjectName", "The user-defined project name of this C-Bus unit.", 2, 8, new UnitProjectNameAttribute(this), "");
		attributes.add(projectNameProp);
		unitBlockProp = new ConfigProperty("UnitBlock", "Unit blocks for this unit.", 2, 8, new UnitUnitBlockAttribute(this), "");
		attributes.add(unitBlockProp);
		catalogNumberProp = new ConfigProperty("CatalogNumber", "The catalog number of this unit.", 2, 5, new UnitCatalogNumberAttribute(this), "");
		attributes.add(catalogNumberProp);
		psyncTimeProp = new IntegerSetting("PSyncTime", "The time between parameter syncs for this unit", 2, 3, new UnitPSyncTimeAttribute(this), 0, 0, 0x7fffffff);
		attributes.add(psyncTimeProp);
		errorFlagsProp = new IntegerSetting("ErrorFlags", "Unit error flags", 2, 3, new UnitErrorFlagsAttribute(this), 0, 0, 0x7fffffff);
		attributes.add(errorFlagsProp);
		addressProp = new IntegerSetting("Address", "The address of this unit", 2, 5, new UnitAddressAttribute(this), 255, 0, 255);
		attributes.add(addressProp);
		learnEnableProp = new BooleanConfigProperty("LearnEnable", "The state of the learn enable flag in the unit.", 2, 5, new UnitLearnEnableAttribute(this), false);
		attributes.add(learnEnableProp);
		// Actions go into the inherited methods collection, each bound to this unit.
		syncAction = new ExposedFunction("Sync", "Synchronise this unit immediately", 4, new UnitSyncMethod(this));
		methods.add(syncAction);
		psyncAction = new ExposedFunction("PSync", "Synchronise this unit's parameters immediately", 4, new UnitPSyncMethod(this));
		methods.add(psyncAction);
		qsyncAction = new ExposedFunction("QSync", "Quick sync of selected unit parameters immediately", 4, new UnitQSyncMethod(this));
		methods.add(qsyncAction);
		resetErrorFlagsAction = new ExposedFunction("ResetErrorFlags", "Reset this unit's error flags immediately", 4, new UnitResetErrorFlagsMethod(this));
		methods.add(resetErrorFlagsAction);
		patchVersionProp = new IntegerSetting("PatchVersion", "The version of patch in this unit", 2, 8, new UnitPatchVersionAttribute(this), 255, 0, 255);
		attributes.add(patchVersionProp);
		slotGroupsProp = new ConfigProperty("SlotGroups", "List of groups used by this unit", 2, 8, new UnitSlotGroupsAttribute(this), "");
		attributes.add(slotGroupsProp);
		this.kindCode = kindCode;
		busIndex = acceptReports;
		groupCount = addressingStyle;
		versionString = deviceSerial;
		typeName = deviceKind;
		// Every group starts as 255 and every slot's value is reset with setValue(0, 0).
		for(int i = 0; i < 16; i++)
		{
			groups[i] = 255;
			groupSlots[i].setValue(0, 0);
		}

		// With a null network the unit is left unnamed and no state change or log entry is made.
		if(bapipNetwork != null)
		{
			signature.setName(unitAddress, bapipNetwork, true);
			// Only this constructor moves the unit to state 1 and logs it as a new unit, including
			// its kind and serial strings.
			setState(1);
			EventLogger.logNewUnit(unitAddress, signature, bapipNetwork.signature, deviceKind, deviceSerial);
		}
	}

	private static String identity(String s) {
		return s;
	}

	/**
	 * Builds a unit with no known identity: typeName stays "?" and versionString stays null.
	 * Because checkUnitIdentity requires a non-null stored version, the first sync of such a unit
	 * always takes the replacement path. With a network, it only names and logs the signature and
	 * sets no state.
	 */
	public CBusUnit(int unitAddress, CBusNetwork bapipNetwork)
	{
		super(unitAddress, bapipNetwork);
		for(int i = 0; i < 16; i++)
			groupSlots[i] = new OutputState();
		cachedPartName = null;
		typeName = "?";
		versionString = null;
		firmwareVersion2 = null;
		lastPSyncTime = 0L;
		psyncInterval = 300;
		changeCount = 0;
		configChanged = false;
		pendingReset = false;
		notResponding = false;
		suppressed = false;
		unitReplaced = false;
		userName = "";
		projectName = "";
		unitFlags = 0;
		pollRegister = 242;
		stateToken = null;
		versionKnown = true;
		versionByte = 255;
		forced = false;
		applicationProp = new IntegerSetting("Application", "The primary C-Bus Application for this device", 2, 8, new UnitApplicationAttribute(this), 0, 0, 254);
		attributes.add(applicationProp);
		application2Prop = new IntegerSetting("Application2", "The secondary C-Bus Application for this device", 2, 8, new UnitApplication2Attribute(this), 0, 0, 254);
		attributes.add(application2Prop);
		typeProp = new ConfigProperty("Type", "The device type string for this unit", 2, 8, new UnitTypeAttribute(this), "");
		attributes.add(typeProp);
		versionProp = new ConfigProperty("Version", "The version of this C-Bus unit", 2, 8, new UnitVersionAttribute(this), "");
		attributes.add(versionProp);
		version2Prop = new ConfigProperty("Version2", "The version of the micro in the unit", 2, 8, new UnitVersion2Attribute(this), "");
		attributes.add(version2Prop);
		partNameProp = new ConfigProperty("PartName", "The user-defined part name of this C-Bus unit.", 2, 8, new UnitPartNameAttribute(this), "");
		attributes.add(partNameProp);
		projectNameProp = new ConfigProperty("ProjectName", "The user-defined project name of this C-Bus unit.", 2, 8, new UnitProjectNameAttribute(this), "");
		attributes.add(projectNameProp);
		unitBlockProp = new ConfigProperty("UnitBlock", "Unit blocks for this unit.", 2, 8, new UnitUnitBlockAttribute(this), "");
		attributes.add(unitBlockProp);
		catalogNumberProp = new ConfigProperty("CatalogNumber", "The catalog number of this unit.", 2, 5, new UnitCatalogNumberAttribute(this), "");
		attributes.add(catalogNumberProp);
		psyncTimeProp = new IntegerSetting("PSyncTime", "The time between parameter syncs for this unit", 2, 3, new UnitPSyncTimeAttribute(this), 0, 0, 0x7fffffff);
		attributes.add(psyncTimeProp);
		errorFlagsProp = new IntegerSetting("ErrorFlags", "Unit error flags", 2, 3, new UnitErrorFlagsAttribute(this), 0, 0, 0x7fffffff);
		attributes.add(errorFlagsProp);
		addressProp = new IntegerSetting("Address", "The address of this unit", 2, 5, new UnitAddressAttribute(this), 255, 0, 255);
		attributes.add(addressProp);
		learnEnableProp = new BooleanConfigProperty("LearnEnable", "The state of the learn enable flag in the unit.", 2, 5, new UnitLearnEnableAttribute(this), false);
		attributes.add(learnEnableProp);
		syncAction = new ExposedFunction("Sync", "Synchronise this unit immediately", 4, new UnitSyncMethod(this));
		methods.add(syncAction);
		psyncAction = new ExposedFunction("PSync", "Synchronise this unit's parameters immediately", 4, new UnitPSyncMethod(this));
		methods.add(psyncAction);
		qsyncAction = new ExposedFunction("QSync", "Quick sync of selected unit parameters immediately", 4, new UnitQSyncMethod(this));
		methods.add(qsyncAction);
		resetErrorFlagsAction = new ExposedFunction("ResetErrorFlags", "Reset this unit's error flags immediately", 4, new UnitResetErrorFlagsMethod(this));
		methods.add(resetErrorFlagsAction);
		patchVersionProp = new IntegerSetting("PatchVersion", "The version of patch in this unit", 2, 8, new UnitPatchVersionAttribute(this), 255, 0, 255);
		attributes.add(patchVersionProp);
		slotGroupsProp = new ConfigProperty("SlotGroups", "List of groups used by this unit", 2, 8, new UnitSlotGroupsAttribute(this), "");
		attributes.add(slotGroupsProp);
		for(int i = 0; i < 16; i++)
		{
			groups[i] = 255;
			groupSlots[i].setValue(0, 0);
		}

		if(bapipNetwork != null)
		{
			signature.setName(unitAddress, bapipNetwork, true);
			EventLogger.logSignature(signature);
		}
	}

	public final String getTypeName()
	{
		return typeName;
	}

	/**
	 * Full sync with sync level 9. Each optional read in validateAll runs only when 9 is at least
	 * the network's threshold for that read.
	 */
	public final boolean refreshUnit(AccessSession s)
	{
		boolean result = syncUnit(s, 9);
		return result;
	}

	/**
	 * Order matters here. Change flags are cleared first so that only this sync's differences are
	 * counted. The identity check comes next, because reading registers of a replaced unit would
	 * be meaningless. On a mismatch the result is unitReplaced, which is true only if the network
	 * built a replacement.
	 */
	public boolean syncUnit(AccessSession s, int syncSpec)
	{
		resetChangeFlags();
		if(!checkUnitIdentity(s))
			return unitReplaced;
		setState(2);
		boolean result = true;
		// The non-short-circuit & makes every read in validateAll run even after an earlier one
		// fails.
		result = result & validateAll(s, syncSpec);
		// Changes are flushed only while the state is still 2, 3 or 4. A read that finds the unit
		// lost can change the state during validation.
		if(super.isState(2) || super.isState(3) || super.isState(4))
			flushChanges();
		// A successful read of a suppressed unit still ends in state 4, because isEnabled returns
		// false for it.
		if(result && isEnabled())
			setState(3);
		else
			setState(4);
		return result;
	}

	/**
	 * readApplications runs before checkArea because the area lookup in setUnitAddress uses
	 * applications[0] and the configChanged flag that readApplications sets.
	 */
	public boolean validateAll(AccessSession s, int syncSpec)
	{
		boolean result = true;
		result = result & readApplications(s);
		result = result & refreshUnitKey(s);
		result = result & checkNetworkLevel(s, syncSpec);
		result = result & checkArea(s, syncSpec);
		result = result & checkVersion(s, syncSpec);
		return result;
	}

	/**
	 * The network setting "unit-auto-delete" defaults to "yes". Any value other than "yes"
	 * (case-insensitive) keeps the unit and puts it in state 4 instead of removing it from the
	 * network. The network must be non-null on entry, because the setting is read before the null
	 * check.
	 */
	public final void handleNotResponding()
	{
		if(network.getSetting("unit-auto-delete", "yes").equalsIgnoreCase("yes"))
		{
			logDeleting();
			onRemoved();
			if(network != null)
				network.removeUnit(unitAddress);
		} else
		{
			logUnavailable();
			setState(4);
		}
	}

	/**
	 * Always returns false, so readers can return its result directly as their own failure.
	 * notResponding is set only after handleNotResponding has run.
	 */
	private boolean markNotResponding()
	{
		handleNotResponding();
		notResponding = true;
		unitReplaced = false;
		return false;
	}

	private void logDeleting()
	{
		SysEvent.log(2, 838, signature, "Unit not responding, will be deleted");
	}

	private void logUnavailable()
	{
		SysEvent.log(2, 821, signature, "Unit unavailable: not responding");
	}

	/**
	 * Queries the unit's type string and then its version string. A lost unit on the first query
	 * is marked not responding. If either string is null, the method returns false without
	 * treating the unit as replaced. If either string differs from the stored value, the unit is
	 * removed and the network is asked to create a replacement.
	 */
	public final boolean checkUnitIdentity(AccessSession s)
	{
		unitReplaced = false;
		CBusStatusCommand q = new CBusStatusCommand();
		String unitName = q.queryString1(s, network, unitAddress);
		if(q.isUnitLost())
			return markNotResponding();
		q = new CBusStatusCommand();
		// This local variable shadows the field, so the comparison below uses this.versionString
		// for the stored value.
		String versionString = q.queryString2(s, network, unitAddress);
		if(unitName == null || versionString == null)
			return false;
		if(typeName.equals(unitName) && this.versionString != null && this.versionString.equals(versionString))
		{
			return true;
		} else
		{
			onRemoved();
			if(network != null)
			{
				SysEvent.log(5, 837, signature, "unit replaced - new unit will be created");
				unitReplaced = network.replaceUnit(s, unitAddress, unitName, versionString);
			}
			// The method returns false even when a replacement was made; callers read unitReplaced
			// to tell the two cases apart.
			return false;
		}
	}

	/**
	 * Re-queries both strings and compares them with the given pair without changing any state. A
	 * null on either side gives false, and unit loss is not checked here.
	 */
	public final boolean matchesIdentity(AccessSession s, String unitName, String versionString)
	{
		CBusStatusCommand q = new CBusStatusCommand();
		String unitName1 = q.queryString1(s, network, unitAddress);
		q = new CBusStatusCommand();
		String versionString1 = q.queryString2(s, network, unitAddress);
		if(unitName == null || versionString == null || unitName1 == null || versionString1 == null)
			return false;
		return unitName.equals(unitName1) && versionString.equals(versionString1);
	}

	public void onRemoved()
	{
	}

	/**
	 * Reads six bytes from getParamAddress (42 by default) through readBytes, so with caching on a
	 * cached entry can answer. A change is counted only when the packed text differs from the
	 * current label.
	 */
	public final boolean refreshUnitKey(AccessSession s)
	{
		int regs[] = readBytes(s, getParamAddress(), 6);
		if(regs == null)
			return false;
		String newId = packToText(regs);
		if(!newId.equals(label))
		{
			incrementChangeCount();
			label = newId;
		}
		return true;
	}

	/**
	 * For example, with a network projectParameter of 10, refreshUnit's level 9 skips the
	 * project-name read and the method returns true. A null network always gives false.
	 */
	public final boolean checkNetworkLevel(AccessSession s, int syncSpec)
	{
		boolean result = true;
		if(network == null)
			return false;
		if(syncSpec >= network.projectParameter)
			result = result & readProjectName(s);
		return result;
	}

	public final boolean readProjectName(AccessSession s)
	{
		// The project name is stored as six bytes starting at register 35. saveProjectName writes
		// to the same address.
		int regs[] = readBytes(s, 35, 6);
		if(regs == null)
			return false;
		String newProjectName = packToText(regs);
		if(!newProjectName.equals(projectName))
		{
			incrementChangeCount();
			projectName = newProjectName;
		}
		return true;
	}

	// Unpacks six bytes into eight 6-bit characters; code 30 stands for a space.
	private static String packToText(int regs[])
	{
		// Only the low byte of each int is kept.
		byte bytes[] = new byte[6];
		for(int i = 0; i < 6; i++)
			bytes[i] = (byte)regs[i];

		// The byte array is read as a signed big-endian value. The sign does not matter, because
		// eight 6-bit masks cover exactly the 48 bits and the shifts bring each group down.
		BigInteger bi = new BigInteger(bytes);
		char chars[] = new char[8];
		BigInteger mask = new BigInteger("3F", 16);
		for(int i = 0; i < 8; i++)
		{
			BigInteger bi2 = bi.and(mask);
			bi = bi.shiftRight(6);
			char c = (char)(bi2.intValue() & 0x3f);
			if(c == 30)
				c = ' ';
			else
				c += '!';
			// The lowest six bits fill the last character. For example, bytes 0,0,0,0,0,1 give
			// seven '!' followed by '"'.
			chars[7 - i] = c;
		}

		return new String(chars);
	}

	/**
	 * Uses the first six bytes of the array, so it needs at least six. Access is checked first and
	 * may throw. A send exception, no response or a negative acknowledge each throws with its own
	 * message. Only on success is projectName updated, by packing the same bytes; no change is
	 * counted.
	 */
	public final void saveProjectName(AccessSession s, byte projectName[])
		throws CBusNetworkException
	{
		int regs[] = new int[6];
		for(int i = 0; i < 6; i++)
			regs[i] = projectName[i] & 0xff;

		network.checkUnitAccess(s, unitAddress);
		UnitParamWriteCommand wc = new UnitParamWriteCommand();
		wc.listener = s;
		wc.setNetwork(network);
		wc.setParameter(unitAddress, 35, 70, regs, 6);
		try
		{
			wc.send();
		}
		catch(CBusCommandException e)
		{
			throw new CBusNetworkException("project name save failed - store to unit failed");
		}
		if(!wc.isComplete())
			throw new CBusNetworkException("project name save failed - no response from unit");
		if(wc.isNegativeAck())
		{
			throw new CBusNetworkException("project name save failed - Negative Acknowledge response from unit");
		} else
		{
			this.projectName = packToText(regs);
			return;
		}
	}

	/**
	 * Reads registers 33 and 34. For each slot that differs from the stored id, the new id is
	 * reported to the network, a change is counted and configChanged is set. The id pair is logged
	 * on every successful read, changed or not.
	 */
	public boolean readApplications(AccessSession s)
	{
		int regs[] = readBytes(s, 33, 2);
		if(regs == null)
		{
			return false;
		} else
		{
			for(int i = 0; i < 2; i++)
				if(applications[i] != regs[i])
				{
					network.addApplication(regs[i]);
					incrementChangeCount();
					configChanged = true;
					applications[i] = regs[i];
				}

			SysEvent.log(8, 736, signature, (new StringBuilder()).append("applications:").append(Integer.toString(applications[0])).append(",").append(Integer.toString(applications[1])).toString());
			return true;
		}
	}

	/**
	 * Gated by the network's areaAddressParameter in the same way as checkNetworkLevel, and a null
	 * network gives false.
	 */
	public final boolean checkArea(AccessSession s, int syncSpec)
	{
		boolean result = true;
		if(network == null)
			return false;
		if(syncSpec >= network.areaAddressParameter)
			result = result & readArea(s);
		return result;
	}

	public boolean readArea(AccessSession s)
	{
		// The area id is a single byte at register 67. Despite its name, setUnitAddress only
		// updates the area.
		int regs[] = readBytes(s, 67, 1);
		if(regs == null)
		{
			return false;
		} else
		{
			setUnitAddress(regs[0]);
			// Logged only when an area object was found for the id.
			if(areaObj != null)
				SysEvent.log(8, 737, signature, (new StringBuilder()).append("area:").append(Integer.toString(areaId)).toString());
			return true;
		}
	}

	public final void setUnitAddress(int newAreaId)
	{
		// The argument is the area id read from register 67. The lookup is also redone with the
		// same id when configChanged is set, because it depends on applications[0]. The unit
		// leaves its old area first, and belongs to no area if findArea returns null or it has no
		// application.
		if(newAreaId != areaId || configChanged)
		{
			if(areaObj != null)
				areaObj.onUnitRemoved(this);
			// A change is counted even when only configChanged triggered the lookup and the id is
			// unchanged.
			incrementChangeCount();
			areaId = newAreaId;
			CBusApplication application = network.getApplication(applications[0], false);
			areaObj = application == null ? null : application.getArea(areaId, -1);
			if(areaObj != null)
				areaObj.onUnitAdded(this);
		}
	}

	public void onDeviceEvent(int ev, int arg0, int arg1, CommandResult res)
		throws CBusDeviceException
	{
	}

	@Override
	public void logState()
	{
		SysEvent.log(3, 701, signature, (new StringBuilder()).append("state=").append(getStateName()).toString());
	}

	public String getDescriptor()
	{
		String desc = "";
		return "";
	}

	/**
	 * Valid slots are 0..15; any other index, such as 16 or -1, gives null.
	 */
	public final OutputState getGroup(int groupSlot)
	{
		if(groupSlot >= 0 && groupSlot < 16)
			return groupSlots[groupSlot];
		else
			return null;
	}

	/**
	 * Returns the array itself, so writes by a caller change the unit's ids.
	 */
	public final int[] getApplications()
	{
		return applications;
	}

	/**
	 * Parameter 0, converted from its first eight values. A failed read returns null and leaves
	 * cachedPartName unchanged.
	 */
	public final String readPartName(AccessSession s)
	{
		int partbytes[] = readCachedRegisters(s, 0);
		if(partbytes == null)
		{
			return null;
		} else
		{
			cachedPartName = ByteStringUtil.intsToString(partbytes, 0, 8);
			return cachedPartName;
		}
	}

	/**
	 * Parameter 1. A failed read keeps and returns the previous typeName.
	 */
	public final String readType(AccessSession s)
	{
		int typebytes[] = readCachedRegisters(s, 1);
		if(typebytes != null)
			typeName = ByteStringUtil.intsToString(typebytes, 0, 8);
		return typeName;
	}

	/**
	 * Reads register 0 as a single unpaged request, without the unit-lost check that
	 * readRegisterBlock makes. unitFlags changes only on success.
	 */
	public boolean readUnitFlags(AccessSession s)
	{
		CBusCommandRequest request = new CBusCommandRequest();
		request.listener = s;
		request.setNetwork(network);
		request.setRange(unitAddress, 0, 1);
		try
		{
			request.send();
		}
		catch(CBusCommandException e)
		{
			return false;
		}
		if(!request.isComplete())
			return false;
		int regs[] = request.getRegisters(0, 1);
		if(regs != null)
		{
			unitFlags = regs[0];
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Reads only when no version is held. A failed read leaves it null, so the next call tries
	 * again.
	 */
	public final String fetchVersionString(AccessSession s)
	{
		if(versionString == null)
			readVersionString(s);
		return versionString;
	}

	/**
	 * Parameter 2. A failed read returns the previous value unchanged.
	 */
	public final String readVersionString(AccessSession s)
	{
		int verbytes[] = readCachedRegisters(s, 2);
		if(verbytes != null)
		{
			versionString = ByteStringUtil.intsToString(verbytes, 0, 8);
			return versionString;
		} else
		{
			return versionString;
		}
	}

	public static String getPlaceholderText()
	{
		return "[not available]";
	}

	/**
	 * A lighter sync than syncUnit: no identity check and no change flush. It moves to state 2,
	 * then to 3 on success of an enabled unit, otherwise to 4.
	 */
	public final boolean resyncUnit(AccessSession s)
	{
		boolean result = false;
		setState(2);
		if(runChecks(s) && isEnabled())
		{
			setState(3);
			result = true;
		} else
		{
			setState(4);
			result = false;
		}
		return result;
	}

	/**
	 * Both reads always run because of &. The result of verifyExtra is not included.
	 */
	public final boolean runChecks(AccessSession s)
	{
		boolean result = true;
		result = result & readFromNetwork(s);
		result = result & isValid(s);
		verifyExtra(s);
		return result;
	}

	public boolean readFromNetwork(AccessSession s)
	{
		boolean result = true;
		result = result & readUnitFlags(s);
		return result;
	}

	public boolean isValid(AccessSession s)
	{
		boolean result = true;
		return result;
	}

	public boolean verifyExtra(AccessSession s)
	{
		boolean result = true;
		return result;
	}

	/**
	 * When forced is set, the application ids come from setApplications and are not read.
	 * Otherwise && reads the key only if the application read succeeded.
	 */
	public boolean refreshIfNeeded(AccessSession s)
	{
		boolean result = true;
		if(forced)
		{
			result = refreshUnitKey(s);
		} else
		{
			result = readApplications(s) && refreshUnitKey(s);
		}
		return result;
	}

	private void markPSyncTime()
	{
		lastPSyncTime = System.currentTimeMillis();
	}

	private boolean isPSyncDue()
	{
		SysEvent.log(SysEvent.traceLevel, SysEvent.traceCode, signature, (new StringBuilder()).append("Checking for psync at ").append(System.currentTimeMillis()).append(" of unit last psynced ").append(lastPSyncTime.longValue()).append(" using interval ").append(psyncInterval * 1000).append(".").toString());
		return System.currentTimeMillis() - lastPSyncTime.longValue() >= (long)(psyncInterval * 1000);
	}

	/**
	 * The interval is in seconds: with 300, a psync is due once 300000 ms have passed since
	 * lastPSyncTime. The time is stamped before resyncUnit runs, so a failed resync still waits a
	 * full interval. Returns true when not due.
	 */
	public final boolean psyncIfDue(AccessSession s)
	{
		SysEvent.log(SysEvent.traceLevel, SysEvent.traceCode, signature, (new StringBuilder()).append("Checking for psync at ").append(System.currentTimeMillis()).append(" of unit last psynced ").append(lastPSyncTime.longValue()).append(" using interval ").append(psyncInterval * 1000).append(".").toString());
		boolean due = System.currentTimeMillis() - lastPSyncTime.longValue() >= (long)(psyncInterval * 1000);
		if(due)
		{
			lastPSyncTime = System.currentTimeMillis();
			return resyncUnit(s);
		} else
		{
			return true;
		}
	}

	private boolean parseInterval(String s)
	{
		try
		{
			psyncInterval = Integer.parseInt(s);
			return true;
		}
		catch(Exception e)
		{
			return false;
		}
	}

	private long getPSyncInterval()
	{
		return (long)psyncInterval;
	}

	public int getUnitKind()
	{
		return -1;
	}

	public final String getUserName()
	{
		return userName;
	}

	public final void setUserName(String newName)
	{
		userName = newName;
	}

	/**
	 * Does nothing when the address is unchanged. The field is updated only after the network
	 * accepts the change, and the signature is logged before and after renaming. A refused change
	 * throws ParameterOperationFailedException.
	 */
	public void changeAddress(AccessSession s, int toAddr)
		throws ParameterOperationFailedException
	{
		if(unitAddress == toAddr)
		{
			return;
		} else
		{
			if(network.changeUnitAddress(s, unitAddress, toAddr, false, true))
			{
				unitAddress = toAddr;
				EventLogger.logSignature(signature);
				signature.setName(unitAddress, network, true);
				EventLogger.logSignature(signature);
				return;
			}
			throw new ParameterOperationFailedException("Address change failed");
		}
	}

	/**
	 * Same renaming and logging as changeAddress, but sends nothing to the network.
	 */
	public final void setAddressRaw(int toAddr)
	{
		EventLogger.logSignature(signature);
		unitAddress = toAddr;
		signature.setName(unitAddress, network, true);
		EventLogger.logSignature(signature);
	}

	public final String getVersionString()
	{
		return versionString;
	}

	public final String getFirmwareVersion2()
	{
		return firmwareVersion2;
	}

	private void setLabel(String newLabel)
	{
		firmwareVersion2 = newLabel;
	}

	public final void setFirmwareVersion2(String aLabel)
	{
		firmwareVersion2 = aLabel;
	}

	/**
	 * Clears the change count together with both flags. syncUnit calls it before counting, and
	 * flushChanges calls it after logging.
	 */
	public final void resetChangeFlags()
	{
		changeCount = 0;
		configChanged = false;
		pendingReset = false;
	}

	public final void incrementChangeCount()
	{
		changeCount++;
	}

	@Override
	public final boolean isState(int stateBit)
	{
		return super.isState(stateBit);
	}

	/**
	 * Returns true only when changes were counted. Both paths clear the flags, so the next sync
	 * starts from zero.
	 */
	public final boolean flushChanges()
	{
		if(changeCount > 0)
		{
			EventLogger.logSignature(signature);
			SysEvent.log(5, 836, signature, (new StringBuilder()).append("unit configuration changed (").append(Integer.toString(changeCount)).append(" changes)").toString());
			resetChangeFlags();
			return true;
		} else
		{
			resetChangeFlags();
			return false;
		}
	}

	/**
	 * Register reads are cached as kind 1 by start address only. With network.useResponseCache on,
	 * any earlier entry at that address is returned whatever length is asked for. With it off, the
	 * unit is always read, but successful results are still recorded.
	 */
	public int[] readBytes(AccessSession s, int paramAddr, int length)
	{
		if(responseCache == null)
			responseCache = new ProgramBlockList();
		if(network.useResponseCache)
		{
			ProgramBlockEntry cachedEntry = responseCache.find(1, paramAddr);
			if(cachedEntry != null)
				return cachedEntry.data;
			int regs[] = readRegisters(s, paramAddr, length);
			if(regs != null)
			{
				ProgramBlockEntry newEntry = new ProgramBlockEntry(1, paramAddr, regs);
				responseCache.add(newEntry);
			}
			return regs;
		} else
		{
			int regs[] = readRegisters(s, paramAddr, length);
			if(regs != null)
			{
				ProgramBlockEntry newEntry = new ProgramBlockEntry(1, paramAddr, regs);
				responseCache.add(newEntry);
			}
			return regs;
		}
	}

	/**
	 * Same caching rules as readBytes, but for parameter reads, recorded as kind 2 and keyed by
	 * parameter number.
	 */
	public final int[] readCachedRegisters(AccessSession s, int paramAddr)
	{
		if(responseCache == null)
			responseCache = new ProgramBlockList();
		if(network.useResponseCache)
		{
			ProgramBlockEntry cachedEntry = responseCache.find(2, paramAddr);
			if(cachedEntry != null)
				return cachedEntry.data;
			int regs[] = readParam(s, paramAddr);
			if(regs != null)
			{
				ProgramBlockEntry newEntry = new ProgramBlockEntry(2, paramAddr, regs);
				responseCache.add(newEntry);
			}
			return regs;
		} else
		{
			int regs[] = readParam(s, paramAddr);
			if(regs != null)
			{
				ProgramBlockEntry newEntry = new ProgramBlockEntry(2, paramAddr, regs);
				responseCache.add(newEntry);
			}
			return regs;
		}
	}

	/**
	 * Always reads through readRegisterBlock with useCommands set to true.
	 */
	public final int[] readRegisters(AccessSession s, int regReg, int regNumReg)
	{
		int regs[] = readRegisterBlock(s, regReg, regNumReg, true);
		return regs;
	}

	/**
	 * Returns null when the send throws or the unit is lost; in the second case the unit is first
	 * marked not responding. Otherwise the first response line is parsed into ints.
	 */
	public final int[] readParam(AccessSession s, int param)
	{
		CBusStatusCommand request = new CBusStatusCommand();
		request.configure(unitAddress, param);
		request.listener = s;
		request.setNetwork(network);
		try
		{
			request.send();
		}
		catch(CBusCommandException e)
		{
			return null;
		}
		if(request.isUnitLost())
		{
			markNotResponding();
			return null;
		} else
		{
			return request.parseInts(request.getLine(0));
		}
	}

	/**
	 * Null until the first read has created the cache or setCache has supplied one.
	 */
	public final Enumeration<ProgramBlockEntry> getCacheEntries()
	{
		if(responseCache != null)
		{
			ProgramBlockList tmpList = responseCache;
			return tmpList.entries.elements();
		} else
		{
			return null;
		}
	}

	public final void setCache(ProgramBlockList cache)
	{
		responseCache = cache;
	}

	public String getStatusText()
	{
		return "";
	}

	/**
	 * A plain unit has no terminals, so this always throws. visitAddress relies on that to reject
	 * a trailing name.
	 */
	public void attachTerminal(String name, AddressMatchSet aSet)
		throws AddressSyntaxException, DoesNotExistException
	{
		throw new DoesNotExistException("Unit does not have terminals");
	}

	public String describeTerminal(AccessSession s)
	{
		return null;
	}

	/**
	 * Returns false if the access check or the send throws. A true result means only that the send
	 * did not throw; completion is not checked.
	 */
	protected boolean pingUnit(AccessSession s)
	{
		try
		{
			network.checkUnitAccess(s, unitAddress);
		}
		catch(CBusNetworkException e)
		{
			return false;
		}
		UnitPingCommand tpt = new UnitPingCommand();
		tpt.listener = s;
		tpt.setNetwork(network);
		tpt.setUnit(unitAddress);
		try
		{
			tpt.send();
		}
		catch(CBusCommandException e)
		{
			return false;
		}
		return true;
	}

	public final boolean isEnabled()
	{
		if(suppressed)
			return false;
		else
			return true;
	}

	/**
	 * The inherited state change and its log entry happen together under the lock, and the entry
	 * is written only when the state actually changed.
	 */
	@Override
	public final boolean setState(int newState)
	{
		boolean changed = false;
		if(lock == null)
			lock = new Object();
		synchronized(lock)
		{
			changed = super.setState(newState);
			if(changed)
				EventLogger.logState(this);
		}
		return changed;
	}

	@Override
	public final String getNetworkInfo()
	{
		return projectName;
	}

	public String getPlaceholder()
	{
		return "{none}";
	}

	public void onReset()
	{
	}

	public void onDataReceived(int data[])
	{
	}

	public boolean isSpecial()
	{
		return false;
	}

	public boolean isLegacy()
	{
		return false;
	}

	// Reads the registers in chunks of at most 12 per request; a chunk above 255, or any chunk
	// while the unit is on another page, selects its page first.
	public int[] readRegisterBlock(AccessSession s, int firstRegister, int registerCount, boolean useCommands)
	{
		int registers[] = new int[registerCount];
		int currentRegister = firstRegister;
		int dataIndex = 0;
		for(int remaining = registerCount; remaining > 0;)
		{
			int count = remaining;
			if(remaining > 12)
				count = 12;
			int regs[] = null;
			if(useCommands)
			{
				CBusCommandRequest request = currentRegister > 255 || page != 0 ? new PagedReadCommand() : new CBusCommandRequest();
				request.listener = s;
				request.setNetwork(network);
				request.setRange(unitAddress, currentRegister, count);
				try
				{
					request.send();
				}
				catch(CBusCommandException e)
				{
					return null;
				}
				if(!request.isComplete())
					return null;
				if(request.isUnitLost())
				{
					markNotResponding();
					return null;
				}
				regs = request.getRegisters(currentRegister, count);
				// A short or missing reply is treated as a failure, so the copy below never reads
				// past the end of regs.
				if(regs == null || regs.length != count)
					return null;
			} else
			{
				CBusCommandRequest request = currentRegister > 255 || page != 0 ? new PagedReadCommand() : new CBusCommandRequest();
				request.listener = s;
				request.setNetwork(network);
				request.setRange(unitAddress, currentRegister, count);
				try
				{
					request.send();
				}
				catch(CBusCommandException e)
				{
					return null;
				}
				if(!request.isComplete())
					return null;
				if(request.isUnitLost())
				{
					markNotResponding();
					return null;
				}
				regs = request.getRegisters(currentRegister, count);
				if(regs == null || regs.length != count)
					return null;
			}
			for(int i = 0; i < count; i++)
				registers[dataIndex + i] = regs[i];

			// The page comes from the chunk's first register and is recorded after the read. A
			// later read starting below 256 still uses the paged command while it stays nonzero.
			page = currentRegister >> 8;
			currentRegister += count;
			remaining -= count;
			dataIndex += count;
		}

		return registers;
	}

	public int getLevel(int groupStart, int groupCount)
	{
		return 0;
	}

	public int getLevelFor(int param)
	{
		return 0;
	}

	public void onLevelChanged(int level)
	{
	}

	public int computeScore(int appId, int groupStart, int groupCount, int valueIndex)
	{
		return 0;
	}

	public static CBusGroup getDefaultArea()
	{
		return null;
	}

	public final int getPollRegister()
	{
		return pollRegister;
	}

	private void setPollRegister(int addr)
	{
		pollRegister = addr;
	}

	private boolean isVersionTracked()
	{
		return versionKnown;
	}

	/**
	 * Gated by the network's patchVersionParameter; a null network gives false.
	 */
	public final boolean checkVersion(AccessSession s, int syncSpec)
	{
		boolean result = true;
		if(network == null)
			return false;
		if(syncSpec >= network.patchVersionParameter)
			result = result & readVersionByte(s);
		return result;
	}

	/**
	 * Returns true without reading when versionKnown is false. Otherwise it reads one byte at
	 * pollRegister through readBytes and counts a change when the byte differs.
	 */
	private boolean readVersionByte(AccessSession s)
	{
		boolean result = true;
		if(versionKnown)
		{
			int regs[] = readBytes(s, pollRegister, 1);
			if(regs == null)
			{
				result = false;
			} else
			{
				if(regs[0] != versionByte)
				{
					incrementChangeCount();
					versionByte = regs[0];
				}
				result = true;
			}
		}
		return result;
	}

	private int getVersionByte()
	{
		return versionByte;
	}

	/**
	 * The byte is written in decimal after the "0x" prefix, so 255 gives "0x255".
	 */
	public final String getPatchVersion()
	{
		if(versionKnown)
			return (new StringBuilder()).append("0x").append(Integer.toString(versionByte)).toString();
		else
			return "";
	}

	/**
	 * Calls verifyState only when the sync level reaches the network's targetLevelsParameter and
	 * supportsLevels is true. A null network gives false.
	 */
	public final boolean checkDelayed(AccessSession s, int syncSpec)
	{
		boolean result = true;
		if(network == null)
			return false;
		if(syncSpec >= network.targetLevelsParameter && supportsLevels)
			result = result & verifyState(s);
		return result;
	}

	public boolean verifyState(AccessSession s)
	{
		boolean result = true;
		return result;
	}

	/**
	 * Joins the first groupCount group numbers with commas. For example, groupCount 2 with both at
	 * 255 gives "255,255", and groupCount 0 gives "".
	 */
	public String getGroupList()
	{
		String list = "";
		for(int i = 0; i < groupCount; i++)
			list = (new StringBuilder()).append(list).append(Integer.toString(groups[i], 10)).append(",").toString();

		// Strips the trailing comma: one group such as "5," becomes "5".
		if(list.length() > 1)
			return list.substring(0, list.length() - 1);
		else
			return list;
	}

	/**
	 * Stores the caller's array itself and sets forced, so later refreshIfNeeded calls keep these
	 * ids instead of reading them from the unit.
	 */
	public void setApplications(int apps[])
	{
		applications = apps;
		forced = true;
	}

	public Object getStateToken()
	{
		return stateToken;
	}

	/**
	 * Each call replaces the token with a new object that is distinct from every earlier one.
	 */
	public final void resetStateToken()
	{
		stateToken = new Object();
	}

	/**
	 * Succeeds exactly when pingUnit does.
	 */
	public static boolean commitUnit(CBusUnit unit, AccessSession s)
	{
		return unit.pingUnit(s);
	}

	public boolean usingBaseClass = false;
	public String firmware;

	public final void setFirmware(String firmware)
	{
		this.firmware = firmware;
	}

	public final String getFirmware()
	{
		return firmware;
	}

	/**
	 * Looks up the unit's details by type, version and firmware. Returns an empty string when
	 * nothing matches or the match has no catalog number.
	 */
	public final String getCatalogNumber()
	{
		UnitDetails details = CBusUnitSpecification.findUnitDetails(typeName, versionString, firmware);
		if(details == null || details.catalogNumber == null)
			return "";
		return details.catalogNumber;
	}

	public String readSerialText(AccessSession s)
	{
		return null;
	}

	public String getSerialNumber()
	{
		return "";
	}

	public String getVoltage()
	{
		return "";
	}

	public boolean isGeneratingClock()
	{
		return false;
	}

	public boolean isClockGenActive()
	{
		return false;
	}

	public void clearSerial()
	{
	}

	public void loadSerial(int serDat[])
	{
	}

	/**
	 * A unit is the end of an address, or the next name is one of its terminals.
	 */
	@Override
	public void visitAddress(StringTokenizer tokens, boolean create, AddressMatchSet matches, boolean inCommand, String option)
		throws AddressParseException
	{
		// With no names left, the address ends at this unit, so the unit itself is the match.
		if(!tokens.hasMoreTokens())
		{
			matches.add(this);
			return;
		}
		String name = tokens.nextToken();
		// A terminal must be the last name, so two or more remaining names are rejected.
		if(tokens.hasMoreTokens())
			throw new AddressSyntaxException();
		attachTerminal(name, matches);
	}

}
