package unnamed;

/**
 * One byte of a unit's program memory as UnitMemory keeps it: the value read from the unit, the
 * value to write, which bits of each are valid or changed, and how the byte is protected and
 * written.
 */
public final class MemoryCell {
	final UnitMemory owner;
	public byte unitValue;
	public byte currentValue;
	public byte validMask;
	public byte changeMask;
	public byte protection;
	public byte programMethod;
	public boolean toLoad;
	public boolean endOfParam;

	/**
	 * Every field but owner starts at zero or false.
	 */
	public MemoryCell(UnitMemory owner) {
		this.owner = owner;
	}
}
