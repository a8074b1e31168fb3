/*
 * Implemented by objects that report their internal state as debug strings.
 */
package unnamed;

import com.brinono.cgate.debug.DebugStrings;

public interface Debuggable
{

    public abstract DebugStrings getDebugStrings();
}
