package unnamed;

import com.brinono.cgate.sys.expose.ParameterException;

/**
 * Reads the value each time it is read and takes each value written; one that does not override
 * doSetValue ignores writes, and the next read shows the unit's value again.
 */
public interface IntegerSettingHandler extends IPropertyHandler
{

    public abstract int getValue(AccessSession accesssession);

    public default void doSetValue(AccessSession accesssession, int i)
        throws ParameterException
    {
    }

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        ((IntegerSetting)property).value = getValue(ExposedFunction.threadSession());
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
        throws ParameterException
    {
        // Passes the value just stored; a ParameterException thrown here makes the property put
        // the old value back.
        doSetValue(ExposedFunction.threadSession(), ((IntegerSetting)property).value);
    }
}
