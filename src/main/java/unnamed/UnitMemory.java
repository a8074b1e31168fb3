package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetworkUnraveller;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.cbus.dev.CBus3Unit;
import com.brinono.cgate.cbus.dev.CBusGOCDimmer;
import com.brinono.cgate.cbus.dev.CBusOEMUnit;
import com.brinono.cgate.cbus.pp.PPArrayIndexException;
import com.brinono.cgate.cbus.pp.PPBadParamFormatException;
import com.brinono.cgate.cbus.pp.PPBadParamValueException;
import com.brinono.cgate.cbus.pp.PPBadParameterException;
import com.brinono.cgate.cbus.pp.PPException;
import com.brinono.cgate.cbus.pp.PPNoValidDataException;
import com.brinono.cgate.cbus.pp.unitspec.Param;
import com.brinono.cgate.cbus.pp.unitspec.Parameters;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.model.PP;
import com.brinono.cgate.tag.model.Unit;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import lombok.SneakyThrows;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

public final class UnitMemory
{
	private int pendingLoads, pendingSaves;

	// Protection values
	private static byte PROTECTION_NONE_CODE = 0;
	private static byte PROTECTION_CHECKSUM_CODE = 2;
	private static byte PROTECTION_LOCK_CODE = 3;
	private static byte PROTECTION_FACTORY_CODE = 4;
	private static byte PROTECTION_SPECIAL_CODE = 5;

	// Factory bit mark value	
	private static byte FACTORY_BIT_MARK = 14;

	private static String PROTECTION_NONE_NAME = "none";
	private static String PROTECTION_CHECKSUM_NAME = "checksum";
	private static String PROTECTION_LOCK_NAME = "lock";
	private static String PROTECTION_FACTORY_NAME = "factory";
	private static String PROTECTION_SPECIAL_NAME = "special";

	// Program Methods values
	private static byte METHOD_DIRECT_CODE = 0;
	private static byte METHOD_GIU_CODE = 1;
	private static byte METHOD_GOC_CODE = 2;
	private static byte METHOD_PAGED_CODE = 3;
	private static byte METHOD_GOCBYT_CODE = 4;
	private static byte METHOD_SGIU_CODE = 5;
	private static byte METHOD_DALI_CODE = 6;
	private static byte METHOD_GOC2_CODE = 7;
	private static byte METHOD_EDLT_CODE = 8;

	private static String METHOD_DIRECT_NAME = "direct";
	private static String METHOD_GIU_NAME = "giu";
	private static String METHOD_GOC_NAME = "goc";
	private static String METHOD_PAGED_NAME = "paged";
	private static String METHOD_GOCBYT_NAME = "gocbyt";
	private static String METHOD_SGIU_NAME = "sgiu";
	private static String METHOD_DALI_NAME = "dali";
	private static String METHOD_GOC2_NAME = "goc2";
	private static String METHOD_EDLT_NAME = "edlt";

	// Block Sizes
	private static int [] BLOCK_SIZES = {12, 12, 6 , 12, 6 , 12, 12, 255, 255};
	private static int DEFAULT_BLOCK_SIZE = 6;

	// Maximum block sizes per program method, used when grouping bytes for writing.
	private static int [] MAX_BLOCK_SIZES = {12, 12, 10, 12, 10, 12, 12, 11, 12};

	private static byte NO_PAGE = -1;
	private static byte ZERO_PAGE = 0;

	public String address;
	String label;
	private String unusedName;
	private String unitType;
	private String firmwareVersion;
	private String catalogNumber;		// used for temporary storage of CatalogNumber
	public ParsedUnitSpec spec = null;
	private int currentPage = NO_PAGE;
	int memorySize = 0;
	MemoryCell[] memory;
	private String unusedText;
	private TagDatabase ppTag;
	Object unitObject;

	public UnitMemory (String address, String label, String unused) {
		this.address = address;
		this.label = label;
		// Initialize a default memory size.
		resizeMemory(2048);
	}

	public final String getAddress() { return address; }

	public final String getLabel() { return label; }

	// Resize memory.
	private void resizeMemory(int newSize) {
		if(memory == null) {
			memory = new MemoryCell[newSize];
			for(int i = 0; i < newSize; i++) {
				memory[i] = new MemoryCell(this);
			}
			memorySize = newSize;
			return;
		}
		if(newSize != memory.length) {
			SysEvent.log(9, 999, null, "Changing memory size to : " + newSize);

			int unchangedSize;
			if(memory.length < newSize) {
				unchangedSize = memory.length;
			} else {
				unchangedSize = newSize;
			}

			MemoryCell[] newArray = new MemoryCell[newSize];
			for(int i = 0; i < unchangedSize; i++) {
				newArray[i] = memory[i];
			}
			for(int i = unchangedSize; i < newSize; i++) {
				newArray[i] = new MemoryCell(this);
			}
			memory = newArray;
			memorySize = newSize;
		}
	}

	// Set up the UnitSpecification
	public final void initSpec (String unitType, String firmwareVersion, String catalogNum) throws PPException {
		if (spec != null) throw new PPException("Unit already exists, can not create new");

		UnitLogger.logActivity(label);

		this.unitType = unitType;
		this.firmwareVersion = firmwareVersion;
		catalogNumber = catalogNum;

		try {
			spec = CBusNetworkUnraveller.loadUnitSpecification(unitType, firmwareVersion);
			reapplySpec();
			markEndBits();
		} catch (PPException ppe) {
			spec=null;
			throw new PPException(ppe.getMessage());
		}
	}

	// Return a hex string representation of specified byte range in memory.
	final String dumpBytes(int start, int count) throws PPException {
		if ((start < 0) || (start >= memorySize)) throw new PPException("Start address out of range");
		if ((count <= 0) || (start + count >= memorySize)) throw new PPException("Byte count out of range");
		String hex = "";
		for (int i = start; i < start + count; i++) {
			String byteHex;
			int byteValue;
			try {
				byteValue = readByteUnsigned(i, "-", "-", false);
			} catch (PPNoValidDataException e) {
				// Cells without valid data are shown as "??".
				hex += "??";
				continue;
			}
			byteHex = Integer.toString(byteValue, 16);
			if (byteHex.length() < 2) byteHex = "0" + byteHex;
			hex += byteHex;
		}
		return hex;
	}

	// Write an array of bytes into memory at a certain address.
	final void writeBytes(int start, int[] memBlock) throws PPException {

		if ((start < 0) || (start >= memorySize)) throw new PPException("Start address out of range");
		if ((memBlock.length <= 0) || (start + memBlock.length >= memorySize)) throw new PPException("Byte count out of range");

		for (int i = start; i < start + memBlock.length; i++) {
			memory[i].currentValue = (byte)memBlock[i - start];
			memory[i].changeMask = (byte)0xFF;	// Force current
		}
	}

	// Generate unusual (non-XML) list for memory data.
	final String[] formatMemoryTable(int start) {
		String[] mem = new String[9];

		mem[0] = "--------|";
		mem[1] = "    unit>";
		mem[2] = "  toLoad>";
		mem[3] = "   valid>";
		mem[4] = " current>";
		mem[5] = "  change>";
		mem[6] = " protect>";
		mem[7] = " pmethod>";
		mem[8] = "endparam>";

		for (int x = 0; (x < 16) && ( (start+x) <= memorySize); x++) {
			mem[0] += toHex2((start + x) & 0xff) + "|";
			mem[1] += toHex2(memory[start+x].unitValue) + "|";
			mem[2] += (memory[start+x].toLoad ? "yy" : "nn") + "|";
			mem[3] += toHex2(memory[start+x].validMask) + "|";
			mem[4] += toHex2(memory[start+x].currentValue) + "|";
			mem[5] += toHex2(memory[start+x].changeMask) + "|";
			mem[6] += toHex2(memory[start+x].protection) + "|";
			mem[7] += toHex2(memory[start+x].programMethod) + "|";
			mem[8] += (memory[start+x].endOfParam ? "yy" : "nn") + "|";
		}
		return mem;
	}

	// Load-from-Unit.
	public final void loadFromUnit(String unused0, String address, boolean complete, ArrayList<String> shortTags, ClockFixListener progress, ArrayList<String> longTags, Response response, AccessSession user) throws PPException {
		if (address == null) throw new PPException("Bad address");

		UnitLogger.logActivity(label);

		unitObject = findUnitObject(unused0, address);

		String UnitType_10 = null;
		String UnitCat_10 = null;
		String FirmwareVersion_11 = null;
		int pageCount;
		if (unitObject instanceof CBusUnit) {
			CBusUnit unit = (CBusUnit)unitObject;
			// If we're loading data from a physical unit, set the PP memory size based on the unit's type and version.
			FirmwareVersion_11 = unit.getVersionString();
			UnitType_10 = unit.getTypeName();
			UnitCat_10 = unit.getUserName();
			// Get the page count info from the unit specification.
			pageCount = CBusUnitSpecification.getPPPageCount(unit.getUnitAddress(), UnitType_10, FirmwareVersion_11, UnitCat_10);

			if (pageCount > 0) {
				resizeMemory(256 * pageCount);
			}
		}
		else if (unitObject instanceof Unit) {
			Unit unit = (Unit)unitObject;
			FirmwareVersion_11 = unit.getFirmwareVersion();
			UnitType_10 = unit.getUnitType();
			UnitCat_10 = unit.getCatalogNumber();
			pageCount = CBusUnitSpecification.getPPPageCount(Integer.parseInt(unit.getAddress()), UnitType_10, FirmwareVersion_11, UnitCat_10);
			if (pageCount > 0) {
				resizeMemory(256 * pageCount);
			}
		}
		else {
			throw new PPException("Unknown unit");
		}

		if ((UnitType_10 == null) || (FirmwareVersion_11 == null)) throw new PPException("Bad unit type or version");

		this.unitType = UnitType_10;
		this.firmwareVersion = FirmwareVersion_11;
		catalogNumber = UnitCat_10;

		try {
			spec = CBusNetworkUnraveller.loadUnitSpecification(UnitType_10, FirmwareVersion_11);
			markEndBits();
		} catch (PPException ppe) {
			spec = null;
			throw new PPException(ppe.getMessage());
		}

		// Prepare the target parameter(s).
		Iterator<?> params;
		params = spec.getParamsByTags(shortTags);
		if (params == null) throw new PPException("No parameters");
		if (!params.hasNext() && (response != null) ) {
			String reason = "No parameters found to load";
			if (!shortTags.isEmpty()) {
				reason = reason + " with tags: " + shortTags.toString();
			}
			response.setResponse(199, reason);
		}

		if (!complete && !(unitObject instanceof Unit)) return;

		if (spec == null) throw new PPException("Bad unit specification");

		boolean isVirtual;

		// Read the PP into unit.
		if (unitObject instanceof CBusUnit) {
			isVirtual = false;
		} else
		if (unitObject instanceof Unit) {
			isVirtual = true;
		} else {
			throw new PPException("Unable to load unit data");
		}

		while (params.hasNext()) {
			Param param = (Param) params.next();
			// Unit is the metadata from the database, saved previously. For database units,
			// this is all we have.
			if (isVirtual) {
				loadParamFromDb(param, (Unit)unitObject, longTags);
			}
			// For physical units, load the parameters individually from the unit.
			else {
				applyParam(param, 0, false, false, true);
			}
		}

		if (!isVirtual) {
			readUnit((CBusUnit)unitObject, !(unitObject instanceof VirtualUnit), progress, user);
			// Extract the memory blocks and put them into the array parameters.
			remapArrays(true);
		}
	}

