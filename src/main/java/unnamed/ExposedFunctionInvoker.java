package unnamed;

import com.brinono.cgate.sys.expose.MethodException;

import java.util.StringTokenizer;

/**
 * A method handler that is asked first whether the method is available, then runs it with the
 * caller's command result; it reports failure by throwing.
 */
public abstract class ExposedFunctionInvoker extends ExposedCommandHandler
{

    public boolean isAvailable()
    {
        return true;
    }

    public abstract void invokeFunction(CommandResult commandresult, StringTokenizer stringtokenizer, MethodResult methodresult)
        throws MethodException;

    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
        throws MethodException
    {
        // Availability is checked on every call, before any argument is read.
        if(!isAvailable())
            throw new MethodException("Method not available");
        // The result starts as success. invokeFunction may change it and reports failure by
        // throwing.
        MethodResult methodresult = new MethodResult(true);
        // Without a listener, the function gets a null command result.
        invokeFunction(clockfixlistener != null ? clockfixlistener.getCommandResult() : null, stringtokenizer, methodresult);
        return methodresult;
    }
}
