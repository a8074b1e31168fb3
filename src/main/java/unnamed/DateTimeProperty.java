/*
 * Holds a date and time as a Date. Text is parsed into the Date and formatted back out, both in
 * the one fixed pattern.
 */
package unnamed;

import com.brinono.cgate.sys.expose.ParameterFormatException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A date and time attribute, as text "yyyy-MM-dd HH:mm:ss"; empty until a value is set.
 */
public class DateTimeProperty extends Property
{

    public DateTimeProperty(String s, String s1, int i, int j, IPropertyHandler ipropertyhandler)
    {
        super(s, s1, i, j, ipropertyhandler);
    }

    @Override
    public String getValue()
    {
        if(value == null)
            return "";
        else
            return (new SimpleDateFormat(FORMAT)).format(value);
    }

    @Override
    public void setValue(String s)
    {
        try
        {
            // Blank or whitespace-only text clears the value to null; other text is trimmed and
            // parsed. A null argument throws NullPointerException, which is not caught here.
            value = s.trim().length() == 0 ? null : (new SimpleDateFormat(FORMAT)).parse(s.trim());
        }
        catch(ParseException parseexception)
        {
            // The checked ParseException is rewrapped so that setValue keeps an unchecked
            // signature.
            throw new IllegalArgumentException(parseexception.getMessage());
        }
    }

    @Override
    final void parseValue(String s)
        throws ParameterFormatException
    {
        try
        {
            setValue(s);
        }
        catch(IllegalArgumentException illegalargumentexception)
        {
            // The reply carries the input text but not the parser's message.
            throw new ParameterFormatException((new StringBuilder("Not a date and time: ")).append(s).toString());
        }
    }

    public Date value;
    private static final String FORMAT = "yyyy-MM-dd HH:mm:ss";
}
