/*
 * Registers attributes that describe the Java runtime and the host system. Each one is backed by a
 * getter that queries System properties or Runtime when it is read.
 */
package unnamed;

/**
 * The attributes of the "vm" module: the Java runtime and the system it runs on.
 */
final class VmState extends AttributeTable
{

    VmState()
    {
        // Each lambda calls System.getProperty when it runs, and that call returns null for a
        // property that is not set.
        add(new ConfigProperty("JavaVersion", "The version of the Java runtime", 2, 8, (AttributeGetter)() -> System.getProperty("java.version"), ""));
        add(new ConfigProperty("JavaVendor", "The vendor of the Java runtime", 2, 8, (AttributeGetter)() -> System.getProperty("java.vendor"), ""));
        add(new ConfigProperty("VmName", "The name of the Java virtual machine", 2, 8, (AttributeGetter)() -> System.getProperty("java.vm.name"), ""));
        add(new ConfigProperty("VmVersion", "The version of the Java virtual machine", 2, 8, (AttributeGetter)() -> System.getProperty("java.vm.version"), ""));
        add(new ConfigProperty("OsName", "The name of the operating system", 2, 8, (AttributeGetter)() -> System.getProperty("os.name"), ""));
        add(new ConfigProperty("OsVersion", "The version of the operating system", 2, 8, (AttributeGetter)() -> System.getProperty("os.version"), ""));
        add(new ConfigProperty("OsArch", "The architecture of the operating system", 2, 8, (AttributeGetter)() -> System.getProperty("os.arch"), ""));
        // The getter returns the processor count as text through Integer.toString; Runtime reports
        // the count at the time of the call, and the count can change while the JVM runs.
        add(new IntegerSetting("Processors", "The number of processors available", 2, 8, (AttributeGetter)() -> Integer.toString(Runtime.getRuntime().availableProcessors()), 0));
    }
}
