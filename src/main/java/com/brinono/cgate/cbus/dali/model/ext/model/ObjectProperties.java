/*
 * Holds fourteen object properties as plain mutable fields behind matching getters and setters,
 * and implements PropertyBlock on top of them. reset() marks every property unset, with -1 for the
 * ints and null for the two Booleans. isComplete() is true only once each property has been given
 * some other value. A caller can therefore reset the block, fill it in property by property, and
 * then test whether anything is still missing. No setter checks its argument.
 */
package com.brinono.cgate.cbus.dali.model.ext.model;

import unnamed.PropertyBlock;

public class ObjectProperties implements PropertyBlock {
	private int		groupAddress;
	private int		warnBeforeOffLevel;
	private int		logicAssignmentBitmask16;
	private int		applicationIndex;
	/**
	 * Boxed so that null can mean unset. A new object also starts with null here, so isComplete()
	 * stays false until both Booleans are set, even if reset() was never called.
	 */
	private Boolean	disableDaliToCbus;
	private Boolean	minLogic;

	private int		warnBeforeOffTime;
	private int		colourZone;
	private int		colourType;
	/**
	 * Only the three fade fields have initialisers, and the rest start at 0 or null. reset() turns
	 * all three to -1, so these defaults hold only until the first reset.
	 */
	private int		fadeInstantOff = 0;
	private int		fadeInstantMax = 0;
	private int		fadeInstantLvl = 3;
	private int		secondaryGroupAddress;
	private int		tertiaryGroupAddress;

	public int getGroupAddress() {
		return groupAddress;
	}

	public void setGroupAddress(int groupAddress) {
		this.groupAddress = groupAddress;
	}

	public int getWarnBeforeOffLevel() {
		return warnBeforeOffLevel;
	}

	public void setWarnBeforeOffLevel(int warnBeforeOffLevel) {
		this.warnBeforeOffLevel = warnBeforeOffLevel;
	}

	public int getLogicAssignmentBitmask16() {
		return logicAssignmentBitmask16;
	}

	public void setLogicAssignmentBitmask16(int logicAssignmentBitmask16) {
		this.logicAssignmentBitmask16 = logicAssignmentBitmask16;
	}

	public int getApplicationIndex() {
		return applicationIndex;
	}

	public void setApplicationIndex(int applicationIndex) {
		this.applicationIndex = applicationIndex;
	}

	public Boolean getDisableDaliToCbus() {
		return disableDaliToCbus;
	}

	public void setDisableDaliToCbus(Boolean disableDaliToCbus) {
		this.disableDaliToCbus = disableDaliToCbus;
	}

	public Boolean getMinLogic() {
		return minLogic;
	}

	public void setMinLogic(Boolean minLogic) {
		this.minLogic = minLogic;
	}

	public int getWarnBeforeOffTime() {
		return warnBeforeOffTime;
	}

	public void setWarnBeforeOffTime(int warnBeforeOffTime) {
		this.warnBeforeOffTime = warnBeforeOffTime;
	}

	public int getColourZone() {
		return colourZone;
	}

	public void setColourZone(int colourZone) {
		this.colourZone = colourZone;
	}

	public int getColourType() {
		return colourType;
	}

	public void setColourType(int colourType) {
		this.colourType = colourType;
	}

	public int getFadeInstantOff() {
		return fadeInstantOff;
	}

	public void setFadeInstantOff(int fadeInstantOff) {
		this.fadeInstantOff = fadeInstantOff;
	}

	public int getFadeInstantMax() {
		return fadeInstantMax;
	}

	public void setFadeInstantMax(int fadeInstantMax) {
		this.fadeInstantMax = fadeInstantMax;
	}

	public int getFadeInstantLvl() {
		return fadeInstantLvl;
	}

	public void setFadeInstantLvl(int fadeInstantLvl) {
		this.fadeInstantLvl = fadeInstantLvl;
	}

	public int getSecondaryGroupAddress() {
		return secondaryGroupAddress;
	}

	public void setSecondaryGroupAddress(int secondaryGroupAddress) {
		this.secondaryGroupAddress = secondaryGroupAddress;
	}

	public int getTertiaryGroupAddress() {
		return tertiaryGroupAddress;
	}

	public void setTertiaryGroupAddress(int tertiaryGroupAddress) {
		this.tertiaryGroupAddress = tertiaryGroupAddress;
	}

	@Override
	public String toString() {
		// Each value is wrapped in single quotes and an unset Boolean prints as null. Output such
		// as groupAddress='-1' marks a property that reset() cleared and that has not been set
		// since.
		return "{ groupAddress='" + getGroupAddress() + "', "
			+ "warnBeforeOffLevel='" + getWarnBeforeOffLevel() + "', "
			+ "logicAssignmentBitmask16='" + getLogicAssignmentBitmask16() + "', "
			+ "applicationIndex='" + getApplicationIndex() + "', "
			+ "disableDaliToCbus='" + getDisableDaliToCbus() + "', "
			+ "minLogic='" + getMinLogic() + "', "
			+ "warnBeforeOffTime='" + getWarnBeforeOffTime() + "', "
			+ "colourZone='" + getColourZone() + "', "
			+ "colourType='" + getColourType() + "', "
			+ "secondaryGroupAddress='" + getSecondaryGroupAddress() + "', "
			+ "tertiaryGroupAddress='" + getTertiaryGroupAddress()
			+ "'}";
	}

	/**
	 * The && chain stops at the first unset property. Because -1 is the marker, a property
	 * deliberately set to -1 also counts as missing. For example, after reset(), setting every
	 * property except minLogic still returns false.
	 */
	@Override
	public final boolean isComplete() {
		return
			// -1 (or null) marks a property that has not been set, see reset()
			getGroupAddress() != -1
			&& getWarnBeforeOffLevel() != -1
			&& getLogicAssignmentBitmask16() != -1
			&& getApplicationIndex() != -1
			&& getDisableDaliToCbus() != null
			&& getMinLogic() != null
			&& getWarnBeforeOffTime() != -1
			&& getColourZone() != -1
			&& getColourType() != -1
			&& getFadeInstantOff() != -1
			&& getFadeInstantMax() != -1
			&& getFadeInstantLvl() != -1
			&& getSecondaryGroupAddress() != -1
			&& getTertiaryGroupAddress() != -1;
	}

	@Override
	public final void reset() {
		// After this call, isComplete() stays false until all fourteen properties have been set
		// again.
		setGroupAddress(-1);
		setWarnBeforeOffLevel(-1);
		setLogicAssignmentBitmask16(-1);
		setApplicationIndex(-1);
		setDisableDaliToCbus(null);
		setMinLogic(null);
		setWarnBeforeOffTime(-1);
		setColourZone(-1);
		setColourType(-1);
		setFadeInstantOff(-1);
		setFadeInstantMax(-1);
		setFadeInstantLvl(-1);
		setSecondaryGroupAddress(-1);
		setTertiaryGroupAddress(-1);
	}
}
