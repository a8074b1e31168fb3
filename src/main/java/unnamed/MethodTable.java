package unnamed;

import java.util.Hashtable;

public class MethodTable
{

    public MethodTable(ManagedObject managedobject)
    {
        owner = managedobject;
        functions = new Hashtable<String, ExposedFunction>();
    }

    /**
     * Adds a method under its normalised name; a method of the same name is replaced.
     */
    public final void add(ExposedFunction exposedfunction)
    {
        // The method's owner is set to this table's object before it is stored.
        exposedfunction.owner = owner;
        // Names that normalise alike share one entry, and the last one added wins.
        functions.put(AddressResolver.normalise(exposedfunction.name), exposedfunction);
    }

    public Hashtable<String, ExposedFunction> functions;
    private ManagedObject owner;
}
