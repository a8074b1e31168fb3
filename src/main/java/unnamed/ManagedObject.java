/*
 * Gives each managed object a signature, a connection state, and tables of named attributes and
 * callable methods that commands reach by name together with the caller's access level. The
 * constructor adds an EventLevel attribute and a State attribute, each tied to an updater that
 * keeps it in sync with this object, and registers a gc method. Attribute and method names go
 * through AddressResolver.normalise before lookup. setState accepts only values within the range
 * of STATE_NAMES and reports whether the state changed. The static contextFrom helpers walk a
 * request chain to find an access session.
 */
package unnamed;

import com.brinono.cgate.cbus.dev.CBusDeviceException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.expose.MethodException;
import com.brinono.cgate.sys.expose.MethodNotFoundException;
import com.brinono.cgate.sys.expose.ParameterException;

import java.util.Enumeration;
import java.util.StringTokenizer;

public class ManagedObject extends ObjectBase
{

    public ManagedObject()
    {
        signature = new ObjectSignature();
        // Starts as unknown (0); later changes go through setState, which keeps the value within
        // the named range.
        state = STATE_UNKNOWN;
        lock = null;
        attributes = new AttributeTable(this);
        // The setting's updater reads and writes signature.eventLevel, so the attribute mirrors
        // the signature.
        eventLevelAttribute = new IntegerSetting("EventLevel", "The level of displayed events for this object", 2, 3, new EventLevelUpdater(this), 5, 0, 9);
        attributes.add(eventLevelAttribute);
        // The State property's updater refreshes it from getStateName, so reading it reports the
        // current state name.
        stateAttribute = new ConfigProperty("State", "The state of connection of this object", 2, 8, new StateAttributeUpdater(this), "unknown");
        attributes.add(stateAttribute);
        methods = new MethodTable(this);
        methods.add(new ExposedFunction("gc", "Perform a global garbage collection", 3, new CommandHandler(this)));
    }

    public boolean setState(int i)
    {
        // The lock starts as null in the constructor and is created here on first use.
        if(lock == null)
            lock = new Object();
        boolean flag;
        synchronized(lock)
        {
            // MIN_STATE..MAX_STATE matches the index range of STATE_NAMES, so a state set here can
            // always be named by getStateName.
            if(i < MIN_STATE || i > MAX_STATE || state == i)
            {
                // For example, from state 0, setState(3) returns true; a second setState(3), or
                // setState(6), returns false and leaves the state unchanged.
                flag = false;
            } else
            {
                state = i;
                flag = true;
            }
        }
        return flag;
    }

    public int getState()
    {
        return state;
    }

    public final String getStateName()
    {
        // Uses the state as an index into STATE_NAMES; for example, state 3 gives "ok".
        return STATE_NAMES[getState()];
    }

    public boolean isState(int i)
    {
        if(getState() == i)
            return true;
        else
            return false;
    }

    public final boolean isOk()
    {
        // True only when the state is exactly STATE_OK (3).
        return isState(STATE_OK);
    }

