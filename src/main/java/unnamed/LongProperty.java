/*
 * Holds a long setting with an inclusive minimum..maximum range: parseValue checks text against
 * the range before storing it, while both setValue forms store without checking.
 */
package unnamed;

import com.brinono.cgate.sys.expose.ParameterFormatException;
import com.brinono.cgate.sys.expose.ParameterOutOfRangeException;

public class LongProperty extends Property
{

    /**
     * l is the starting value and l1, l2 the inclusive bounds; the starting value is stored as
     * given, not checked against them.
     */
    public LongProperty(String s, String s1, int i, int j, IPropertyHandler ipropertyhandler, long l, long l1, long l2)
    {
        super(s, s1, i, j, ipropertyhandler);
        value = l;
        minimum = l1;
        maximum = l2;
    }

    @Override
    public String getValue()
    {
        return Long.toString(value);
    }

    @Override
    public void setValue(String s)
    {
        value = Long.parseLong(s.trim());
    }

    public final void setValue(long l)
    {
        value = l;
    }

    @Override
    final void parseValue(String s)
        throws ParameterFormatException, ParameterOutOfRangeException
    {
        long l;
        try
        {
            l = Long.parseLong(s.trim());
        }
        catch(NumberFormatException numberformatexception)
        {
            throw new ParameterFormatException((new StringBuilder("Not a number: ")).append(s).toString());
        }
        // With bounds 0..100, the text "150" throws "150 is outside 0..100" and value keeps what
        // it held; a format fault also leaves value unchanged.
        if(l < minimum || l > maximum)
            throw new ParameterOutOfRangeException((new StringBuilder(String.valueOf(l))).append(" is outside ").append(minimum).append("..").append(maximum).toString());
        value = l;
    }

    public long value;
    public long minimum;
    public long maximum;
}
