/*
 * Models an output unit with up to 16 terminals, each a CBusTerminal held in a fixed array and
 * created on demand by setTerminalCount. validateAll runs a fixed sequence of reads that refresh
 * each terminal's rate, group assignments, ramping flag and level, bumping the change count when
 * cached values differ. Device events and level changes then recompute each terminal's power from
 * its level and rate. The Terminals and TerminalCount settings expose the terminal list and let a
 * written count grow the array through the same setTerminalCount path. The loops are bounded by
 * terminalCount, so slots beyond it are skipped.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;

import unnamed.AccessSession;
import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.CBusCommandRequest;
import unnamed.CommandResult;
import unnamed.ConfigProperty;
import unnamed.IntegerSetting;

public class CBusOutputUnit extends CBusIOUnit {

	public CBusOutputUnit(CBusNetwork network, int address, String s, String s1, int i, int j, int n) {
		super(network, address, s, s1, i, j, n);
		
		// terminalsProperty is already built by its field initializer here. The TerminalCount
		// setting's callback routes each written count into setTerminalCount on this instance.
		attributes.add(terminalsProperty);
		
		terminalCountProperty = new IntegerSetting("TerminalCount",
				"Count of terminals provided by this unit", 
				2,
				8,
				new IntegerSetting.In() { public void setValue(int unit, int count) { setTerminalCount(count); }},
				0, 0, maxTerminals);

		attributes.add(terminalCountProperty);
		
		// Creates the first j terminals; a j outside 1 to 16 leaves terminalCount at 0.
		setTerminalCount(j);
	}

	/**
	 * This constructor never calls setTerminalCount, so the unit starts with no terminals until
	 * TerminalCount is written.
	 */
	private CBusOutputUnit(int i, CBusNetwork network) 
	{
		super(i, network);
		
		attributes.add(terminalsProperty);
		
		terminalCountProperty = new IntegerSetting("TerminalCount",
				"Count of terminals provided by this unit", 
				2,
				8,
				new IntegerSetting.In() { public void setValue(int unit, int count) { setTerminalCount(count); }},
				0, 0, maxTerminals);
		
		attributes.add(terminalCountProperty);
	}

	public CBusOutputUnit(int i, CBusNetwork network, int n) 
	{
		super(i, network);
		
		attributes.add(terminalsProperty);
		
		terminalCountProperty = new IntegerSetting("TerminalCount",
				"Count of terminals provided by this unit", 
				2,
				8,
				new IntegerSetting.In() { public void setValue(int unit, int count) { setTerminalCount(count); }},
				0, 0, maxTerminals);
		
		attributes.add(terminalCountProperty);
		
		setTerminalCount(n);
	}
	
	synchronized private void setTerminalCount(int u) 
	{
		// Counts outside 1 to 16 are ignored. Raising the count creates only the missing terminals
		// and keeps existing ones with their state. Lowering it keeps the objects beyond the new
		// count, but the loops stop at terminalCount. For example, setting 4 and then 6 creates
		// terminals 0 to 3, then 4 and 5.
		if (u > 0 && u < 17) {
			terminalCount = u;

			for (int i=0; i<terminalCount; i++) {
				if (terminals[i] == null) {
					terminals[i] = new CBusTerminal(this, i);
				}
			}
		}
	}
	
	final public int getTerminalCount() 
	{
		return terminalCount;
	}
	
	@Override
	final public boolean validateAll(AccessSession session, int mode) {
		boolean b = true;
		
		// Every step uses &=, so all steps run even after a failure, and the result is true only
		// if each one succeeded.
		b &= readApplications(session);
		b &= refreshUnitKey(session);
		b &= checkNetworkLevel(session, mode);
		b &= checkArea(session, mode);
		
		// Reads four rate bytes at code 0x68. The loop is bounded by both the count and the reply
		// length, and each changed rate bumps the change count once.
		int[] values = readBytes(session, 0x68, 4);
		if (values == null)
			b &= false;
		else {
			for (int i=0; i<terminalCount && i<values.length; i++)
			{
				if (terminals[i].rate != values[i])
				{
					incrementChangeCount();
					terminals[i].rate = values[i];
				}
			}
			b &= true;
		}

		b &= readFromNetwork(session);
		
		b &= readTerminalFlags(session);
		
		b &= readTerminalStates(session);
		
		b &= checkDelayed(session, mode);
		
		b &= readTerminalLevels(session); 
		b &= checkVersion(session, mode);

		return b;
	}
	
	private boolean readTerminalLevels(AccessSession session)
	{
		CBusCommandRequest request = new CBusCommandRequest();
		request.listener = session;
		request.setNetwork(network);
		// Requests registers 1 to 4 of this unit.
		request.setRange(unitAddress, 1, 4);
		
		try {
			request.send();
		} catch (CBusCommandException e) {
			// On a send failure the unit is put in state 4 and no terminal level is touched.
			e.report();
			setState(4);
			return false;
		}
		
		int[] values = request.getRegisters(1, 4);
		if (values == null)
			return false;
		
		// Only as many levels as both terminalCount and the reply length allow are applied.
		for (int i=0; i<terminalCount && i<values.length; i++)
		{
			terminals[i].setLevel(values[i]);
		}
		
		return true;
	}
	
	/*
	 * Reads the terminal rates (code 0x68).
	 */
	private boolean readTerminalValues(AccessSession session)
	{
		// Compares each terminal's cached rate with the reply and bumps the change count once per
		// terminal that differs.
		int[] values = readBytes(session, 0x68, 4);
		if(values == null) return false;

		for (int i=0; i<terminalCount; i++)
		{
			if (terminals[i].rate != values[i])
			{
				incrementChangeCount();
				terminals[i].rate = values[i];
			}
		}

		return true;
	}
	
	/*
	 * Each set bit assigns the matching group address to the terminal.
	 */
	private boolean readTerminalFlags(AccessSession session)
	{
		// Reads one flag byte per terminal. A changed byte updates the cache in terminalFlags and
		// bumps the change count.
		int[] values = readBytes(session, 0x3A, terminalCount);
		if(values == null) return false;

		for (int i=0; i<terminalCount; i++)
		{
			if (terminalFlags[i] != values[i])
			{
				terminalFlags[i] = values[i];
				incrementChangeCount();
			}

			// Bit n of the flags assigns groupAddresses[n] to groups[n], for n from 0 to 5. For
			// example, 0x05 sets groups 0 and 2. Cleared bits leave the slot unused (255).
			java.util.Arrays.fill(terminals[i].groups, 255);
			// Bits above 0x20 are ignored.
			if ((values[i] & 0x01) != 0) terminals[i].groups[0] = groups[0];
			if ((values[i] & 0x02) != 0) terminals[i].groups[1] = groups[1];
			if ((values[i] & 0x04) != 0) terminals[i].groups[2] = groups[2];
			if ((values[i] & 0x08) != 0) terminals[i].groups[3] = groups[3];
			if ((values[i] & 0x10) != 0) terminals[i].groups[4] = groups[4];
			if ((values[i] & 0x20) != 0) terminals[i].groups[5] = groups[5];
		}

		return true;
	}
	
	private boolean readTerminalStates(AccessSession session)
	{
		int[] values = readBytes(session, 0x64, terminalCount);
		if (values == null) return false;

		for (int i=0; i<terminalCount; i++)
		{
			// Only bit 0 is used: 0x01 or 0x03 marks the terminal as ramping, while 0x02 does not.
			terminals[i].ramping = ((values[i] >>> 0) & 0x01) != 0;
		}

		return true;
	}
	
	/*
	 * Clears cached terminal data after the base handling.
	 */
	@Override
	final public void onDeviceEvent(int oldGA, int oldLevel, int newLevel, CommandResult result) throws CBusDeviceException {
		// Base handling runs first; then every terminal rereads its level and recomputes its
		// power.
		super.onDeviceEvent(oldGA, oldLevel, newLevel, result);
		
		for (int i=0; i<terminalCount; i++)
		{
			terminals[i].updateLevel();
			onLevelChanged(i);
		}
	}
	
	private void refreshTerminals() throws CBusDeviceException {
		for (int i=0; i<terminalCount; i++)
		{
			terminals[i].updateLevel();
			onLevelChanged(i);
		}
	}

	@Override
	public void onLevelChanged(int i)
	{
		// Power is on only when the level reaches the terminal's rate. With rate 128, level 200
		// gives powerValue and level 100 gives 0.
		if (terminals[i].level >= terminals[i].rate) 
			terminals[i].power = terminals[i].powerValue;
		else 
			terminals[i].power = 0L;
	}
	
	private long getTerminalTimer(int UTid) {
		return terminals[UTid].power;
	}	

    public final CBusTerminal getTerminal(int i) {
    	// Accepts 0 to 15 regardless of terminalCount. A slot not yet created comes back null, as
    	// does any index outside that range.
    	if (i >= 0 && i < 16) // valid terminal address.
    		return terminals[i];
    	return null;
    }
    
    @Override
    public final int getLevelFor(int i) {
    	// Scans the first groupCount group slots and returns the value of the first whose group
    	// matches i, or -1 when none does.
    	for (int x = 0; x < groupCount; x++) {
    		if (i == groups[x])
    			return groupSlots[x].getValue();
    	}
    	return -1;
    }
    
    @Override
    public final void onReset() {
    	super.onReset();
    	for (int i = 0; i < terminalCount; i++)
    		terminals[i].notifyChanged();
    }
    
    @Override
    public int getLevel(int i, int power) {
    	// Returns i unchanged; power is ignored.
    	return i;
    }
    
    @Override
    final public void attachTerminal(String terminalNumber, AddressMatchSet matches) throws AddressSyntaxException, DoesNotExistException {
  		// "*" adds every created terminal up to the count. Otherwise the number is 1-based, so "3"
  		// selects terminals[2].
  		if (terminalNumber.equals("*")) {
  			for (int i = 0; i < terminalCount; i++)
  				if (terminals[i] != null)
  					matches.add(terminals[i]);
  		} else { 
  			int terminal;
  			try {
  				terminal = AddressResolver.parseInRange(terminalNumber, 1, terminalCount);
  			} catch(NumberFormatException e) {
  				// A non-numeric number becomes an AddressSyntaxException. A parsed number whose
  				// slot is null raises DoesNotExistException.
  				throw new AddressSyntaxException("Invalid terminal address");
  			}
  			if (terminals[terminal-1] != null) {
  				matches.add(terminals[terminal-1]);
  			} else throw new DoesNotExistException("No such terminal");
  		}
    }
    
    // Value of the Terminals configuration property.
    final public String getTerminalList() {
    	String terminalList = "";
    	// Builds "1,2,3," for three terminals, and the trim then yields "1,2,3". With no terminals
    	// the result stays empty.
    	for (int i = 1; i <= terminalCount; i++) {
    		terminalList += Integer.toString(i) + ",";
    	}
    	if (terminalList.length() > 1) {
    		// Trim off final separator (comma: ',').
    		terminalList = terminalList.substring(0, (terminalList.length() - 1));
    	}
    	return terminalList;
    }
    
    /**
     * Read-only: its value is recomputed from getTerminalList on every read.
     */
    ConfigProperty terminalsProperty = new ConfigProperty("Terminals", "List of terminals provided by this unit",
    		2, 8, 
    		new ConfigProperty.Out() { public String getValue(int unit) { return getTerminalList(); } }, "");
    
    IntegerSetting terminalCountProperty;
    
	/**
	 * Declared before terminals and terminalFlags, so both arrays see 16 when their initializers
	 * run.
	 */
	private int maxTerminals = 16;

	CBusTerminal[] terminals = new CBusTerminal[maxTerminals];

	/**
	 * setTerminalCount keeps this within 1 to 16; it stays 0 until a valid count is applied.
	 */
	public int terminalCount;
	
	/**
	 * Holds the last flag byte read per terminal, which readTerminalFlags compares against to
	 * detect changes.
	 */
	private int[] terminalFlags = new int[maxTerminals];
}
