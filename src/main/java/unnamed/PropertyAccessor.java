/*
 * Lets a property handler be written as a plain getter and setter of the value text: the two
 * default IPropertyHandler methods forward to them with the calling thread's session.
 */
package unnamed;

public interface PropertyAccessor extends IPropertyHandler
{

    public abstract String getPropertyValue(Property property, AccessSession accesssession);

    public abstract void setPropertyValue(Property property, AccessSession accesssession, String s);

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        property.setValue(getPropertyValue(property, ExposedFunction.threadSession()));
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
    {
        setPropertyValue(property, ExposedFunction.threadSession(), property.getValue());
    }
}
