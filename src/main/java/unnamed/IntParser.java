package unnamed;

/**
 * Parses whole numbers as unit specifications and parameter values write them.
 */
public final class IntParser {

	/**
	 * The number in s: "0x" or "$" marks hex, otherwise the radix applies; the default when s is
	 * null or empty. Throws NumberFormatException for anything else.
	 */
	public static int parse(String s, int radix, int def) {
		if (s == null) return def;
		s = s.trim();
		if (s.length() == 0) return def;
		// Prefixes are tested after trimming, so " 0x1F" gives 31 and "$10" gives 16 whatever the
		// radix.
		if (s.startsWith("0x") || s.startsWith("0X")) return Integer.parseInt(s.substring(2), 16);
		if (s.startsWith("$")) return Integer.parseInt(s.substring(1), 16);
		return Integer.parseInt(s, radix);
	}
}
