/*
 * Counts named events per network in a Hashtable; increment, get and the debug dump all lock the
 * instance, so a dump never sees a half-made update.
 */
package unnamed;

import com.brinono.cgate.debug.DebugStrings;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Counts of the send and receive events of one network, by name.
 */
public final class NetworkStatistics implements Debuggable {

    private Hashtable<String, Integer> counts = new Hashtable<String, Integer>();

    public final synchronized void increment(String s) {
        Integer n = counts.get(s);
        // A name seen for the first time starts at 1, and get answers 0 for a name never
        // incremented.
        counts.put(s, n == null ? 1 : n + 1);
    }

    public final synchronized int get(String s) {
        Integer n = counts.get(s);
        return n == null ? 0 : n;
    }

    @Override
    public final synchronized DebugStrings getDebugStrings() {
        DebugStrings d = new DebugStrings();
        d.add("Statistics:");
        // Hashtable enumeration has no set order, so the lines come out in no fixed order.
        for (Enumeration<String> e = counts.keys(); e.hasMoreElements();) {
            String s = e.nextElement();
            d.add("  " + s + "=" + counts.get(s));
        }
        return d;
    }
}
