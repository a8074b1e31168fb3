/*
 * An integer property. value holds the current number, and minimum and maximum bound what
 * parseValue accepts, while setValue stores any int text without that check. The In interface
 * hands each written value to an owner through setAttributes.
 */
package unnamed;

import com.brinono.cgate.sys.expose.ParameterFormatException;
import com.brinono.cgate.sys.expose.ParameterOutOfRangeException;

public class IntegerSetting extends Property
{

    public IntegerSetting()
    {
    }

    public IntegerSetting(String s, String s1, int i, int j, IPropertyHandler ipropertyhandler, int k)
    {
        // With no bounds given, the range is the whole int range,
        // Integer.MIN_VALUE..Integer.MAX_VALUE.
        this(s, s1, i, j, ipropertyhandler, k, 0x80000000, 0x7fffffff);
    }

    public IntegerSetting(String s, String s1, int i, int j, IPropertyHandler ipropertyhandler, int k, int l, int i1)
    {
        super(s, s1, i, j, ipropertyhandler);
        value = k;
        minimum = l;
        maximum = i1;
    }

    @Override
    public String getValue()
    {
        return Integer.toString(value);
    }

    @Override
    public void setValue(String s)
    {
        // No range check is made here, and text that is not an int throws NumberFormatException.
        value = Integer.parseInt(s.trim());
    }

    /**
     * Decimal text within minimum..maximum.
     */
    @Override
    final void parseValue(String s)
        throws ParameterFormatException, ParameterOutOfRangeException
    {
        String s1 = s.trim();
        long l;
        try
        {
            // The text is parsed as a long, so text beyond int range gets its own range message.
            // For example, 3000000000 with the default bounds is reported as outside
            // -2147483648..2147483647, not as a format error.
            l = Long.parseLong(s1);
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new ParameterFormatException((new StringBuilder("Not a number: ")).append(s).toString());
        }
        if(l < (long)minimum || l > (long)maximum)
            throw new ParameterOutOfRangeException((new StringBuilder(String.valueOf(l))).append(" is outside ").append(minimum).append("..").append(maximum).toString());
        // The cast loses nothing, because the range check above keeps l within int bounds.
        value = (int)l;
    }

    public int value;
    public int minimum;
    public int maximum;

    /**
     * Takes each value written to the setting; the owner has no unit index to give, so 0 is
     * passed.
     */
    public static interface In extends IPropertyHandler
    {

        public abstract void setValue(int i, int j);

        @Override
        public default void getAttributes(ManagedObject managedobject, Property property)
        {
        }

        @Override
        public default void setAttributes(ManagedObject managedobject, Property property)
        {
            setValue(0, ((IntegerSetting)property).value);
        }
    }
}
