package unnamed;

/**
 * Supplies an attribute's value, as text, each time it is read.
 */
public interface AttributeGetter extends IPropertyHandler
{

    public abstract String get();

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        // get() is called on every read, so the value shown is current.
        property.setValue(get());
    }

    /**
     * Writes are ignored.
     */
    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
    }
}