	// Debug method to dump the unit memory.
	private String dumpMemory(MemoryCell[] mem) {
		StringBuilder output = new StringBuilder();
		for(int i = 0; i < mem.length; i++) {
			output.append( Integer.toHexString(i) + ": "
					+ formatBits(mem[i].unitValue) + "\n");
		}
		return output.toString();
	}

	// Format flags for displaying.
	private static String formatBits(byte input) {
		StringBuilder bits = new StringBuilder();
		bits.append("[");
		bits.append(((input & 0x80) == 0x80 ? 1 : 0) + " ");
		bits.append(((input & 0x40) == 0x40 ? 1 : 0) + " ");
		bits.append(((input & 0x20) == 0x20 ? 1 : 0) + " ");
		bits.append(((input & 0x10) == 0x10 ? 1 : 0) + " ");
		bits.append(((input & 0x08) == 0x08 ? 1 : 0) + " ");
		bits.append(((input & 0x04) == 0x04 ? 1 : 0) + " ");
		bits.append(((input & 0x02) == 0x02 ? 1 : 0) + " ");
		bits.append(((input & 0x01) == 0x01 ? 1 : 0) + "]");
		return bits.toString();
	}

	// Extract the memory blocks and put them into the array parameters.
	private void remapArrays (boolean readingFromUnit) throws PPException {

		Iterator<?> params;
		params = spec.getAllParams();
		if (params == null) throw new PPException("Unexpected error occurred when processing the parameter(s).");

		while (params.hasNext()) {
			Param param = (Param) params.next();
			// Skip all the parameters without ArrayMap.
			if ((param.getArrayMap() == null) || param.getArrayMap().isEmpty()) continue;

			// Construct an array for the ArrayMap content.
			String[] tempArr = param.getArrayMap().split(" ");
			if (tempArr.length != Integer.parseInt(param.getArraySize())) throw new PPException("ArrayMap size doesn't match ArraySize in the unit spec for " + unitType + " param with description: " + param.getDescription());

			// Convert the ArrayMap data to ArrayIndex data.
			Integer[] arrayIndex = new Integer[tempArr.length];
			for(int i = 0; i < tempArr.length; i++) {
				arrayIndex[i] = Integer.parseInt(tempArr[i]) - 1;
				if (arrayIndex[i] > tempArr.length) throw new PPException("IndexOutOfBounds: ArrayMap is trying to map element " + arrayIndex[i] +" but there are only "+ tempArr.length + " elements to be mapped for " + unitType + " param with description: " + param.getDescription());
			}

			// When writing, reverse arrayIndex so that arrayIndex[i] = UI index at i instead of arrayIndex[i] = Memory index at i
			if (readingFromUnit == false) {
				Integer[] reverseIndex = new Integer[tempArr.length];
				for(int i = 0; i < tempArr.length; i++) {
					reverseIndex[arrayIndex[i]] = i;
				}
				arrayIndex = reverseIndex;
			}

			List<Byte> memoryData = new ArrayList<Byte>();
			// Construct an ArrayList for the ArrayMap content.
			for(int i = 0; i < parseArraySize(param); i++) {
				if(readingFromUnit) memoryData.add(memory[parseAddress(param) + i * (1 + parseArraySkip(param))].unitValue);
				else {
					memoryData.add(memory[parseAddress(param) + i * (1 + parseArraySkip(param))].currentValue);
				}
			}

			// Take the index from arrayIndex, and locate the corresponding data in memoryData.
			for (int i = 0; i < parseArraySize(param); i++) {
				if (readingFromUnit) {
					memory[parseAddress(param) + arrayIndex[i] * (1 + parseArraySkip(param))].unitValue = mergeBits(memoryData.get(i), memory[parseAddress(param) + arrayIndex[i] * (1 + parseArraySkip(param))].unitValue, parseBitAddress(param), parseBitSize(param));
				} else {
					memory[parseAddress(param) + arrayIndex[i] * (1 + parseArraySkip(param))].currentValue = mergeBits(memoryData.get(i), memory[parseAddress(param) + arrayIndex[i] * (1 + parseArraySkip(param))].currentValue, parseBitAddress(param), parseBitSize(param));
				}
			}
		}
		return;
	}

	private static byte mergeBits(byte toInsert, byte memVal, int bitAddr, int bitSize) throws PPException {
		if(bitAddr + bitSize > 8) throw new PPException("remapMemoryBlock was called with an invalid combination of offset and size.");
		int mask = 1 << bitAddr;
		for(int i = 0; i < bitSize - 1; i++) {
			mask |= (mask << 1);
		}
		byte result = (byte)((toInsert & mask) | (memVal & ~mask));
		return result;
	}

	// Save-to-Unit
	public final void saveToUnit(String unused1, String address, ArrayList<String> tagList, ClockFixListener progress, Response response, AccessSession userAccess) throws PPException {
		Object DestObject;
		if(address == null) {
			DestObject = unitObject;
		} else {
			DestObject = findUnitObject(unused1, address);
		}

		UnitLogger.logActivity(label);

		String FirmwareVersion_11=null, UnitType_10=null;
		if(DestObject != unitObject) {
			if(DestObject instanceof CBusUnit) {
				if(((CBusUnit)DestObject).matchesIdentity(userAccess, unitType, firmwareVersion) == false) {
					throw new PPException("Destination version or type do not match source (physical unit gives different type or version)");
				}
			}
			else if(DestObject instanceof Unit) {
				UnitType_10 = ((Unit)DestObject).getUnitType();
				FirmwareVersion_11 = ((Unit)DestObject).getFirmwareVersion();
			} else {
				throw new PPException("Unknown destination object");
			}
			if( (DestObject instanceof Unit) && ((UnitType_10 == null) || (FirmwareVersion_11 == null) || !unitType.equals(UnitType_10) || !firmwareVersion.equals(FirmwareVersion_11)) ) {
				throw new PPException("Destination version or type do not match source");
			}
		}

		boolean selfServe = unitObject == DestObject;	// whether data values come from the source unit
		boolean isVirtual = unitObject instanceof Unit;
		requireSpec();

		// Prepare the target parameter(s).
		Iterator<?> params;
		params = spec.getParamsByTags(tagList);
		if (( params == null ) || (!params.hasNext())) {
			if ( response != null) {
				String reason = "No parameters found to save";
				if (!tagList.isEmpty()) {
					reason = reason + " with tags: " + tagList.toString();
				}
				response.setResponse(199, reason);
			}
			return;
		}
		while (params.hasNext()) {
			Param param = (Param) params.next();

			if (!isVirtual) {
				applyParam(param, 0, false, selfServe == false, false);
			}
		}

		if (isVirtual == false) {
			readUnit((CBusUnit)unitObject, !(unitObject instanceof VirtualUnit), progress, userAccess);
			remapArrays(false);
		}


		// Write to wherever
		if(DestObject instanceof CBusUnit) {
			CBusUnit unit = (CBusUnit)DestObject;
			writeUnit(progress, unit, userAccess);
			// Do Save-To-NVM if is CBus3 unit.
			if (unit instanceof CBus3Unit) {
				try {
					saveUnitNvm(unit, userAccess);
				} catch (CBusCommandException cbce) {
					SysEvent.log(SysEvent.errorLevel, SysEvent.ppCategory, unit.signature, cbce.getMessage());
					throw new PPException(cbce.getMessage());
				}
			}
			unit.setUserName(catalogNumber);
		} else
		if(DestObject instanceof Unit) {
			Unit unit = (Unit)DestObject;
			writeUnitPp(unit);
			unit.setCatalogNumber(catalogNumber);
		} else {
			throw new PPException("unknown destination type");
		}
	}

	// Perform Save-To-NVM operation on the specified CBus3 unit.
	public static void saveUnitNvm(CBusUnit unit, AccessSession userAccess) throws CBusCommandException {
		// Save-To-NVM is only available for CBus3Units.
		if (!(unit instanceof CBus3Unit)) {
			// Ignore.
			return;
		}
		CalExecuteCommand executeCmd = new CalExecuteCommand();
		executeCmd.sendReset(unit.getUnitAddress());

		executeCmd.attach(userAccess, unit.getNetwork());
		try {
			executeCmd.send();
		} catch (CBusCommandException cce) {
			throw new CBusCommandException("Fail to execute CAL EXECUTE command for Save to NVM operation.");
		}

		// Evaluate response.
		if (executeCmd.isNegativeAck()) {
			throw new CBusCommandException("Got a negative ack from CAL EXECUTE command for Save to NVM operation.");
		} else if (!executeCmd.isComplete()) {
			if (executeCmd.getGotConfirm()) {
				throw new CBusCommandException("Got a confirmation, unexpectedly, from CAL EXECUTE command for Save to NVM operation.");
			} else if (executeCmd.isTimedOut()) {
				throw new CBusCommandException("Timeout. Was executing CAL EXECUTE command for Save to NVM operation.");
			} else {
				throw new CBusCommandException("Unknown response from CAL EXECUTE command for Save to NVM operation.");
			}
		} else {
			byte execStatus = (byte)CalExtendedCommand.firstByte(executeCmd.getGroupHex());
			if (execStatus == 0) {
				// Completed.
				return;
			} else if (execStatus == 1) {
				// Still in progress: POLL for completion.
				CalPollCommand pollCmd = new CalPollCommand();
				pollCmd.setTarget(CalExecuteCommand.firstByte(executeCmd.getTagHex()), CalExecuteCommand.firstByte(executeCmd.getDataHex3()),
						CalExecuteCommand.firstByte(executeCmd.getDataHex4()));
				pollCmd.attach(userAccess, unit.getNetwork());
				pollCmd.setInitialDelay(0L);
				pollCmd.setTimeout(15000L);
				pollCmd.setPollInterval(500L);
				pollCmd.pollUntilDone();

				// Verify that the response of POLL is expected. Otherwise, throw an exception for unexpected behavior
				String resStatus = pollCmd.getGroupHex();
				byte responseCode = (byte)CalPollCommand.firstByte(resStatus);
				if (responseCode == 0) {
					return;
				} else {
					throw new CBusCommandException("Save to NVM failed. A status code is returned from POLL command. Status code: " + resStatus);
				}
			} else if (execStatus == 2) {
				throw new CBusCommandException("Save to NVM failed because the device is busy.");
			} else {
				throw new CBusCommandException("Save to NVM failed. A status code is returned from EXECUTE command. Status code: "
						+ ByteStringUtil.toHexByte(execStatus & 0xff));
			}
		}
	}

