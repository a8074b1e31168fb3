/*
 * Attribute getter whose value is the JVM's input arguments, as the runtime MXBean reports them,
 * joined by single spaces.
 */
package unnamed;

import com.brinono.cgate.CGateManager;
import java.lang.management.ManagementFactory;

public final class JavaArgumentsGetter implements AttributeGetter
{

    public JavaArgumentsGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments());
    }

    private CGateManager manager;
}
