package unnamed;

import com.brinono.cgate.sys.expose.ParameterException;

/**
 * Derives the value each time it is read and takes each value written; one that does not
 * override doSetValue ignores writes, and the next read shows the derived value again.
 */
public interface ConfigPropertyHandler extends IPropertyHandler
{

    public abstract String getDerivedValue(AccessSession accesssession);

    public default void doSetValue(AccessSession accesssession, String s)
        throws ParameterException
    {
    }

    @Override
    public default void getAttributes(ManagedObject managedobject, Property property)
    {
        // Each read derives the value again through the calling thread's session, so two sessions
        // may see different values.
        property.setValue(getDerivedValue(ExposedFunction.threadSession()));
    }

    @Override
    public default void setAttributes(ManagedObject managedobject, Property property)
        throws ParameterException
    {
        // The property's text is passed on unchanged; with the default doSetValue the write is
        // dropped.
        doSetValue(ExposedFunction.threadSession(), property.getValue());
    }
}
