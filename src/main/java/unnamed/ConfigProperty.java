package unnamed;

/**
 * A property whose value is text, stored and returned as given.
 */
public class ConfigProperty extends Property
{

    public ConfigProperty()
    {
        // Starts empty rather than null here. The other constructor keeps whatever s2 is, null
        // included.
        value = "";
    }

    public ConfigProperty(String s, String s1, int i, int j, IPropertyHandler ipropertyhandler, String s2)
    {
        super(s, s1, i, j, ipropertyhandler);
        value = s2;
    }

    @Override
    public String getValue()
    {
        return value;
    }

    @Override
    public void setValue(String s)
    {
        value = s;
    }

    @Override
    final void parseValue(String s)
    {
        // No parsing or check: the text becomes the value as is.
        value = s;
    }

    public String value;

    /**
     * Supplies the value each time it is read.
     */
    public static interface AccessHandler extends IPropertyHandler
    {

        public abstract String onAccess();

        @Override
        public default void getAttributes(ManagedObject managedobject, Property property)
        {
            // onAccess runs on every read. setAttributes does nothing, so writes are dropped.
            property.setValue(onAccess());
        }

        @Override
        public default void setAttributes(ManagedObject managedobject, Property property)
        {
        }
    }

    /**
     * Supplies the value each time it is read, from the property and its owning object.
     */
    public static interface IPropertyGetter extends IPropertyHandler
    {

        public abstract String getValue(ConfigProperty configproperty, Object obj);

        @Override
        public default void getAttributes(ManagedObject managedobject, Property property)
        {
            // A property that is not a ConfigProperty is passed as null, not cast.
            property.setValue(getValue((property instanceof ConfigProperty) ? (ConfigProperty)property : null, managedobject));
        }

        @Override
        public default void setAttributes(ManagedObject managedobject, Property property)
        {
        }
    }

    /**
     * Supplies the value each time it is read; the owner has no unit index to give, so 0 is
     * passed.
     */
    public static interface Out extends IPropertyHandler
    {

        public abstract String getValue(int i);

        @Override
        public default void getAttributes(ManagedObject managedobject, Property property)
        {
            property.setValue(getValue(0));
        }

        @Override
        public default void setAttributes(ManagedObject managedobject, Property property)
        {
        }
    }
}