	// Load the single PP from the specified database unit.
	private void loadParamFromDb(Param param, Unit dest, ArrayList<String> cacheErrors) throws PPException {
		if (param == null) throw new PPBadParameterException("Bad parameter");
		if (dest == null) throw new PPException("Bad database Unit");
		String paramName = param.getName();
		if (paramName == null) throw new PPException("Bad name in param");

		// Pick a PP.
		String destName;
		PP ppObject = null;
		for (Enumeration<?> e = dest.enumeratePP(); e.hasMoreElements();) {
			PP pp = (PP)e.nextElement();
			destName = pp.getName();
			if ((paramName != null) && paramName.equals(destName)) {
				ppObject = pp;
				break;
			}
		}

		// If value exists, format it into memory. Otherwise, fall through to default set.
		if (ppObject != null) {
			setParamValue(param, ppObject.getValue(), 0, cacheErrors);
			return;
		}

		// If we have a default, apply it.
		String defaultStr = param.getDefaultValue();
		if (defaultStr != null) {
			setParamValue(param, defaultStr, 0, cacheErrors);
		}
	}

	// Set the editable flags, protection and program method for the memory cells of a parameter.
	void applyParam(Param param, int arrayIndex, boolean fromHere, boolean fromUnit, boolean selfServe) throws PPException {
		boolean bitEdit = false;
		boolean newEdit = selfServe;
		boolean dataValid = true;
		boolean currValid = true;

		if (param == null) throw new PPBadParameterException("Bad parameter");

		// Get the common parameter specs.
		int addr, arrSize, arrSkip;
		byte prot, pgm;
		addr = parseAddress(param);
		arrSize = parseArraySize(param);
		arrSkip = parseArraySkip(param);
		prot = parseProtection(param);
		pgm = parseProgramMethod(param);
		String type = param.getType().toLowerCase(Locale.ENGLISH);

		int unitValLen = 1;
		int curValLen = 1;

		if (type.equalsIgnoreCase("sixbit")) {
			arrSize = 6;
		}
		if (type.equalsIgnoreCase("int")) {
			int byteSize = (parseBitSize(param) + 7) / 8;
			arrSize = (arrSize > byteSize) ? arrSize : byteSize;
		}
		if( type.equalsIgnoreCase("bit") ) {
			bitEdit = true;
		}
		if( type.equalsIgnoreCase("long")) {
			int bitSize = parseBitSize(param);
			boolean endian = parseEndian(param);
			LongValue val = new LongValue(bitSize, endian);
			unitValLen = (val.bitSize/8);
			curValLen = (val.bitSize/8);
		}

		for (int i = arrayIndex; i < arrSize; i++) {
			// Skip to the appropriate start, or reset.
			int paramAddr = addr + i*(unitValLen * (arrSkip + 1));
			// Apply to the param's memory allocation only.
			for (int cell = 0; cell < curValLen; cell++) {
				dataValid = (memory[paramAddr + cell].changeMask != 0);
				currValid = (memory[paramAddr + cell].validMask != -1);
				if (bitEdit == true) {
					if (prot != PROTECTION_FACTORY_CODE) {
						newEdit = (((dataValid)&&(currValid))||selfServe||(fromHere&&(dataValid))||(fromUnit&&(currValid)));
					} else {
						// Set binary editable flag to 0, and use factory bit mark for byte editable flag.
						prot = 14;
						newEdit = true;
					}
				}
				else {
					// Integer params are flagged as byte editable only.
					newEdit = selfServe || (fromHere && dataValid) || (fromUnit && currValid);
				}
				memory[paramAddr + cell].toLoad = newEdit;
				memory[paramAddr + cell].protection = prot;
				memory[paramAddr + cell].programMethod = pgm;
			}
		}
	}

	// Set the editable flag for a memory cell.
	// Protection and program method are also applied.
	// Returns the protection value, which is often needed.
	private byte applyFlags(boolean fromHere, boolean fromUnit, boolean selfServe, byte prot, byte pgm, boolean bitEdit, int memaddr) {

		boolean dataValid = (memory[memaddr].changeMask != 0);
		boolean currValid = (memory[memaddr].validMask != -1);

		boolean newEdit = false;
		if(bitEdit) {
			if(prot != PROTECTION_FACTORY_CODE) {
				newEdit = (((dataValid)&&(currValid))||selfServe||(fromHere&&(dataValid))||(fromUnit&&(currValid)));
			} else {
				// Set binary editable flag to 0, and use factory bit mark for byte editable flag.
				prot = 14;
				newEdit = true;
			}
		}
		else {
			// Integer params are flagged as byte editable only.
			newEdit = selfServe || (fromHere && dataValid) || (fromUnit && currValid);
		}
		memory[memaddr].toLoad = newEdit;
		memory[memaddr].protection = prot;
		memory[memaddr].programMethod = pgm;

		return prot;
	}

