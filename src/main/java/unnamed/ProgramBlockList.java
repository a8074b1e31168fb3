/*
 * Stores blocks read from a unit so that, through add, each pair of kind and start address keeps
 * only its newest block. Find scans the list in order and returns null when nothing matches.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The blocks read from one unit, looked up by kind and start address.
 */
public class ProgramBlockList {
	public Vector<ProgramBlockEntry> entries = new Vector<ProgramBlockEntry>();

	public final synchronized ProgramBlockEntry find(int type, int start) {
		Enumeration<ProgramBlockEntry> e = entries.elements();
		while (e.hasMoreElements()) {
			ProgramBlockEntry entry = e.nextElement();
			if (entry.type == type && entry.start == start)
				return entry;
		}
		return null;
	}

	/**
	 * Holding the lock across find, remove and add stops another thread from adding the same key
	 * in between. The call to find re-enters the lock this method already holds.
	 */
	public final synchronized void add(ProgramBlockEntry entry) {
		ProgramBlockEntry old = find(entry.type, entry.start);
		if (old != null)
			entries.remove(old);
		entries.add(entry);
	}
}