    public final MethodResult invokeMethod(String s, AccessContext accesscontext, StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
        throws MethodException
    {
        // A null method table and an unknown name both throw MethodNotFoundException, with
        // slightly different messages.
        if(methods == null)
            throw new MethodNotFoundException((new StringBuilder("Method ")).append(s).append(" not found.").toString());
        String s1 = AddressResolver.normalise(s);
        int i = accesscontext.level;
        // The lookup uses the normalised name; the caller's access level and the remaining
        // argument tokens are passed to the function's invoke.
        ExposedFunction exposedfunction = methods.functions.get(s1);
        if(exposedfunction == null)
            throw new MethodNotFoundException((new StringBuilder("Method ")).append(s1).append(" not found").toString());
        return exposedfunction.invoke(i, stringtokenizer, clockfixlistener);
    }

    public final MethodResult invokeMethodWithArgs(String s, AccessContext accesscontext, String s1, ClockFixListener clockfixlistener)
        throws MethodException
    {
        // StringTokenizer's default delimiters split the argument string on whitespace.
        return invokeMethod(s, accesscontext, new StringTokenizer(s1), clockfixlistener);
    }

    public final String getAttribute(String s, AccessContext accesscontext)
        throws CBusDeviceException, ParameterException
    {
        String s1 = AddressResolver.normalise(s);
        // The table receives the normalised name together with the caller's access level.
        return attributes.get(s1, accesscontext.level);
    }

    public final void setAttribute(String s, String s1, AccessContext accesscontext)
        throws ParameterException
    {
        String s2 = AddressResolver.normalise(s);
        int i = accesscontext.level;
        attributes.set(s2, s1, i);
    }

    public void update()
    {
    }

    public void visitAddress(StringTokenizer stringtokenizer, boolean flag, AddressMatchSet addressmatchset, boolean flag1, String s)
        throws AddressParseException
    {
        // This object matches only when the address ends here, and any leftover token is a syntax
        // error; the flags and string argument are not used at this level.
        if(!stringtokenizer.hasMoreTokens())
        {
            addressmatchset.add(this);
            return;
        } else
        {
            throw new AddressSyntaxException();
        }
    }

    public final String getAttributeNames()
    {
        return attributes.getNames();
    }

    public final String[] getAttributeKeys()
    {
        return attributes.getKeys();
    }

    public final Enumeration<String> getAttributeEnumeration()
    {
        return attributes.getKeyEnumeration();
    }

    public final String getMethodNames()
    {
        // Names are joined with commas and no trailing comma, so gc and x give "gc,x"; an empty
        // table gives the empty string.
        String s = "";
        Enumeration enumeration = methods.functions.elements();
        while(enumeration.hasMoreElements())
        {
            ExposedFunction exposedfunction = (ExposedFunction)enumeration.nextElement();
            s = (new StringBuilder()).append(s).append(exposedfunction.name).toString();
            if(enumeration.hasMoreElements())
                s = (new StringBuilder()).append(s).append(",").toString();
        }
        return s;
    }

    private String[] getMethodDescriptions()
    {
        // Each entry reads "name - description", in the table's enumeration order.
        String as[] = new String[methods.functions.size()];
        int i = 0;
        Enumeration enumeration = methods.functions.elements();
        ExposedFunction exposedfunction;
        StringBuilder stringbuilder;
        for(; enumeration.hasMoreElements(); i++)
        {
            exposedfunction = (ExposedFunction)enumeration.nextElement();
            stringbuilder = new StringBuilder();
            StringBuilder stringbuilder1 = stringbuilder.append(exposedfunction.name).append(" - ");
            as[i] = stringbuilder1.append(exposedfunction.description).toString();
        }

        return as;
    }

    public static AccessSession contextFromRequest(ClockFixListener clockfixlistener)
    {
        AccessSession accesssession;
        accesssession = null;
        // Each link in the chain is checked for null, and the first missing link makes the result
        // null.
        if(clockfixlistener != null)
        {
            CommandResult commandresult = clockfixlistener.getCommandResult();
            if(commandresult != null)
            {
                Response response = commandresult.response;
                if(response != null)
                {
                    AccessContext accesscontext = response.accessContext;
                    if(accesscontext != null)
                    {
                        accesssession = accesscontext.getSession();
                    }
                }
            }
        }
        return accesssession;
    }

    public static AccessSession contextFromDevice(ClockFixListener devicemessage)
    {
        AccessSession accesssession;
        accesssession = null;
        if(devicemessage != null)
        {
            // Follows the same walk as contextFromRequest, from the listener's command result down
            // to the session.
            CommandResult commandresult = devicemessage.getCommandResult();
            if(commandresult != null)
            {
                Response response = commandresult.response;
                if(response != null)
                {
                    AccessContext accesscontext = response.accessContext;
                    if(accesscontext != null)
                    {
                        accesssession = accesscontext.getSession();
                    }
                }
            }
        }
        return accesssession;
    }

    public static AccessSession contextFromMessage(CommandResult commandresult)
    {
        AccessSession accesssession;
        accesssession = null;
        // Starts one step further down the chain, from the command result itself.
        if(commandresult != null)
        {
            Response response = commandresult.response;
            if(response != null)
            {
                AccessContext accesscontext = response.accessContext;
                if(accesscontext != null)
                {
                    accesssession = accesscontext.getSession();
                }
            }
        }
        return accesssession;
    }

    private AttributeTable getAttributes()
    {
        return attributes;
    }

    public final MethodTable getMethodTable()
    {
        return methods;
    }

    private void setMethodTable(MethodTable methodtable)
    {
        methods = methodtable;
    }

    public final AttributeTable getAttributeTable()
    {
        return attributes;
    }

    public final void setAttributeTable(AttributeTable attributetable)
    {
        attributes = attributetable;
    }

    public final ObjectSignature getSignature()
    {
        return signature;
    }

    private void setSignature(ObjectSignature objectsignature)
    {
        signature = objectsignature;
    }

    public ObjectSignature signature;
    public int state;
    /**
     * Codes 0 to 5 match the positions of their names in STATE_NAMES.
     */
    private static int STATE_UNKNOWN = 0;
    private static int STATE_NEW = 1;
    private static int STATE_SYNC = 2;
    private static int STATE_OK = 3;
    private static int STATE_ERROR = 4;
    private static int STATE_DELETED = 5;
    /**
     * These bounds are what setState checks against.
     */
    private static int MIN_STATE = 0;
    private static int MAX_STATE = 5;
    public static String STATE_NAMES[] = {
        "unknown", "new", "sync", "ok", "error", "deleted"
    };
    /**
     * Guards state changes in setState, which creates it when it is still null.
     */
    public Object lock;
    public AttributeTable attributes;
    IntegerSetting eventLevelAttribute;
    ConfigProperty stateAttribute;
    public MethodTable methods;

}
