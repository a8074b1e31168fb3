/*
 * Holds one parameter's settings, every one kept as a string exactly as set, with no parsing,
 * defaults or range checks in this class. Any numeric setting, such as the address, sizes or
 * limits, is read by whatever code consumes this object. The getter and setter pairs are plain
 * field accessors, which is the shape Castor's bean mapping reads and writes. hasTag is the only
 * logic: it matches a lookup name against the parameter's name and its tag list.
 */
package com.brinono.cgate.cbus.pp.unitspec;

/**
 * One program parameter of a unit specification: where it lies in the unit's memory, how it is
 * coded and written, and its limits. Read from and written as XML by Castor.
 */
public class Param {

	private String name;
	private String description;
	/**
	 * Whitespace-separated extra names that hasTag matches against; null means the parameter is
	 * found by its name alone.
	 */
	private String tags;
	private String type;
	private String address;
	private String arraySize;
	private String arraySkip;
	private String arrayMap;
	private String bitSize;
	private String bitAddress;
	private String endian;
	private String protection;
	private String programMethod;
	private String defaultValue;
	private String minValue;
	private String maxValue;
	private String currentValue;
	private String sourceSpec;

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getTags() { return tags; }
	public void setTags(String tags) { this.tags = tags; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getAddress() { return address; }
	public void setAddress(String address) { this.address = address; }
	public String getArraySize() { return arraySize; }
	public void setArraySize(String arraySize) { this.arraySize = arraySize; }
	public String getArraySkip() { return arraySkip; }
	public void setArraySkip(String arraySkip) { this.arraySkip = arraySkip; }
	public String getArrayMap() { return arrayMap; }
	public void setArrayMap(String arrayMap) { this.arrayMap = arrayMap; }
	public String getBitSize() { return bitSize; }
	public void setBitSize(String bitSize) { this.bitSize = bitSize; }
	public String getBitAddress() { return bitAddress; }
	public void setBitAddress(String bitAddress) { this.bitAddress = bitAddress; }
	public String getEndian() { return endian; }
	public void setEndian(String endian) { this.endian = endian; }
	public String getProtection() { return protection; }
	public void setProtection(String protection) { this.protection = protection; }
	public String getProgramMethod() { return programMethod; }
	public void setProgramMethod(String programMethod) { this.programMethod = programMethod; }
	public String getDefaultValue() { return defaultValue; }
	public void setDefaultValue(String defaultValue) { this.defaultValue = defaultValue; }
	public String getMinValue() { return minValue; }
	public void setMinValue(String minValue) { this.minValue = minValue; }
	public String getMaxValue() { return maxValue; }
	public void setMaxValue(String maxValue) { this.maxValue = maxValue; }
	public String getCurrentValue() { return currentValue; }
	public void setCurrentValue(String currentValue) { this.currentValue = currentValue; }
	public String getSourceSpec() { return sourceSpec; }
	public void setSourceSpec(String sourceSpec) { this.sourceSpec = sourceSpec; }

	/**
	 * True when the tag is this parameter's name or one of its space-separated tags (case ignored).
	 */
	public boolean hasTag(String tag) {
		// A null tag never matches, which also keeps equalsIgnoreCase from being called on null.
		if (tag == null) return false;
		// The name is tested first, so a parameter with no tags is still found by its name; a null
		// name simply fails this test.
		if (tag.equalsIgnoreCase(name)) return true;
		if (tags == null) return false;
		// Trimming before splitting on whitespace runs keeps a leading space from yielding an
		// empty first token; for example, tags " dim  level" split into dim and level, so
		// hasTag("LEVEL") returns true.
		for (String t : tags.trim().split("\\s+")) {
			if (t.equalsIgnoreCase(tag)) return true;
		}
		return false;
	}
}
