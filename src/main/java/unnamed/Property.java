package unnamed;

import com.brinono.cgate.sys.expose.ParameterException;
import com.brinono.cgate.sys.expose.ParameterSecurityException;

/**
 * An attribute of a managed object: a name, a description, the access levels needed to read and
 * to write it, and the handler that ties its value to the owning object.
 */
public abstract class Property
{

    protected Property()
    {
    }

    /**
     * Reading needs an access level of at least readLevel, and writing at least writeLevel.
     */
    protected Property(String s, String s1, int i, int j, IPropertyHandler ipropertyhandler)
    {
        name = s;
        description = s1;
        readLevel = i;
        writeLevel = j;
        handler = ipropertyhandler;
    }

    /**
     * The value as text.
     */
    public abstract String getValue();

    /**
     * Stores a value given as text by the program; text that does not fit the type throws an
     * unchecked exception.
     */
    public abstract void setValue(String s);

    /**
     * Stores a value given as text by a user; text that does not fit the type or its range throws
     * the matching ParameterException.
     */
    abstract void parseValue(String s)
        throws ParameterException;

    public final Object getObject()
    {
        return owner;
    }

    public final PropertyAttributeChange getChange()
    {
        // Every property reports only value changes.
        return PropertyAttributeChange.VALUE;
    }

    final String get(int i)
        throws ParameterException
    {
        // The access check runs before the handler is asked, so a denied read never reaches it.
        if(i < readLevel)
            throw new ParameterSecurityException((new StringBuilder("Access denied reading ")).append(name).toString());
        // The handler may refresh the stored value from the owner before it is returned.
        if(handler != null)
            handler.getAttributes(owner, this);
        return getValue();
    }

    final void set(String s, int i)
        throws ParameterException
    {
        if(i < writeLevel)
            throw new ParameterSecurityException((new StringBuilder("Access denied writing ")).append(name).toString());
        // The old value is kept so that a handler's refusal can be undone.
        String s1 = getValue();
        // If parsing throws, the exception passes straight out and the handler is not called.
        parseValue(s);
        if(handler != null)
            try
            {
                handler.setAttributes(owner, this);
            }
            catch(ParameterException parameterexception)
            {
                // The old value is restored before the handler's exception is passed on.
                setValue(s1);
                throw parameterexception;
            }
    }

    final void attach(ManagedObject managedobject)
    {
        // The owner is set before initialise so that the handler sees it.
        owner = managedobject;
        if(handler != null)
            handler.initialise(owner, this);
    }

    final void detach()
    {
        // terminate runs while the owner is still set, and the owner is cleared after.
        if(handler != null)
            handler.terminate(owner, this);
        owner = null;
    }

    public String name;
    public String description;
    public int readLevel;
    public int writeLevel;
    IPropertyHandler handler;
    ManagedObject owner;
}
