package unnamed;

/**
 * Supplies the value each time it is read; an attribute read carries no command, so the request
 * passed is null.
 */
public interface ConfigPropertyCallback extends IPropertyHandler
{

    public abstract String getValue(CommandResult commandresult);

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        property.setValue(getValue(null));
    }

    /**
     * Read-only: a set does nothing, and the next read calls getValue again.
     */
    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
    }
}
