package unnamed;

import com.brinono.cgate.sys.expose.ParameterException;

/**
 * What a property calls on its owner: getAttributes before the value is read, setAttributes after a
 * new value is stored (an exception puts the old value back), initialise and terminate when the
 * property joins or leaves its owner's attribute table.
 */
public interface IPropertyHandler
{

    /**
     * Both attribute calls can throw ParameterException. The lifecycle hooks below default to
     * doing nothing, so a handler need only implement these two.
     */
    public abstract void getAttributes(ManagedObject managedobject, Property property)
        throws ParameterException;

    public abstract void setAttributes(ManagedObject managedobject, Property property)
        throws ParameterException;

    public default void initialise(ManagedObject managedobject, Property property)
    {
    }

    public default void terminate(ManagedObject managedobject, Property property)
    {
    }
}
