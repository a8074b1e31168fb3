package unnamed;

/**
 * A whole number of up to 64 bits kept as the bytes a unit stores it in, big- or little-endian.
 */
public final class LongValue {
	public final int bitSize;
	private final boolean bigEndian;
	private long value;

	public LongValue(int bitSize, boolean bigEndian) {
		// Clamped to 8..64 and rounded up to whole bytes: 12 becomes 16, 0 becomes 8 and 100
		// becomes 64.
		this.bitSize = ((Math.min(Math.max(bitSize, 8), 64) + 7) / 8) * 8;
		this.bigEndian = bigEndian;
	}

	/**
	 * Takes the value from text: "0x" or "$" marks hex, otherwise the radix applies; the default
	 * text is used when s is empty. Throws NumberFormatException for anything else or a value that
	 * does not fit in bitSize bits.
	 */
	public void parse(String s, int radix, String def) {
		if ((s == null || s.trim().length() == 0) && def != null) s = def;
		if (s == null) throw new NumberFormatException("no value");
		s = s.trim();
		long v;
		if (s.startsWith("0x") || s.startsWith("0X")) v = Long.parseUnsignedLong(s.substring(2), 16);
		else if (s.startsWith("$")) v = Long.parseUnsignedLong(s.substring(1), 16);
		else v = Long.parseLong(s, radix);
		// Accepts values that fit either unsigned or sign-extended. For 8 bits, 255 and -128 pass,
		// while 256 and -129 throw.
		if (bitSize < 64 && (v >>> bitSize) != 0 && (v >> (bitSize - 1)) != -1L) {
			throw new NumberFormatException("value out of range for " + bitSize + " bits: " + s);
		}
		value = v;
	}

	public byte[] toBytes() {
		int n = bitSize / 8;
		byte[] bytes = new byte[n];
		for (int i = 0; i < n; i++) {
			byte b = (byte)(value >>> (8 * i));
			if (bigEndian) bytes[n - 1 - i] = b;
			else bytes[i] = b;
		}
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		int n = bitSize / 8;
		long v = 0;
		for (int i = 0; i < n && i < bytes.length; i++) {
			// Only the first n bytes are used. A shorter big-endian array is read from its own
			// last byte, and missing high bytes are zero.
			long b = (bigEndian ? bytes[Math.min(n, bytes.length) - 1 - i] : bytes[i]) & 0xFFL;
			v |= b << (8 * i);
		}
		value = v;
	}

	@Override
	public String toString() {
		// Printed unsigned: -1 parsed into 8 bits shows as 18446744073709551615, not 255.
		return Long.toUnsignedString(value);
	}
}
