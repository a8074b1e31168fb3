package unnamed;

import com.brinono.cgate.cbus.dev.ExposeAccessorWithParams;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodParameterException;
import com.brinono.cgate.sys.expose.MethodSecurityException;

import java.util.StringTokenizer;

/**
 * A method of a managed object: its name, its description, the access level needed to call it
 * and the handler that runs it.
 */
public class ExposedFunction
{

    /**
     * Each constructor sets exactly one runner. invoke tries the handler first, then the accessor,
     * then the exposer.
     */
    public ExposedFunction(String s, String s1, int i, ExposedCommandHandler exposedcommandhandler)
    {
        name = s;
        description = s1;
        level = i;
        handler = exposedcommandhandler;
    }

    public ExposedFunction(String s, String s1, int i, IFunctionExposer ifunctionexposer)
    {
        name = s;
        description = s1;
        level = i;
        exposer = ifunctionexposer;
    }

    public ExposedFunction(String s, String s1, int i, ExposeAccessorWithParams exposeaccessorwithparams)
    {
        name = s;
        description = s1;
        level = i;
        accessor = exposeaccessorwithparams;
    }

    /**
     * The session of the caller whose method is running on this thread, or null.
     */
    public static AccessSession threadSession()
    {
        return SESSION.get();
    }

    /**
     * Runs the method for a caller at access level i; the arguments are the tokens left in
     * stringtokenizer.
     */
    public final MethodResult invoke(int i, StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
        throws MethodException
    {
        // A caller below the level is refused before any session is set or any argument is read.
        if(i < level)
            throw new MethodSecurityException((new StringBuilder("Access denied calling ")).append(name).toString());
        AccessSession accesssession = ManagedObject.contextFromRequest(clockfixlistener);
        // The outer session is kept so that a nested call on the same thread gets it back in the
        // finally block.
        AccessSession accesssession1 = SESSION.get();
        SESSION.set(accesssession);
        try
        {
            if(handler != null)
                return handler.invoke(stringtokenizer, clockfixlistener);
            // Every remaining token becomes an argument. The handler path gets the tokenizer
            // untouched instead.
            String as[] = new String[stringtokenizer.countTokens()];
            for(int j = 0; j < as.length; j++)
                as[j] = stringtokenizer.nextToken();

            if(accessor != null)
                return accessor.execute(accesssession, as);
            String s;
            try
            {
                s = exposer.expose(this, owner, as);
            }
            catch(MethodException methodexception)
            {
                // A MethodException passes through unchanged. Any other exception becomes a
                // MethodParameterException carrying its message.
                throw methodexception;
            }
            catch(Exception exception)
            {
                throw new MethodParameterException(exception.getMessage());
            }
            MethodResult methodresult = new MethodResult(true);
            // A null or empty result gives a success with no message.
            if(s != null && s.length() > 0)
                methodresult.setMessage(s);
            return methodresult;
        }
        finally
        {
            // This runs on every exit, including exceptions, so the thread never keeps this
            // caller's session.
            SESSION.set(accesssession1);
        }
    }

    public String name;
    public String description;
    public int level;
    ManagedObject owner;
    private ExposedCommandHandler handler;
    private IFunctionExposer exposer;
    private ExposeAccessorWithParams accessor;
    /**
     * One value per thread, so concurrent calls each see their own caller.
     */
    private static final ThreadLocal<AccessSession> SESSION = new ThreadLocal<AccessSession>();

    /**
     * Runs a method given the function, the owning object and the arguments; what it returns is
     * the method's message.
     */
    public static interface IFunctionExposer
    {

        public abstract String expose(ExposedFunction exposedfunction, Object obj, String as[])
            throws Exception;
    }
}
