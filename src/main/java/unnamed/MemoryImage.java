package unnamed;

import java.util.Vector;

/**
 * A memory image read from an Intel HEX file one record at a time: data records are gathered into
 * blocks of consecutive bytes (address and hex text), extended address records move the base.
 */
public class MemoryImage {

	/**
	 * A run of consecutive bytes starting at an address, as hex text.
	 */
	public static class Block {
		public int address;
		public StringBuffer data = new StringBuffer();

		Block(int address) {
			this.address = address;
		}
	}

	public Vector<Block> blocks = new Vector<Block>();
	public int byteCount = 0;
	public int currentBlock = 0;
	private int baseAddress = 0;
	private boolean ended = false;

	/**
	 * Takes one line of the file; false when it is not a valid record (or follows the end record).
	 * Blank lines are skipped.
	 */
	public boolean parseRecord(String line) {
		line = line.trim();
		if (line.length() == 0) return true;
		// A record is ':' plus an even number of hex digits, so its length is odd. 11 is the
		// shortest, a record with no data.
		if (ended || line.charAt(0) != ':' || line.length() < 11 || (line.length() % 2) == 0) return false;
		int[] b = new int[(line.length() - 1) / 2];
		int sum = 0;
		try {
			for (int i = 0; i < b.length; i++) {
				b[i] = Integer.parseInt(line.substring(1 + 2 * i, 3 + 2 * i), 16);
				sum += b[i];
			}
		} catch (NumberFormatException e) {
			return false;
		}
		int count = b[0];
		// Count, address (2 bytes), type and checksum make count + 5 bytes, and all of them
		// together sum to 0 mod 256.
		if (b.length != count + 5 || (sum & 0xFF) != 0) return false;
		int offset = (b[1] << 8) | b[2];
		switch (b[3]) {
		case 0:
			int address = baseAddress + offset;
			Block last = blocks.isEmpty() ? null : blocks.lastElement();
			// Hex text holds two characters per byte. Data continuing exactly where the last block
			// ends is appended, and any gap starts a new block.
			if (last == null || last.address + last.data.length() / 2 != address) {
				last = new Block(address);
				blocks.add(last);
			}
			for (int i = 0; i < count; i++) {
				last.data.append(ByteStringUtil.toHexByte(b[4 + i]));
			}
			byteCount += count;
			return true;
		case 1:
			// Set before the count check, so all later records are refused even when this one is
			// malformed.
			ended = true;
			return count == 0;
		case 2:
			if (count != 2) return false;
			// A segment address: the value times 16, so 0x1000 gives base 0x10000.
			baseAddress = ((b[4] << 8) | b[5]) << 4;
			return true;
		case 4:
			if (count != 2) return false;
			// Sets the upper 16 bits, so 0x0001 gives base 0x10000.
			baseAddress = ((b[4] << 8) | b[5]) << 16;
			return true;
		case 3:
		case 5:
			// Start address records are only checked for length; their value is not kept.
			return count == 4;
		default:
			return false;
		}
	}
}
