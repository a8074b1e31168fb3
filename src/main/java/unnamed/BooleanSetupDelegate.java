/*
 * Handler that passes each boolean written to a BooleanConfigProperty to setup, boxed; reads do
 * nothing.
 */
package unnamed;

/**
 * Takes each value written to the property.
 */
public interface BooleanSetupDelegate extends IPropertyHandler
{

    public abstract void setup(Boolean boolean1);

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
        // The cast requires a BooleanConfigProperty.
        setup(Boolean.valueOf(((BooleanConfigProperty)property).value));
    }
}
