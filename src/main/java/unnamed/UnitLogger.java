package unnamed;

import com.brinono.cgate.sys.SysEvent;

/**
 * Traces the use of unit program memory, by the label of the memory image used.
 */
public final class UnitLogger {

	public static void logActivity(String label) {
		// Written to the PP trace category with the prefix "PP activity: ".
		SysEvent.trace(SysEvent.ppCategory, "PP activity: " + label);
	}
}
