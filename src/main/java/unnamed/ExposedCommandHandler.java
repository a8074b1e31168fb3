package unnamed;

import com.brinono.cgate.sys.expose.MethodException;

import java.util.StringTokenizer;

/**
 * The handler of an attribute or a method: refresh is called before the attribute is read, apply
 * after a value is written to it, invoke when the method is called.
 */
public abstract class ExposedCommandHandler
    implements IPropertyHandler
{

    /**
     * Does nothing by default. Subclasses override refresh and apply as needed.
     */
    public void refresh()
    {
    }

    public void apply()
    {
    }

    /**
     * Handlers that do not override this refuse every call.
     */
    public MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
        throws MethodException
    {
        throw new MethodException("Method not available");
    }

    /**
     * The object and property arguments are not used. Reads map to refresh and writes map to
     * apply.
     */
    @Override
    public final void getAttributes(ManagedObject managedobject, Property property)
    {
        refresh();
    }

    @Override
    public final void setAttributes(ManagedObject managedobject, Property property)
    {
        apply();
    }
}
