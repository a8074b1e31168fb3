package unnamed;

/**
 * Takes each value written to the property, as text.
 */
public interface ConfigSetupDelegate extends IPropertyHandler
{

    public abstract void setup(Object obj);

    /**
     * Reads leave the property's value as it is.
     */
    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
        // The text is handed to setup as an Object.
        setup(property.getValue());
    }
}
