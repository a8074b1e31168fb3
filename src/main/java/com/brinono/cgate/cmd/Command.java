package com.brinono.cgate.cmd;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import unnamed.AccessLevel;
import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.CBusApplication;
import unnamed.ManagedObject;

/**
 * The base of every command of the command interface. A command is registered under its name in
 * the CommandRegistry, which runs it through execute for each command line that starts with that
 * name.
 *
 * The arg helpers report a bad argument on the response before they throw ArgException, so a
 * command only has to stop when it catches one.
 */
public abstract class Command {

    /**
     * Thrown by the arg helpers once the error has been written to the response.
     */
    public class ArgException extends Exception {

        public ArgException() {
            super();
        }
    }

    /**
     * Null means no access check. execute then always runs the command.
     */
    public AccessLevel accessControl = null;
    private String[] helpText = null;
    private String description = null;

    /**
     * Returns true when the session is to be closed, as execute passes the value straight back.
     */
    protected abstract boolean runCommand(AccessContext ctx, StringTokenizer st, Response r);

    /**
     * Runs the command when the context has the level it needs; otherwise answers 420. Returns true
     * when the session is to be closed.
     */
    public final boolean execute(AccessContext ctx, StringTokenizer st, Response r) {
        // The access check comes first, so a denied command never reads its arguments. The 420
        // answer keeps the session open.
        if (accessControl != null && !accessControl.permits(ctx)) {
            r.setResponse(420, null);
            return false;
        }
        return runCommand(ctx, st, r);
    }

