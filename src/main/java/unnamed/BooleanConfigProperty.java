/*
 * A property holding one boolean that it shows as "yes" or "no". It has a lenient setter and a
 * strict parser, and a handler interface that forwards each written value.
 */
package unnamed;

import com.brinono.cgate.sys.expose.ParameterFormatException;

/**
 * A yes/no attribute; "true" and "false" are taken as well.
 */
public class BooleanConfigProperty extends Property
{

    public BooleanConfigProperty()
    {
    }

    public BooleanConfigProperty(String s, String s1, int i, int j, IPropertyHandler ipropertyhandler, boolean flag)
    {
        super(s, s1, i, j, ipropertyhandler);
        value = flag;
    }

    @Override
    public String getValue()
    {
        // Output is always "yes" or "no", even when "true" or "false" was written.
        return value ? "yes" : "no";
    }

    @Override
    public void setValue(String s)
    {
        String s1 = s.trim();
        // Lenient: any text other than "yes" or "true" (trimmed, any case) gives false. For
        // example, "maybe" gives false where parseValue would throw.
        value = s1.equalsIgnoreCase("yes") || s1.equalsIgnoreCase("true");
    }

    @Override
    final void parseValue(String s)
        throws ParameterFormatException
    {
        String s1 = s.trim();
        // For example, " TRUE " trims to "TRUE" and matches. Text that is neither value throws and
        // leaves the value as it was.
        if(s1.equalsIgnoreCase("yes") || s1.equalsIgnoreCase("true"))
            value = true;
        else
        if(s1.equalsIgnoreCase("no") || s1.equalsIgnoreCase("false"))
            value = false;
        else
            throw new ParameterFormatException((new StringBuilder("Not yes or no: ")).append(s).toString());
    }

    public boolean value;

    /**
     * Takes each value written to the property; the owner has no unit index to give, so 0 is
     * passed.
     */
    public static interface In extends IPropertyHandler
    {

        public abstract void setValue(int i, boolean flag);

        @Override
        public default void getAttributes(ManagedObject managedobject, Property property)
        {
        }

        @Override
        public default void setAttributes(ManagedObject managedobject, Property property)
        {
            // The cast requires the property to be a BooleanConfigProperty; any other type throws
            // ClassCastException.
            setValue(0, ((BooleanConfigProperty)property).value);
        }
    }
}