	// Low-level read-from-unit. Groups the bytes to load into blocks.
	void readUnit(CBusUnit unit, boolean byteOnly, ClockFixListener progress, AccessSession userAccess) throws PPException {
		int total;
		int sent;
		int x;
		int counter;	// Actual number of blocks to send.

		// Reset block arrays.
		int[] addrBlocks = new int[memorySize / (DEFAULT_BLOCK_SIZE) + 1];
		int[] sizeBlocks = new int[addrBlocks.length];
		for (int i = 0; i < addrBlocks.length; i++) {
			addrBlocks[i] = -1;	// User should check of -1 address!
		}

		// Group all bytes to load into blocks, sized by program method.
		counter = 0;
		total = 0;
		x = 0;
		while (x < memorySize) {
			if (memory[x].toLoad) {
				int blocksize = BLOCK_SIZES[memory[x].programMethod];
				int size = blocksize;

				addrBlocks[counter] = x;
				// Check that blocks don't cross page boundaries.
				if (byteOnly) {
					int pageEnd = ((0xFF00) & x) + 0x100;
					pageEnd -= x;	// Bytes available on page.
					if (pageEnd == 0) pageEnd = blocksize;
					size = (pageEnd < blocksize ? pageEnd : blocksize);
				}
				// Trim large blocks back to the last byte that needs loading.
				if (size > 12) {
					int end = (x + size < memorySize ? x + size : memorySize) - 1;
					while (end > x + 1 && (memory[end] == null || !memory[end].toLoad)) {
						end--;
					}
					size = end - x + 1;
				}
				sizeBlocks[counter] = size;
				total += size;
				x += size;
				counter++;
				continue;
			}
			x++;
		}

		// Read unit data for each block.
		boolean current;
		boolean hasSetGiuRunFlagDown = false;
		int update = 0;

		for (sent = 0; sent < counter; sent++) {
			if ((progress != null) && (progress.isKilled())) throw new PPException("Killed");
			if (addrBlocks[sent] < 0) break;	// Abort read loop if we're beyond the end.

			// Whether this block directly follows the previous one.
			current = (sent > 0) && ((addrBlocks[sent - 1] + sizeBlocks[sent - 1]) == addrBlocks[sent]);
			int[] memBlock = null;
			switch (memory[addrBlocks[sent]].programMethod) {
			case 0:	// direct
				memBlock = readPage(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			case 1:	// giu
				// Pull the GIU runflag down once, and back up afterwards.
				if (hasSetGiuRunFlagDown == false) {
					setRunHalt(userAccess, unit, false);
					hasSetGiuRunFlagDown = true;
				}
				memBlock = readGiu(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			case 5:	// sgiu
				memBlock = readGiu(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			case 2:	// goc
				memBlock = readGoc(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			case 4:	// gocbyt
				memBlock = readGoc(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			case 8:	// edlt
				memBlock = readEdlt(userAccess, unit, addrBlocks[sent], sizeBlocks[sent], !current);
				break;
			case 6:	// dali
				memBlock = readGiu(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			case 3:	// paged
				memBlock = readPaged(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			case 7:	// goc2
				memBlock = readGoc2(userAccess, unit, addrBlocks[sent], sizeBlocks[sent]);
				break;
			default:
				throw new PPException("Bad ProgramMethod type in read");
			}

			// On first failed read (block = null), fail and exit loop.
			if (memBlock == null) {
				throw new PPException("Read failed");
			}

			// Write extracted values into memory, for later global reference.
			for (int x2 = 0; (x2 < sizeBlocks[sent]) && ((addrBlocks[sent] + x2) < memorySize); x2++) {
				memory[addrBlocks[sent] + x2].unitValue = (byte)memBlock[x2];
				memory[addrBlocks[sent] + x2].toLoad = false;
				memory[addrBlocks[sent] + x2].validMask = -1;
			}
			if (progress != null) {
				update += sizeBlocks[sent];
				progress.println("read " + Integer.toString(update) + "/" + Integer.toString(total));
			}
		}
		// On exit, revert the GIU to running.
		if (hasSetGiuRunFlagDown == true) {
			setRunHalt(userAccess, unit, true);
		}

	}

	// Read a block directly.
	private static int[] readPage(AccessSession userAccess, CBusUnit unit, int src, int qty) throws PPException {
		CBusCommandRequest cmd = new CBusCommandRequest();
		cmd.attach(userAccess, unit.getNetwork());
		cmd.setRange(unit.getUnitAddress(), src, qty);
		try {
			cmd.send();
		} catch (CBusCommandException cce) {
			throw new PPException(cce.getMessage());
		}
		return cmd.getRegisters(src, qty);
	}

	// Read the next GIU block.
	private int[] readGiu(AccessSession userAccess, CBusUnit unit, int src, int qty) throws PPException {
		// Addresses below 256 are read directly.
		if (src < 256) {
			return readPage(userAccess, unit, src, qty);
		}
		int[] result = null;
		if (unit instanceof CBusOEMUnit) {
			CBusOEMUnit oemUnit = (CBusOEMUnit)unit;
			synchronized (oemUnit.lock)
			{
				DaliReadCommand cmd = new DaliReadCommand();
				cmd.attach(userAccess, unit.getNetwork());
				try {
					cmd.addRequest(unit.getUnitAddress(), src - 256,  qty); cmd.send();
				} catch (CBusCommandException cce) {
					throw new PPException(cce.getMessage());
				}
				result = cmd.getResult(src - 256, qty);
			}
		} else {
			throw new PPException("Recall failed (unit class does not support GIU recall commands)");
		}
		return result;
	}

	// Read the next EDLT block.
	private int[] readEdlt(AccessSession userAccess, CBusUnit unit, int src, int qty, boolean ping) throws PPException {
		// Addresses below 256 are read directly.
		if (src < 256) {
			return readPage(userAccess, unit, src, qty);
		}
		int[] result = null;
		if (unit instanceof CBusOEMUnit) {
			CBusOEMUnit oemUnit = (CBusOEMUnit)unit;
			synchronized (oemUnit.lock)
			{
				DaliReadCommand cmd = new DaliReadCommand();
				cmd.attach(userAccess, unit.getNetwork());
				try {
					cmd.addRequest(unit.getUnitAddress(), src - 256,  qty); cmd.send();
				} catch (CBusCommandException cce) {
					throw new PPException(cce.getMessage());
				}
				result = cmd.getResult(src - 256, qty);
			}
		} else {
			throw new PPException("Recall failed (unit class does not support EDLT recall commands)");
		}
		return result;
	}

	// Read the next paged block.
	private int[] readPaged(AccessSession userAccess, CBusUnit unit, int src, int qty) throws PPException {
		PagedReadCommand cmd = new PagedReadCommand();
		cmd.attach(userAccess, unit.getNetwork());
		cmd.setRange(unit.getUnitAddress(), src, qty);
		Object paramToken = unit.getStateToken();
		cmd.stateToken = paramToken;
		try {
			cmd.send();
		} catch (CBusCommandException cce) {
			throw new PPException(cce.getMessage());
		}
		int[] result = cmd.getData(src, qty);
		if (result != null) {
			// Remember the page the unit is now on.
			setCurrentPage(src);
		}
		return result;
	}

	// Read the next GOC block.
	private int[] readGoc(AccessSession userAccess, CBusUnit unit, int src, int qty) throws PPException {
		if (src < 256) {
			return readPage(userAccess, unit, src, qty);
		}
		int[] result;

		if (unit instanceof CBusGOCDimmer) {
			CBusGOCDimmer dimmer = (CBusGOCDimmer)unit;
			result = null;
			synchronized (dimmer.lock) {
				ReadGocCommand gocread = new ReadGocCommand();
				gocread.attach(userAccess, unit.getNetwork());
				gocread.halogen = dimmer.isHalogenCapable();
				try {
					result = gocread.read(userAccess, unit.getUnitAddress(), src - 256, qty);
				} catch (CBusCommandException cce) {
					throw new PPException(cce.getMessage());
				}
			}
		}
		else {
			throw new PPException("Recall failed (unit class does not support GOC recall commands)");
		}
		return result;
	}

	// Read the next GOC2 block.
	private int[] readGoc2(AccessSession userAccess, CBusUnit unit, int src, int qty) throws PPException {
		if (src < 256) {
			// Addresses below 256 are always read as 12 bytes.
			return readPage(userAccess, unit, src, 12);
		}

		int[] result;

		if (unit instanceof CBusGOCDimmer) {
			CBusGOCDimmer dimmer = (CBusGOCDimmer)unit;
			result = null;
			synchronized (dimmer.lock) {
				ReadGocCommand gocread = new ReadGocCommand();
				gocread.attach(userAccess, unit.getNetwork());
				gocread.halogen = dimmer.isHalogenCapable();
				try {
					result = gocread.read(userAccess, unit.getUnitAddress(), src - 256, qty);
				} catch (CBusCommandException cce) {
					throw new PPException(cce.getMessage());
				}
			}
		}
		else {
			throw new PPException("Recall failed (unit class does not support GOC recall commands)");
		}
		return result;
	}

	// Format and save memory to database PP.
	private void writeUnitPp(Unit unit) throws PPException {
		if(unit == null) throw new PPException("Bad param or unit");
		requireSpec();

		// Get parameter list.
		Iterator<?> params;
		params = spec.getAllParams();
		if (params == null) throw new PPException("No params for unit");

		// Marshal the parameters into a Vector of respective PP objects.
		// NOTE: no checksums are written.
		Vector<PP> temp = new Vector<PP>();
		PP ppObject;
		Param param;
		while (params.hasNext()) {
			param = (Param) params.next();
			ppObject = new PP();
			try {
				// Pull data from the model.
				ppObject.setValue(formatParam(param, 0, null));
				ppObject.setName(param.getName());
				temp.add(ppObject);
			} catch (PPNoValidDataException nde) {
			}
		}
		// Write the PP array (possibly empty) back.
		// Note that if there are no parameters to write, we overwrite all the existing.
		PP[] pps = new PP[temp.size()];
		for (int i = 0; i < pps.length; i++) {
			pps[i] = temp.get(i);
		}
		unit.setPP(pps);
	}

	// Write PP to unit.
	private void writeUnit(ClockFixListener progress, CBusUnit unitObject, AccessSession userAccess) throws PPException {

		BitUtil blk = null;
		Vector<BitUtil> temp = new Vector<BitUtil>();
		int total = 0, sent = 0;
		int x, y;
		int[] memBlock;

		boolean hasSetGocRunFlagDown = false, hasSentFirstCalCmd = false;

		// If setting the same unit, be careful to not skip read parameters altogether.
		boolean sameUnit = (unitObject instanceof CBusUnit) && (this.unitObject == unitObject) ? true : false;

		mergeWrittenBits();

		// Assemble blocks grouped by protection and program method.
		resetPage();
		for (x = 0; x < this.memorySize; x++) {
			byte curProt = memory[x].protection;
			byte curPgm = memory[x].programMethod;
			if ((memory[x].changeMask != 0) || (!sameUnit && (memory[x].validMask != 0))) {
				if (curProt != PROTECTION_FACTORY_CODE &&
						curProt != PROTECTION_SPECIAL_CODE)
				{
					if(curProt == FACTORY_BIT_MARK && memory[x].validMask != -1) {
						throw new PPException("Cannot write to factory bit in unread byte " + Integer.toString(x));
					}
					// Initialize empty command.
					if (blk == null) {
						blk = new BitUtil(this);
						blk.start = x;
						blk.length = 1;
						blk.protection = curProt;
						blk.programMethod = curPgm;
					}
					// Continue current block, unless a protection or program method change is crossed.
					// Force separation of commands when MAX_BLOCK_SIZE reached.
					// Force separation of commands at page boundaries.
					// Force separation of commands when ENDs are involved.
					else if ((blk.start + blk.length == x)
							&& (blk.length < MAX_BLOCK_SIZES[blk.programMethod])
							&& (curProt == blk.protection) && (curPgm == blk.programMethod)
							&& (x % 256 != 0)
							&& (curProt != PROTECTION_SPECIAL_CODE)
							&& (blk.hasEnd == false)
					) {
						blk.length++;
					} else {
						temp.add(blk);
						blk = new BitUtil(this);
						blk.start = x;
						blk.length = 1;
						blk.protection = curProt;
						blk.programMethod = curPgm;
					}
					total++;
					// Force separation of commands when ENDs are involved.
					blk.hasEnd = memory[x].endOfParam;
				}
			}
		}

		if (blk != null) temp.add(blk);	// Remember final value!

		// Build and send each command now.
		for (y = 0; y < temp.size(); y++) {
			if ((progress != null) && progress.isKilled()) throw new PPException("Killed");
			blk = temp.get(y);
			memBlock = new int[blk.length];
			// Build appropriate block.
			for (int byt = 0; byt < blk.length; byt++) {
				x = blk.start + byt;	// scratch
				memBlock[byt] = (memory[x].unitValue & memory[x].validMask & (~memory[x].changeMask)) | (memory[x].currentValue & memory[x].changeMask);
				memBlock[byt] &= 0xFF;
			}
			switch (blk.programMethod) {
			case 0:	// direct
				writeBlock(userAccess, unitObject, blk, memBlock, y);
				break;
			case 5:	// sgiu
				writeGiuBlock(userAccess, unitObject, blk, memBlock, y);
				break;
			case 6:	// dali
				// Pause once before the first DALI block.
				if (!hasSentFirstCalCmd) {
					pauseOneSecond();
					hasSentFirstCalCmd = true;
				}
				writeGiuBlock(userAccess, unitObject, blk, memBlock, y);
				break;
			case 1:	// giu
				// Pull the GIU runflag down once, and back up afterwards.
				if (!hasSetGocRunFlagDown && blk.programMethod == METHOD_GIU_CODE) {
					setRunHalt(userAccess, unitObject, false);
					hasSetGocRunFlagDown = true;
				}
				writeGiuBlock(userAccess, unitObject, blk, memBlock, y);
				break;
			case 2:	// goc
				writeGoc(userAccess, unitObject, blk, memBlock, y);
				break;
			case 7:	// goc2
				writeGocDimmer(userAccess, unitObject, blk, memBlock, y);
				break;
			case 4:	// gocbyt
				writeGoc(userAccess, unitObject, blk, memBlock, y);
				break;
			case 8:	// edlt
				writeGiuBlock(userAccess, unitObject, blk, memBlock, y);
				break;
			case 3:	// paged
				if (unitObject.getStateToken() == null) {
					writePaged(userAccess, unitObject, blk, memBlock, y);
				}
				else {
					SysEvent.trace(SysEvent.ppCategory, "Waiting for atomic operations to be started: PP_SESSION.StoreMemoryToUnit (PAGE + STORE)");
					synchronized (unitObject.getStateToken()) {
						SysEvent.trace(SysEvent.ppCategory, "Started the atomic operations: PP_SESSION.StoreMemoryToUnit (PAGE + STORE)");
						writePaged(userAccess, unitObject, blk, memBlock, y);
					}
				}
				SysEvent.trace(SysEvent.ppCategory, "Finished the atomic operations: PP_SESSION.StoreMemoryToUnit (PAGE + STORE)");
				break;
			default:
				break;
			}

			// Count successful block sends, as well as total blocks pending.
			cacheWrite(blk.protection, blk.start, blk.length, memBlock);

			sent += blk.length;

			if (progress != null) progress.println("saved " + Integer.toString(sent) + "/" + Integer.toString(total));
		}
		if (hasSetGocRunFlagDown) {
			setRunHalt(userAccess, unitObject, true);
		}
	}

	// Write block of bytes.
	private static void writeBlock(AccessSession userAccess, CBusUnit unitObject, BitUtil blk, int[] memBlock, int of) throws PPException {
		UnitParamWriteCommand qx;
		MemoryUnlockCommand cmdx2;
		switch (blk.protection) {
		// Send direct bytes unlocked.
		case 0:
		case 1:
		case 2:
		case 14:
			qx = new UnitParamWriteCommand();
			qx.attach(userAccess, unitObject.getNetwork());
			qx.setParameter(unitObject.getUnitAddress(), blk.start, of & 0xFF, memBlock, blk.length);
			try {
				qx.send();
			} catch (CBusCommandException cce) {
				throw new PPException("Unit save failed (store command failed)");
			}
			if (qx.isComplete()) {
				if (qx.isNegativeAck()) throw new PPException("Unit save failed (negative acknowledge response from unit)");
			}
			else {
				throw new PPException("Unit save failed (no response from unit)");
			}
			break;
		case 3:
			// Send unlock command, then direct bytes.
			cmdx2 = new MemoryUnlockCommand();
			cmdx2.attach(userAccess, unitObject.getNetwork());
			cmdx2.setUnlockAddress(unitObject.getUnitAddress(), blk.start);
			try {
				cmdx2.send();
			} catch (CBusCommandException cce) {
				throw new PPException("Unit unlock failed (unlock command failed)");
			}
			if (!cmdx2.isComplete()) {
				throw new PPException("Unit unlock failed (no response to unlock)");
			}
			qx = new UnitParamWriteCommand();
			qx.attach(userAccess, unitObject.getNetwork());
			qx.setParameter(unitObject.getUnitAddress(), blk.start, of & 0xFF, memBlock, blk.length);
			try {
				qx.send();
			} catch (CBusCommandException cce) {
				throw new PPException("Unit save failed (store command failed)");
			}
			if (qx.isComplete()) {
				if (qx.isNegativeAck()) throw new PPException("Unit save failed (negative acknowledge response to store command)");
			}
			else {
				throw new PPException("Unit save failed (no response to store command)");
			}
			break;
		default:
			break;
		}
	}

	// Write block of bytes via GIU.
	private void writeGiuBlock(AccessSession userAccess, CBusUnit unitObject, BitUtil blk, int[] memBlock, int of) throws PPException {
		DaliBlockCommand cmdp;
		// No GIU at all. Just use direct.
		if (blk.start < 256) {
			writeBlock(userAccess, unitObject, blk, memBlock, of & 0xFF);
			return;
		}
		if (unitObject instanceof CBusOEMUnit) {
			CBusOEMUnit oemUnit = (CBusOEMUnit)unitObject;
			synchronized (oemUnit.lock)
			{
				cmdp = new DaliBlockCommand();
				cmdp.attach(userAccess, unitObject.getNetwork());
				try {
					cmdp.setData(unitObject.getUnitAddress(), blk.start - 256, blk.start - 256, memBlock, blk.length); cmdp.send();
				} catch (CBusCommandException cce) {
					throw new PPException("Unit save failed (GIU store command failed)");
				}
			}
		} else {
			throw new PPException("Unit save failed (unit class does not support GIU store commands)");
		}
	}

	private void haltUnit(AccessSession userAccess, CBusUnit unit) throws PPException {
		setRunHalt(userAccess, unit, false);
	}
	private void runUnit(AccessSession userAccess, CBusUnit unit) throws PPException {
		setRunHalt(userAccess, unit, true);
	}
	private static void setRunHalt(AccessSession userAccess, CBusUnit unitObject, boolean runFlag) throws PPException {
		// Set or clear the GIU runflag.
		UnitParamWriteCommand cmdp;
		try {
			cmdp = new UnitParamWriteCommand();
			cmdp.attach(userAccess, unitObject.getNetwork());
			throw new CBusCommandException("No run/halt flag frame for unit " + unitObject.getUnitAddress());
		} catch (CBusCommandException cce) {
			throw new PPException("Set or reset of run/halt flag failed");
		}
	}

	private static void pauseOneSecond() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException ie) {
		}
	}

	private static void doNothing() {
		// Do nothing.
	}

	// Send GOC block.
	private void writeGoc(AccessSession userAccess, CBusUnit unitObject, BitUtil blk, int[] memBlock, int of) throws PPException {
		WriteGocCommand cmdc;
		if (blk.start < 256) {
			writeBlock(userAccess, unitObject, blk, memBlock, of);
			return;
		}
		cmdc = new WriteGocCommand();
		cmdc.attach(userAccess, unitObject.getNetwork());
		try {
			cmdc.setBlock(unitObject.getUnitAddress(), blk.start - 256, of & 0xFF, memBlock, blk.length);
			cmdc.send();
		} catch (CBusCommandException cce) {
			throw new PPException("Store failed: " + cce.getMessage());
		}
		if (cmdc.isNegativeAck()) {
			throw new PPException("Store failed: Negative Acknowledge response");
		}
	}

	// Send GOC block to a GOC dimmer.
	private void writeGocDimmer(AccessSession userAccess, CBusUnit unitObject, BitUtil blk, int[] memBlock, int of) throws PPException {
		WriteGocCommand cmdc;
		if (blk.start < 256) {
			writeBlock(userAccess, unitObject, blk, memBlock, of);
			return;
		}
		CBusGOCDimmer dimmer;
		if (unitObject instanceof CBusGOCDimmer) {
			dimmer = (CBusGOCDimmer)unitObject;
			synchronized (dimmer.lock) {
				cmdc = new WriteGocCommand();
				cmdc.attach(userAccess, unitObject.getNetwork());
				cmdc.halogen = dimmer.isHalogenCapable();	// Make command aware of which PP to access.
				try {
					cmdc.setBlock(unitObject.getUnitAddress(), blk.start - 256, of & 0xFF, memBlock, blk.length);
					cmdc.send();
				} catch (CBusCommandException cce) {
					throw new PPException("Store failed: " + cce.getMessage());
				}
				if (cmdc.isNegativeAck()) {
					throw new PPException("Store failed: Negative Acknowledge response");
				}
			}
		}
		else {
			throw new PPException("Store failed (unit class does not support GOC store commands)");
		}
	}

	// Send paged data.
	private void writePaged(AccessSession userAccess, CBusUnit unitObject, BitUtil blk, int[] memBlock, int of) throws PPException {

		// Don't rewrite the page if we don't have to.
		boolean same = isCurrentPage(blk.start);

		if (!same) {
			SetPageCommand setPg = new SetPageCommand();
			setPg.attach(userAccess, unitObject.getNetwork());
			setPg.setPage(unitObject.getUnitAddress(), pageOf(blk.start));
			try {
				setPg.send();
			} catch (CBusCommandException cce) {
				throw new PPException("Page setting failed: " + cce.getMessage());
			}
			if (setPg.isComplete()) {
				// Remember the page the unit is now on.
				setCurrentPage(blk.start);
			}
			else {
				throw new PPException("no response to page setting command");
			}
		}
		// mask address into page. - it strips the first 8 bits 0xAABB... becomes 0xBB
		int fullStart = blk.start;
		blk.start %= 256;

		writeBlock(userAccess, unitObject, blk, memBlock, of & 0xFF);
		blk.start = fullStart;
	}

	// Record written bytes as the unit's values and clear their changed flags,
	// so we don't try to write them again.
	private void cacheWrite(int grp, int src, int qty, int[] memBlock) {
		if (grp == PROTECTION_FACTORY_CODE) return;
		for (int x = 0; x < qty; x++) {
			memory[src + x].unitValue = (byte)memBlock[x];
			memory[src + x].validMask = -1;
			memory[src + x].changeMask = 0;	// Kill changed flag
		}
	}

	// Private utility methods:
	// Convert byte to raw hex (no numerical prefix)
	static String toHex2(int x) {
		if (x < 0) x += 256;
		String ret = Integer.toString(x, 16);
		if (ret.length() < 2) ret = "0" + ret;
		return ret;
	}

	// Re-apply the specification defaults.
	final void reapplySpec() {
		applyDefaults(spec, null, null);
	}

	final void applySpec(String specname) throws PPException {
		ParsedUnitSpec spec;
		spec = CBusNetworkUnraveller.loadUnitSpecFile(specname);
		applyDefaults(spec, null, null);
	}

	// Apply defaults ONLY. Used to initialise the model on startup.
	@SneakyThrows
	void applyDefaults(ParsedUnitSpec spec, ArrayList<String> shortTags, ArrayList<String> errLog) {

		String defaultVal;
		Param p;

		PPException thrown = null;

		if (spec == null) throw new PPException("Bad unit specification");
		Iterator<?> params;
		params = spec.getParamsByTags((ArrayList<String>)null);
		if (params == null) throw new PPException("No parameters");
		while (params.hasNext()) {
			p = (Param) params.next();
			defaultVal = p.getDefaultValue();
			if (defaultVal != null) {
				try {
					setParamValue(p, defaultVal, 0, null);
				} catch (PPException ppe) {
					thrown = ppe;
				}
			}
		}
		if (thrown != null)
			throw thrown;
	}

	// Mark the last byte of each gocbyt and goc2 parameter.
	private void markEndBits() throws PPException {
		int bs;
		int as;
		int bitAdd;
		int bitS;
		int lastByte;
		int askip;
		Param p;
		String val;

		if (spec == null) throw new PPException("Bad unit specification");
		Iterator<?> params;
		params = spec.getAllParams();
		if (params == null) throw new PPException("No parameters");
		while (params.hasNext()) {
			p = (Param) params.next();
			bs = parseAddress(p);
			as = parseArraySize(p);
			askip = parseArraySkip(p);
			bitS = parseBitSize(p);
			bitAdd = parseBitAddress(p);
			// Only gocbyt and goc2 parameters get end markers.
			byte progm = parseProgramMethod(p);
			if ((progm != METHOD_GOCBYT_CODE) &&
					(progm != METHOD_GOC2_CODE)) continue;
			// Calculate the byte where the array ends.
			lastByte = -1;
			val = p.getType();
			if (val.equals("bit")) {
				lastByte = bs + (bitAdd + as - 1) / 8;
			}
			else if (val.equals("int")) {
				lastByte = bs + ((bitS / 8) * (as * (askip + 1))) - 1;
			}
			else if (val.equals("long")) {
				lastByte = bs + ((bitS / 8) * (as * (askip + 1))) - 1;
			}
			else if (val.equals("string")) {
				lastByte = bs + as - 1;
			}
			else if (val.equals("sixbit")) {
				lastByte = bs + 6 - 1;
			}
			else {
				throw new PPException("unknown type: " + val + " in unit specification (parameter " + p.getName() + " (" + p.getSourceSpec() + ")");
			}
			// Check that the array termination doesn't overrun the memory.
			if ((lastByte >= 0) && (lastByte < memory.length)) {
				memory[lastByte].endOfParam = true;
			} else {
				throw new PPException("array index " + lastByte + " in unit specification out of bounds while setting end markers (parameter " + p.getName() + " in " + p.getSourceSpec() + ")");
			}
		}
	}

	// For gocbyt and goc2 parameters with any changed byte, merge the unit values into the
	// current values and mark the whole parameter as changed.
	private void mergeWrittenBits() throws PPException {
		int bs;
		int as;
		int bitAdd;
		int bitS;
		int lastByte;
		int askip;
		Param p;
		int mask;
		int writebits;

		if (spec == null) throw new PPException("Bad unit specification");
		Iterator<?> params;
		params = spec.getAllParams();
		if (params == null) throw new PPException("No parameters");
		while (params.hasNext()) {
			p = (Param) params.next();
			bs = parseAddress(p);
			as = parseArraySize(p);
			askip = parseArraySkip(p);
			bitS = parseBitSize(p);
			bitAdd = parseBitAddress(p);
			byte progm = parseProgramMethod(p);
			if ((progm != METHOD_GOCBYT_CODE) &&
					(progm != METHOD_GOC2_CODE)) continue;

			// OK, find the byte where the array ends.
			lastByte = -1;
			String val = p.getType();
			if (val.equals("bit")) {
				lastByte = bs + (bitAdd + as - 1) / 8;
			}
			else if (val.equals("int")) {
				lastByte = bs + ((bitS / 8) * (as * (askip + 1))) - 1;
			}
			else if (val.equals("long")) {
				lastByte = bs + ((bitS / 8) * (as * (askip + 1))) - 1;
			}
			else if (val.equals("string")) {
				lastByte = bs + as - 1;
			}
			else if (val.equals("sixbit")) {
				lastByte = bs + 6 - 1;
			}
			else {
				throw new PPException("unknown type: " + val + " in unit specification (parameter " + p.getName() + " (" + p.getSourceSpec() + ")");
			}

			boolean isTouched = false;
			for (int y = bs; y <= lastByte; y++) {
				isTouched |= (memory[y].changeMask != 0) ? true : false;
			}
			if (isTouched) {
				for (int y = bs; y <= lastByte; y++) {
					// Unit bits that were not changed...
					mask = memory[y].unitValue & memory[y].validMask & ~memory[y].changeMask;
					// ...plus the bits that were changed.
					writebits = memory[y].currentValue & memory[y].changeMask;
					memory[y].currentValue = (byte)(mask | writebits);
					memory[y].changeMask = (byte)0xFF;
				}
			}
		}
	}

	// Write a value for a parameter into the current values.
	private void setParamValue(Param p, String val, int aidx, ArrayList<String> errs) throws PPException {
		if (p == null) throw new PPBadParameterException("Bad Parameter");
		UnitLogger.logActivity(label);
		if (val == null) throw new PPBadParamFormatException("Setting null value in param " + p.getName());

		int bs, as, bitSize, bitAdd;
		byte protect, pgm;
		bs = parseAddress(p);
		as = parseArraySize(p);
		int arrSkip = parseArraySkip(p);
		bitSize = parseBitSize(p);
		bitAdd = parseBitAddress(p);
		int arrIndex = aidx;
		protect = parseProtection(p);
		pgm = parseProgramMethod(p);
		int abs = bs + arrIndex; // offset

		String type = p.getType().toLowerCase(Locale.ENGLISH);

		int memval, memhigh;
		String val2;
		if (arrIndex >= as) throw new PPArrayIndexException("Array index out of range in " + p.getName() + " (" + p.getSourceSpec() + ")");

		// Out-of-range values are replaced with the default.
		val2 = validateValue(val, type, p, errs);

		if (type.equals("int")) {
			int maskx = (0x1 << bitSize) -1;
			StringTokenizer toke = new StringTokenizer(val2);
			for (int slot = arrIndex; toke.hasMoreTokens() && (slot < as); slot++, abs += arrSkip + 1) {
				int tempMask = maskx;
				try {
					memval = IntParser.parse(toke.nextToken(), 10, -1);
				} catch (NumberFormatException nfe) {
					throw new PPBadParamFormatException("Number format error in parameter " + p.getName() + " (" + p.getSourceSpec() + ")");
				}
				memval &= maskx;
				if (bitAdd > 0) {
					memval = memval << bitAdd;
					tempMask = tempMask << bitAdd;
				}
				// Low byte.
				int memlow = (memory[abs].currentValue & (~(tempMask & (0xFF)))) | (memval & 0xFF);
				memory[abs].currentValue = (byte)memlow;
				memory[abs].changeMask = (byte)(memory[abs].changeMask | tempMask);
				memory[abs].protection = protect;
				memory[abs].programMethod = pgm;
				if (tempMask > 255) {
					// High byte: clear the masked bits, then merge in the new bits.
					memhigh = memory[abs + 1].currentValue;
					memhigh = (memhigh & (~(tempMask >>> 8) & (0xFF))) | ((memval >>> 8) & 0xFF); // top byte
					memory[abs + 1].currentValue = (byte)memhigh;
					memory[abs+1].changeMask = (byte)(memory[abs+1].changeMask | ((tempMask >>> 8) & 0xFF));	// Set mask for newly-set bits.
					memory[abs + 1].protection = protect;
					memory[abs + 1].programMethod = pgm;

					// Skip the second byte.
					abs += arrSkip + 1;
				}
			}
		}
		else if (type.equals("long")) {
			StringTokenizer toke = new StringTokenizer (val2);
			for (int slot = arrIndex; toke.hasMoreTokens() && (slot < as); slot++) {
				LongValue lv = new LongValue(bitSize, parseEndian(p));
				int nSkip = lv.bitSize/8;	// Number of bytes to skip ahead.
				abs = bs + (nSkip * (arrSkip + 1) * slot);	// Absolute position.

				try {
					lv.parse(toke.nextToken(), 10, null);
				} catch (NumberFormatException nfe) {
					throw new PPBadParamFormatException("Number format error in parameter " + p.getName() + " (" + p.getSourceSpec() + ")");
				}

				byte[] bytes = lv.toBytes();
				if(bytes == null) throw new PPException("Unexpected error when processing the parameter.");

				for(int cell = 0; cell < nSkip; cell++) {
					memory[abs + cell].changeMask = (byte)0xFF;
					memory[abs + cell].currentValue = bytes[cell];
					memory[abs + cell].protection = protect;
					memory[abs + cell].programMethod = pgm;
				}
			}
		}
		else if (type.equals("bit")) {
			abs = bs + (bitAdd + arrIndex)/8;

			StringTokenizer toke = new StringTokenizer (val2);
			int bitval;
			int bitpos = (bitAdd + arrIndex) % 8;
			int slot = arrIndex;

			// Loop while there are tokens and slots to fill, moving to the next byte after bit 7.
			while (toke.hasMoreTokens() && (slot < as)) {
				bitval = (0x1) << bitpos; // bit editable flag
				slot++;
				try {
					memval = IntParser.parse(toke.nextToken(), 10, -1);
				} catch (NumberFormatException nfe) {
					throw new PPBadParamFormatException("Number format error in parameter " + p.getName() + " (" + p.getSourceSpec() + ")");
				}
				memval = memval << bitpos;	// Jam into place.
				memval = (memval & bitval) | (memory[abs].currentValue & (~ bitval));
				memory[abs].currentValue = (byte)memval;
				memory[abs].changeMask = (byte)(memory[abs].changeMask | bitval);	// Set changed flag.
				memory[abs].protection = protect;
				memory[abs].programMethod = pgm;

				bitpos++;
				if (bitpos > 7) {
					bitpos = 0;
					abs++;
				}
			}
		}
		else if (type.equals("string")) {
			if ((arrIndex + val2.length()) > as) {
				throw new PPBadParamFormatException("Value too long for parameter in " +
						p.getName() + " (" + p.getSourceSpec() + ")");
			}
			// Write the string, padding the rest of the array with zeroes.
			byte[] chars = val2.getBytes();
			int copySize = chars.length + arrIndex;
			for (int x = 0; x < chars.length; x++) {
				memory[abs + x].currentValue = chars[x];
				memory[abs + x].changeMask = (byte)0xFF;	// Set changed flag.
				memory[abs + x].protection = protect;
				memory[abs + x].programMethod = pgm;
			}
			for (int x = copySize - arrIndex; x < as - arrIndex; x++) {
				memory[abs + x].currentValue = 0;
				memory[abs + x].changeMask = (byte)0xFF;	// Set changed flag.
				memory[abs + x].protection = protect;
				memory[abs + x].programMethod = pgm;
			}
		}
		else if (type.equals("sixbit")) {
			// Always write all 6 bytes.
			byte[] bitty = decodeSixbit(val2);
			for (int i = 0; i < 6; i++) {
				memory[abs + i].currentValue = bitty[i];
				memory[abs + i].changeMask = (byte)0xFF;	// Set mask to cover ALL bits.
				memory[abs + i].protection = protect;
				memory[abs + i].programMethod = pgm;
			}
		}
		else {
			throw new PPException("unknown type: " + type + " in unit specification (parameter " + p.getName() + " (" + p.getSourceSpec() + ")");
		}
	}

	// Set current values for a parameter.
	// This is a lower-level method: It does not do security checks.
	// It will overwrite defaults.
	public final void setParam(String paramName, String val, ArrayList<String> vals) throws PPException {
		requireSpec();

		Param p = spec.getParam(paramName);
		if (p == null) throw new PPBadParameterException("No such parameter: " + paramName);

		if (this.unitObject instanceof CBusUnit && p.getProtection().equalsIgnoreCase(PROTECTION_FACTORY_NAME)) {
			return;
		}
		
		setParamValue(p, val, parseArrayIndex(paramName), null);
	}

	// Get current value of the request parameter, if it exists.
	public final String readParam(String paramName, ClockFixListener progress, ArrayList<String> errLog, AccessSession userAccess) throws PPException {
		requireSpec();
		String val;
		Param p = spec.getParam(paramName);

		UnitLogger.logActivity(label);
		if (p == null) throw new PPBadParameterException("No such parameter: " + paramName);

		int arrIdx = parseArrayIndex(paramName);
		if (unitObject instanceof CBusUnit) {
			CBusUnit unit = (CBusUnit)unitObject;
			applyParam(p, arrIdx, false, true, false);
			readUnit(unit, unit instanceof VirtualUnit == false, progress, userAccess);
		}

		val = formatParam(p, arrIdx, errLog);
		return val;
	}

	// Export parameter as an XML object via the response output.
	@SneakyThrows
	public final void exportParam(String paramName, Response output, ClockFixListener progress) {
		Param p;
		if (spec == null) throw new PPException("No valid unit specification");

		UnitLogger.logActivity(label);
		if (paramName == null) throw new PPBadParameterException("bad parameter");

		// Read and output all the params.
		if (paramName.equals("*")) {
			Iterator<?> params;
			params = spec.getAllParams();
			if (params == null) throw new PPException("No valid parameters");
			if (this.unitObject instanceof CBusUnit) {
				CBusUnit unit = (CBusUnit)unitObject;
				while (params.hasNext()) {
					p = (Param) params.next();
					applyParam(p, 0, true, true, false);
				}
				readUnit(unit, unit instanceof VirtualUnit == false, progress, ManagedObject.contextFromDevice(progress));
			}
			// Describe the parameters with their current values.
			Iterator<?> params2;
			params2 = spec.getAllParams();
			Parameters exportedParams = new Parameters();
			ArrayList<String> errLog = new ArrayList<String>();
			if (params2 == null) throw new PPException("Unexpected error occurred when processing the parameter(s).");
			while (params2.hasNext()) {
				p = (Param) params2.next();
				// Add this param to the parameter object for XML marshaling.
				exportedParams.addParam(p);
				p.setCurrentValue(formatParam(p, 0, errLog));
			}
			Marshaller marshall;
			try {
				output.setResponse(343, "Begin XML snippet");
				marshall = new Marshaller(output.getOutputWriter());
				marshall.setValidation(false);
				marshall.setSuppressNamespaces(true);
				marshall.setEncoding("utf-8");
				marshall.marshal(exportedParams);
				output.flushText();
				output.setResponse(344, "End XML snippet");
			} catch (MarshalException me1) {
				output.setResponse(444, "XML creation failed: " + me1.getMessage());
			} catch (ValidationException ve1) {
				output.setResponse(444, "XML creation failed: " + ve1.getMessage());
			} catch (IOException ioe1) {
				output.setResponse(444, "XML creation failed: " + ioe1.getMessage());
			}
		}
		else {
			p = spec.getParam(paramName);
			if (p == null) throw new PPBadParameterException("Bad parameter");

			if (this.unitObject instanceof CBusUnit) {
				CBusUnit unit = (CBusUnit)unitObject;
				applyParam(p, 0, true, true, false);
				readUnit(unit, unit instanceof VirtualUnit == false, progress, ManagedObject.contextFromDevice(progress));
			}
			// List current values in the parameter descriptor object.
			p.setCurrentValue(formatParam(p, 0, new ArrayList<String>()));
			Marshaller xml;
			try {
				output.setResponse(343, "Begin XML snippet");
				xml = new Marshaller(output.getOutputWriter());
				xml.setValidation(false);
				xml.marshal(p);
				output.flushText();
				output.setResponse(344, "End XML snippet");
			} catch (MarshalException me2) {
				output.setResponse(444, "XML creation failed: " + me2.getMessage());
			} catch (ValidationException ve2) {
				output.setResponse(444, "XML creation failed: " + ve2.getMessage());
			} catch (IOException ioe2) {
				output.setResponse(444, "XML creation failed: " + ioe2.getMessage());
			}
			return;
		}
	}

	// Format the memory for a parameter into a string.
	// We leave no modifications for a param fetch.
	public final String formatParam(Param p, int arrIdx, ArrayList<String> errLog) throws PPException {
		int by, as, bs, bitS, bitAdd, askip;
		boolean endian;	// Used to store endian flag.
		String val = ""; // parsing
		int value, temp;	// Used for concatenating values.
		int submask;		// Used for submasks.

		// Get common parameter specs.
		bs = parseAddress(p);
		as = parseArraySize(p);
		askip = parseArraySkip(p);
		bitS = parseBitSize(p);
		endian = parseEndian(p);	
		bitAdd = parseBitAddress(p);
		String type = p.getType().toLowerCase(Locale.ENGLISH);

		String tag = p.getName();
		String modifier = p.getSourceSpec();

		if (arrIdx >= as) throw new PPArrayIndexException("Array index out of range in " + tag + " (" + modifier + ")");

		if (type.equals("int")) {
			temp = bs + (arrIdx * (askip + 1));
			value = (0x1 << bitS) -1;
			if (bitAdd > 0) value = value << bitAdd;
			for (int x = arrIdx; x < as; x++, temp += (askip + 1)) {
				if (value > 0xFF) {
					// Concatenate the two bytes, low byte first.
					submask = readByteUnsigned(temp, tag, modifier, false);
					by = readByteUnsigned(temp + 1, tag, modifier, false);
					by <<= 8;
					by += submask;
					temp += (askip + 1);
					submask = by;
				} else {
					by = readByteUnsigned(temp, tag, modifier, false);
				}
				by = by & value;
				if (bitAdd > 0) by = by >>> bitAdd;
				val += "0x" + Integer.toString(by, 16) + " ";
			}
			val = validateValue(val, type, p, errLog);
		}
		else if (type.equals("long")) {
			LongValue lv = new LongValue(bitS, endian);
			int len = (lv.bitSize/8);
			for (int x = arrIdx; x < as; x++) {
				temp = bs + x * (len * (askip + 1));
				byte[] bytes = new byte[len];
				for(int i = 0; i < len; i++) {
					bytes[i] = readByte(temp + i, tag, modifier, false);
				}
				lv.setBytes(bytes);
				val += lv.toString() + " ";
			}
			val = validateValue(val, type, p, errLog);
		}
		else if (type.equals("string")) {
			byte[] bytes = new byte[as];
			for(int i = 0; i < bytes.length; i++) {
				bytes[i] = readByte(bs + i, tag, modifier, false);
			}
			val = bytesToString(bytes);
		}
		else if (type.equals("bit")) {
			StringBuffer strOut = new StringBuffer();
			for (int x = arrIdx; x < as; x++) {
				temp = bs + ((x + bitAdd)/8);
				submask = 0x1 << (bitAdd + x) % 8;
				value = readByteUnsigned(temp, tag, modifier, false) & submask;
				strOut.append(((value > 0) ? "1 " : "0 "));
			}
			val = strOut.toString().trim();
		}
		else if (type.equals("sixbit")) {
			byte[] bitty;
			bitty = new byte[6];
			if(as != 8) {
				throw new PPArrayIndexException("Bad array size for sixbit Param " + p.getName() + " (" + modifier + ")");
			}
			for(int i = 0; i < 6; i++) {
				bitty[i] = readByte(bs + i, tag, modifier, false);
			}
			val = encodeSixbit(bitty);
		}
		return val;
	}

	private static String validateValue(String val, String type, Param p, ArrayList<String> errLog){
		String strNew = val.trim();
		String min = p.getMinValue();
		String max = p.getMaxValue();

		String[] intValArr;

		int maxInt;
		int minInt;
		int nongExtractInt;
		long maxLong;
		long minLong;
		long nongExtractLong;

		boolean outRangeMin = false;
		boolean outRangeMax = false;

		if(type.equals("int")) {
			if(max == null || min == null)
				return(strNew);

			intValArr=strNew.split(" ");
			try{
				maxInt=Integer.decode(max.replace("$","0x"));
				minInt=Integer.decode(min.replace("$","0x"));
				for(int z=0; z<intValArr.length; z++){
					nongExtractInt=Integer.decode(intValArr[z].replace("$","0x"));
					if(nongExtractInt < minInt){
						outRangeMin=true;
						break;
					}
					else{
						if(nongExtractInt > maxInt){		
							outRangeMax=true;
							break;
						}
					
					}

				}
			}catch(NumberFormatException nfe){
				return(strNew);
			}
		}
		else if(type.equals("long")) {
			if(max == null || min == null)
				return(strNew);

			intValArr=strNew.split(" ");
			try{
				maxLong=Long.decode(max.replace("$","0x"));
				minLong=Long.decode(min.replace("$","0x"));
				for(int z=0; z<intValArr.length; z++){
					nongExtractLong=Long.decode(intValArr[z].replace("$","0x"));
					if(nongExtractLong < minLong){
						outRangeMin=true;
						break;
					}
					else{
						if(nongExtractLong > maxLong){		
							outRangeMax=true;
							break;
						}
					}
					
				}
			}catch(NumberFormatException nfe){
				return(strNew);
			}
		}else if(type.equals("bit")) {
			//Given a bit can only have value 1 or 0 set these explicitly to avoid the possibility of errors in the unit spec
			max="1";
			min="0";
			intValArr=strNew.split(" ");
			try{
				maxInt=Integer.decode(max);
				minInt=Integer.decode(min);
				for(int z=0; z<intValArr.length; z++){
					nongExtractInt=Integer.decode(intValArr[z].replace("$","0x"));
					if(nongExtractInt < minInt){
						outRangeMin=true;
						break;
					}
					else{
						if(nongExtractInt > maxInt){		
							outRangeMax=true;
							break;
						}
					
					}

				}
			}catch(NumberFormatException nfe){
				return(strNew);
			}
		}


		//If value outside set values apply default value
		if(outRangeMax || outRangeMin){
			String defaultValue = p.getDefaultValue();
			if(errLog!=null){	
				String msg = "Parameter '" + p.getName() + "' value '" + strNew + "' was reset to default value '" + defaultValue + "' as it is out of range '" + min + "' to '" + max + "'";
				errLog.add(msg);
			}
			strNew=defaultValue;
		}
		return strNew;
	}

	// Read value of memory contents as unsigned value.
	private int readByteUnsigned(int memaddr, String tag, String modifier, boolean validate) throws PPNoValidDataException {
		byte qb = readByte(memaddr, tag, modifier, false);
		int result = qb;
		if(qb < 0) {
			// Java treats bytes as signed by default.
			result = qb + 256;
		}
		return result;
	}

	// Read param's effective value of memory cell.
	private byte readByte(int memaddr, String tag, String modifier, boolean validate) throws PPNoValidDataException {
		byte result = 0;
		boolean dataValid = false;
		if(memory[memaddr].validMask != 0) {
			result = memory[memaddr].unitValue;
			dataValid = true;
		}

		if(memory[memaddr].changeMask != 0) {
			result = memory[memaddr].currentValue;
			dataValid = true;
		}

		if(validate && !dataValid) {
			// Set return value to 0xff and consider the data valid.
			result = (byte)0xff;
			dataValid = true;
		}
		
		if(!dataValid){
			throw new PPNoValidDataException("No valid or current value for parameter " + tag + " (" + modifier + ")");
		}
		
		return result;
	}

	private static int parseAddress(Param p) throws PPException {
		try {
			int result = IntParser.parse(p.getAddress(), 10, -1);
			if(result < 0) throw new PPException("Missing or bad Address in " + p.getName());
			return result;
		} catch(NumberFormatException e) {
			throw new PPException("Bad value for Address in " + p.getName());
		}
	}

	private static int parseArraySize(Param p) throws PPException {
		try {
			return IntParser.parse(p.getArraySize(), 10, 1);
		} catch(NumberFormatException e) {
			throw new PPException("Bad value for ArraySize in " + p.getName() + " (" + p.getSourceSpec() + ")");
		}
	}

	private static int parseBitSize(Param p) throws PPException {
		try {
			return IntParser.parse(p.getBitSize(), 10, 8);
		} catch(NumberFormatException e) {
			throw new PPException("Bad value for BitSize in " + p.getName());
		}
	}

	private static int parseBitAddress(Param p) throws PPException {
		try {
			return IntParser.parse(p.getBitAddress(), 10, 0);
		} catch(NumberFormatException e) {
			throw new PPException("Bad value for BitAddress in " + p.getName());
		}
	}

	private static int parseArraySkip(Param p) throws PPException {
		try {
			return IntParser.parse(p.getArraySkip(), 10, 0);
		} catch(NumberFormatException e) {
			throw new PPException("Bad value for ArraySkip in " + p.getName());
		}
	}

	private static boolean parseEndian(Param p) throws PPException {
		String str = p.getEndian();
		if(str == null) return false;
		if(str.equalsIgnoreCase("big")) return true;
		if(str.equalsIgnoreCase("little")) return false;
		throw new PPException("Bad value for endian in " + p.getName());
	}

	// Convert byte array into an ISO-8859-1 string.
	// Strip trailing zeros.
	private static String bytesToString(byte[] bytes) throws PPException {
		String result;
		try {
			result = new String(bytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException uee) {
			throw new PPException("Unexpected exception: " + uee.getMessage());
		}
		while (result.length() > 0 && (result.charAt(result.length() - 1) == '\u0000')) {
			result = new String(result.substring(0, result.length() - 1));
		}
		return result;
	}

	// Given an array of bytes extracted from memory, format them into sixbit text.
	private static String encodeSixbit(byte[] bitty) {	
		BigInteger inc = new BigInteger(bitty);
		char[] ix = new char[8];

		// Take six bits at a time from the number, last character first.
		BigInteger something = new BigInteger("3F", 16);
		BigInteger temp = null;
		char c;
		for (int i = 0; i < 8; i++) {
			temp = inc.and(something);	// Lowest six bits.
			inc = inc.shiftRight(6);
			c = (char)(temp.intValue() & 0x3F);
			// 0x1E is written as a space; other values are offset by 33.
			if (c == 0x1E)
				ix[7-i] = (char)32;
			else
				ix[7-i] = (char)(c+33);
		}
		return new String(ix);
	}

	// Given a string of sixbit values, extract the value into a set of bytes.
	private static byte[] decodeSixbit(String sixbit) throws PPBadParamFormatException, PPBadParamValueException {
		char mask;
		byte delta;
		char c;
		mask = ' ';

		sixbit = sixbit.toUpperCase();
		if (sixbit.length() > 8) throw new PPBadParamFormatException("sixbit string too long");
		while (sixbit.length() < 8) sixbit += mask;	// Pad with spaces.

		BigInteger inc = new BigInteger ("0");
		BigInteger byt;
		for (int i = 0; i < 8; i++) {
			c = sixbit.charAt(i);
			if ((c < 0x20) || (c > 0x60)) throw new PPBadParamValueException("Character out of sixbit range");
			if (c == 0x20) delta = 0x1E;	// Space is encoded as 0x1E.
			else delta = (byte)((c & 0xFF) - 0x21);	// Other characters are offset by 33.

			byt = BigInteger.valueOf(delta);
			inc = inc.shiftLeft(6);
			inc = inc.add(byt);
		}
		inc = inc.abs();

		byte[] bitty = inc.toByteArray();

		// Skip the leading sign byte if there is one.
		byte[] bitty2 = new byte[6];
		for (int i = 0; i < 6; i++)
			if (bitty.length > 6) {
				bitty2[i] = bitty[i+1];
			}
			else {
				bitty2[i] = bitty[i];
			}
		return bitty2;
	}

	// Searches for the object associated with given path
	public static Object findUnitObject(String databaseName, String path)
			throws PPException {
		if (path == null) throw new PPException("Unexpected error occurred when parsing the address.");

		if (path.startsWith("/db/") || path.startsWith("/DB/")) {
			String objPath = path.substring(4, path.length());
			if (objPath.startsWith("/")) {
				objPath = "/" + objPath;
			}
			TagDatabase db = TagDatabaseService.resolveDatabase(databaseName, objPath);
			if (db != null) {
				Vector<?> results;
				try {
					results = db.findObjects(objPath);
				} catch (TagAddressException ex) {
					throw new PPException(ex.getMessage());
				}
				if (results.size() > 1) throw new PPException("Address is not unique");
				return results.get(0);
			} else throw new PPException("No such address");
		}
		else {
			AddressResolver myAddressParser = new AddressResolver();

			AddressMatchSet result;
			try {
				result = AddressResolver.resolve(databaseName, path, false, null);
			} catch (AddressParseException ape) {
				throw new PPException("No such address");
			}

			if ((result == null) || (result.matches.size() <= 0)) throw new PPException("No such address");
			if (result.matches.size() > 1) throw new PPException("Address is not unique");
			return result.getMatch(0);
		}
	}

	private static String getPpValue(Param p, Unit unit) throws PPException {
		if (p == null) throw new PPBadParameterException("Bad parameter");
		if (unit == null) throw new PPException("Bad unit");
		int len = unit.getPPCount();
		PP pp;
		String name = p.getName();
		for (int i = 0; i < len; i++) {
			pp = unit.getPP(i);
			if (name.equals(pp.getName())) {
				return pp.getValue();
			}
		}
		return null;
	}

	private static void setPpValue(Param p, Unit unit, String val) throws PPException {
		if (p == null) throw new PPBadParameterException("Bad parameter");
		if (unit == null) throw new PPException("Bad unit");

		int len = unit.getPPCount();
		PP pp;
		String name = p.getName();
		for (int i = 0; i < len; i++) {
			pp = unit.getPP(i);
			if (name.equals(pp.getName())) {
				pp.setValue(val);
				return;
			}
		}
		pp = new PP();
		pp.setName(p.getName());
		pp.setValue(val);
	}

	private static byte parseProtection(Param p) throws PPException {
		if (p == null) throw new PPBadParameterException("bad parameter");

		String protectStr = p.getProtection();
		if (protectStr == null) throw new PPException("No protection for Param " + p.getName());
		if (protectStr.equalsIgnoreCase(PROTECTION_NONE_NAME)) return PROTECTION_NONE_CODE;
		if (protectStr.equalsIgnoreCase(PROTECTION_CHECKSUM_NAME)) return PROTECTION_CHECKSUM_CODE;
		if (protectStr.equalsIgnoreCase(PROTECTION_LOCK_NAME)) return PROTECTION_LOCK_CODE;
		if (protectStr.equalsIgnoreCase(PROTECTION_FACTORY_NAME)) return PROTECTION_FACTORY_CODE;
		if (protectStr.equalsIgnoreCase(PROTECTION_SPECIAL_NAME)) return PROTECTION_SPECIAL_CODE;
		throw new PPException("Unknown protection type for Param " + p.getName());
	}

	private static byte parseProgramMethod(Param p) throws PPException {
		if (p == null) throw new PPBadParameterException("bad parameter");
		String pgm = p.getProgramMethod();
		if (pgm == null) return METHOD_DIRECT_CODE;
		if (pgm.equalsIgnoreCase(METHOD_DIRECT_NAME)) return METHOD_DIRECT_CODE;
		if (pgm.equalsIgnoreCase(METHOD_GIU_NAME)) return METHOD_GIU_CODE;
		if (pgm.equalsIgnoreCase(METHOD_DALI_NAME)) return METHOD_DALI_CODE;
		if (pgm.equalsIgnoreCase(METHOD_SGIU_NAME)) return METHOD_SGIU_CODE;
		if (pgm.equalsIgnoreCase(METHOD_GOC_NAME)) return METHOD_GOC_CODE;
		if (pgm.equalsIgnoreCase(METHOD_PAGED_NAME)) return METHOD_PAGED_CODE;
		if (pgm.equalsIgnoreCase(METHOD_GOCBYT_NAME)) return METHOD_GOCBYT_CODE;
		if (pgm.equalsIgnoreCase(METHOD_GOC2_NAME)) return METHOD_GOC2_CODE;
		if (pgm.equalsIgnoreCase(METHOD_EDLT_NAME)) return METHOD_EDLT_CODE;
		throw new PPException("Unknown ProgramMethod type for Param " + p.getName());
	}

	private static int parseArrayIndex(String tag) throws PPArrayIndexException {
		if(tag == null) return 0;
		int start = tag.indexOf('[');
		int end = tag.lastIndexOf(']');
		if (start > 0) {
			if (end > 0 && end > start) {
				int i;
				try {
					i = Integer.parseInt(tag.substring(start + 1, end)) - 1;
				} catch (java.lang.NumberFormatException nfe) {
					throw new PPArrayIndexException("Bad format of array index");
				}
				if (i < 0) throw new PPArrayIndexException("Bad array index (indexes must be 1 or more)");
				else return i;
			} else throw new PPArrayIndexException("Bad format of array index");
		}
		return 0;
	}

	// Getter to return the Unit Specification.
	public final ParsedUnitSpec getSpec() {
		return this.spec;
	}

	private void requireSpec() throws PPException {
		if (spec == null) throw new PPException("No valid Unit Specification");
	}

	private void setCurrentPage(int address) {
		this.currentPage = pageOf(address);
	}

	private boolean isCurrentPage(int address) {
		if (this.currentPage == pageOf(address)) return true;
		return false;
	}

	private static int pageOf(int address) {
		return 0xff & (address >> 8);
	}

	private void resetPage() {
		this.currentPage = NO_PAGE;
	}
}