    public final void setHelpText(String[] text) {
        this.helpText = text;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

    /**
     * The next argument, or null when there is none.
     */
    public static String nextArg(StringTokenizer st) {
        if (st.hasMoreTokens()) {
            return st.nextToken();
        }
        return null;
    }

    public static void ok(Response r) {
        r.setResponse(200, null);
    }

    public static void syntaxError(Response r) {
        r.setResponse(400, null);
    }

    public static void syntaxError(Response r, String message) {
        r.setResponse(400, message);
    }

    public static void syntaxErrorMissingParam(Response r, String argName) {
        r.setResponse(400, "Missing parameter " + argName);
    }

    public static void syntaxErrorInvalidParam(Response r, String argName, String value) {
        r.setResponse(400, "Invalid parameter " + argName + " (" + value + ")");
    }

    public static void syntaxErrorReservedIntegerParam(Response r, String argName, String value) {
        r.setResponse(400, "Reserved value for parameter " + argName + " (" + value + ")");
    }

    /**
     * countTokens does not consume anything, so the arguments can still be read afterwards. The
     * count is of the tokens left, not of the whole line.
     */
    public final void assertMinArgumentCount(StringTokenizer st, Response r, int count) throws ArgException {
        if (st.countTokens() < count) {
            syntaxError(r, "Missing parameters (" + count + " needed)");
            throw new ArgException();
        }
    }

    /**
     * Only the first extra argument is named in the error.
     */
    public final void noMoreArgs(StringTokenizer st, Response r) throws ArgException {
        if (st.hasMoreTokens()) {
            syntaxError(r, "Unexpected parameter " + st.nextToken());
            throw new ArgException();
        }
    }

    public final String argAsString(String arg, Response r, String argName) throws ArgException {
        if (arg == null) {
            syntaxErrorMissingParam(r, argName);
            throw new ArgException();
        }
        return arg;
    }

    /**
     * Reads one argument that may be given in double quotes, so that it can hold spaces, and
     * returns it without the quotes.
     */
    public final String argsAsDequotedString(StringTokenizer st, Response r, String argName) throws ArgException {
        String arg = nextArg(st);
        if (arg == null) {
            syntaxErrorMissingParam(r, argName);
            throw new ArgException();
        }
        if (!arg.startsWith("\"")) {
            return arg;
        }
        StringBuilder text = new StringBuilder(arg);
        // The length test keeps a lone " from counting as both the opening and the closing quote.
        while ((text.length() < 2 || text.charAt(text.length() - 1) != '"') && st.hasMoreTokens()) {
            text.append(" ").append(st.nextToken());
        }
        // An unclosed quote has consumed every remaining token by now. It is then reported as
        // invalid, with all that text.
        if (text.length() < 2 || text.charAt(text.length() - 1) != '"') {
            syntaxErrorInvalidParam(r, argName, text.toString());
            throw new ArgException();
        }
        return text.substring(1, text.length() - 1);
    }

    /**
     * The rest of the line as one text, with surrounding double quotes taken off; "" when nothing
     * is left.
     */
    public static String remainingArgsAsDequotedString(StringTokenizer st) {
        // Joins the tokens with single spaces, so the original spacing is not kept.
        StringBuilder text = new StringBuilder();
        while (st.hasMoreTokens()) {
            if (text.length() > 0) {
                text.append(" ");
            }
            text.append(st.nextToken());
        }
        if (text.length() >= 2 && text.charAt(0) == '"' && text.charAt(text.length() - 1) == '"') {
            return text.substring(1, text.length() - 1);
        }
        return text.toString();
    }

    /**
     * As remainingArgsAsDequotedString(StringTokenizer), but nothing left is an error unless the
     * argument is optional, when it gives null.
     */
    public final String remainingArgsAsDequotedString(StringTokenizer st, Response r, String argName, boolean optional) throws ArgException {
        // Checks before joining, because the no-response overload returns "" for nothing left and
        // cannot tell that from an empty value.
        if (!st.hasMoreTokens()) {
            if (optional) {
                return null;
            }
            syntaxErrorMissingParam(r, argName);
            throw new ArgException();
        }
        return remainingArgsAsDequotedString(st);
    }

    public final int argAsInteger(String arg, Response r, String argName) throws ArgException {
        if (arg == null) {
            syntaxErrorMissingParam(r, argName);
            throw new ArgException();
        }
        try {
            return AddressResolver.parseNumber(arg);
        } catch (NumberFormatException e) {
            syntaxErrorInvalidParam(r, argName, arg);
            throw new ArgException();
        }
    }

    /**
     * A missing optional argument gives -1.
     */
    public final int argAsInteger(String arg, Response r, String argName, boolean optional) throws ArgException {
        if (arg == null && optional) {
            return -1;
        }
        return argAsInteger(arg, r, argName);
    }

    /**
     * A number outside min..max is answered with 405.
     */
    public final int argAsInteger(String arg, Response r, String argName, int min, int max) throws ArgException {
        int value = argAsInteger(arg, r, argName);
        if (value < min || value > max) {
            r.setResponse(405, argName + " (" + arg + ")");
            throw new ArgException();
        }
        return value;
    }

    public final float argAsFloat(String arg, Response r, String argName, float min, float max) throws ArgException {
        if (arg == null) {
            syntaxErrorMissingParam(r, argName);
            throw new ArgException();
        }
        float value;
        try {
            value = Float.parseFloat(arg);
        } catch (NumberFormatException e) {
            syntaxErrorInvalidParam(r, argName, arg);
            throw new ArgException();
        }
        // NaN fails every comparison, so without the isNaN test the text NaN would pass any range.
        // Infinity is caught by the range, unless max is itself infinite.
        if (Float.isNaN(value) || value < min || value > max) {
            r.setResponse(405, argName + " (" + arg + ")");
            throw new ArgException();
        }
        return value;
    }

    /**
     * True when the argument is the given constant (any case). Any other argument gives false, so
     * the caller can read it as something else; a missing argument gives false when optional and
     * is an error otherwise.
     */
    public final boolean argEqualsConstant(String arg, Response r, String argName, String constant, boolean optional) throws ArgException {
        if (arg == null) {
            if (optional) {
                return false;
            }
            syntaxErrorMissingParam(r, argName);
            throw new ArgException();
        }
        return arg.equalsIgnoreCase(constant);
    }

    /**
     * Resolves an object address against the context's address base. A bad address is answered
     * with 400, an unknown one or one that matches nothing with 401.
     */
    public final AddressMatchSet argAsObjects(String arg, Response r, String argName, AccessContext ctx, boolean create, String option) throws ArgException {
        AddressMatchSet set = resolveArg(arg, r, argName, ctx, create, option);
        if (set.matches.size() <= 0) {
            r.setResponse(401, arg);
            throw new ArgException();
        }
        return set;
    }

    /**
     * As argAsObjects, keeping only the applications among the matches.
     */
    public final AddressMatchSet argAsApplicationObjects(String arg, Response r, String argName, AccessContext ctx) throws ArgException {
        // Resolves without creating anything. The 401 below covers addresses that match objects
        // but no applications.
        AddressMatchSet found = argAsObjects(arg, r, argName, ctx, false, null);
        AddressMatchSet set = new AddressMatchSet();
        for (Enumeration<ManagedObject> e = found.matches.elements(); e.hasMoreElements();) {
            ManagedObject mo = e.nextElement();
            if (mo instanceof CBusApplication) {
                set.add(mo);
            }
        }
        if (set.matches.size() <= 0) {
            r.setResponse(401, arg);
            throw new ArgException();
        }
        return set;
    }

    /**
     * The networks among the objects the address matches; the list may be empty.
     */
    public final List<CBusBaseNetwork> argAsNetworkList(String arg, Response r, String argName, AccessContext ctx) throws ArgException {
        AddressMatchSet set = resolveArg(arg, r, argName, ctx, false, null);
        List<CBusBaseNetwork> networks = new ArrayList<>();
        for (Enumeration<ManagedObject> e = set.matches.elements(); e.hasMoreElements();) {
            ManagedObject mo = e.nextElement();
            if (mo instanceof CBusBaseNetwork) {
                networks.add((CBusBaseNetwork) mo);
            }
        }
        return networks;
    }

    /**
     * Resolves an address argument; a missing one is a syntax error, a bad one 400, an unknown one 401.
     */
    private AddressMatchSet resolveArg(String arg, Response r, String argName, AccessContext ctx, boolean create, String option) throws ArgException {
        if (arg == null) {
            syntaxErrorMissingParam(r, argName);
            throw new ArgException();
        }
        AddressMatchSet set;
        try {
            set = AddressResolver.resolve(ctx.getAddressBase(), arg, create, option);
        } catch (AddressSyntaxException e) {
            r.setResponse(400, e.getMessage());
            throw new ArgException();
        } catch (AddressParseException e) {
            r.setResponse(401, arg + " (" + e.getMessage() + ")");
            throw new ArgException();
        }
        return set;
    }
}
