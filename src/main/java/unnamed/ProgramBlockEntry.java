package unnamed;

/**
 * A block of bytes read from a unit: the kind of read (1 parameters, 2 identify), its start
 * address and the data.
 */
public class ProgramBlockEntry {
	public int type;
	public int start;
	public int[] data;

	/**
	 * The array is held as given. getBytes returns that same array, so changes to it show in the
	 * entry.
	 */
	public ProgramBlockEntry(int type, int start, int[] data) {
		this.type = type;
		this.start = start;
		this.data = data;
	}

	public final int getType() {
		return type;
	}

	public final int getStart() {
		return start;
	}

	public final int[] getBytes() {
		return data;
	}
}
