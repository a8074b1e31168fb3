/*
 * Supplies the default behaviour for a C-Bus application bound to one address on a network, and
 * subclasses replace the hooks they need. Command and request entry points throw
 * MethodNotFoundException, and the address validators throw AddressParseException, so an
 * application that overrides nothing rejects both. Responses pass through handleResponse, which
 * hands them to processResponse and logs any it reports as unhandled. Address parsing enters at
 * visitAddress, which picks one of the three validators by how many tokens remain.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodNotFoundException;
import com.brinono.cgate.sys.expose.MethodParameterException;

import java.util.StringTokenizer;

/**
 * Base class for all C-Bus applications
 */
public class CBusApplication extends NetworkUnit {

    private String name;

    /**
     * label is an inherited field and is what getLabel returns, while newName is what getName2
     * returns. name is first set to "" and then replaced, so a null newName leaves it null.
     */
    public CBusApplication(CBusBaseNetwork newNetwork, int newAddress, String newLabel, String newName) {
        super(newAddress, newNetwork);
        name = "";
        label = newLabel;
        name = newName;
        signature.setName(newAddress, newNetwork, false);
    }

    /**
     * The base class always reports started and ready; a subclass must override these to report
     * anything else.
     */
    public boolean isStarted() {
        return true;
    }

    public boolean isReady() {
        return true;
    }

    public void refresh() {
    }

    public void getTypeName() {
    }

    public void stop() {
    }

    /**
     * Group and area lookups answer null here for every index unless a subclass overrides them.
     */
    public CBusNetVar findGroup(int i) {
        return null;
    }

    public CBusGroup getGroup(int i) {
        return null;
    }

    public CBusGroup getArea(int i, int j){
        return null;
    }

    private static int getDefaultId() {
        return 0;
    }

    private AccessSession log;

    /**
     * Built on the first call and reused afterwards. The session name joins the network's name and
     * this address, e.g. "Network <name> Application 56" for address 56.
     */
    public final AccessSession getLog() {
        if(log == null)
            log = new AccessSession((new StringBuilder()).append("Network ").append(network.name).append(" Application ").append(unitAddress).toString());
        return log;
    }

    public final String getName2() {
        return name;
    }

    public String getStatusText() {
        return "";
    }

    public int getLevel() {
        return 0;
    }

    /**
     * Throwing instead of ignoring tells the caller that this application has no request or
     * command support.
     */
    public void handleRequest(boolean flag, ClockFixListener clockfixlistener) throws MethodNotFoundException {
        throw new MethodNotFoundException("Not supported for this application");
    }

    public void handleCommand(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener) throws MethodNotFoundException, MethodParameterException {
        throw new MethodNotFoundException("Not supported for this application");
    }

    /**
     * Returns true for every response, handled or not. When processResponse returns false the text
     * is only logged as an unknown response, so the caller never sees the miss.
     */
    public final boolean handleResponse(String s, int i, CommandResult acommandresult[]) {
        if(!processResponse(s, i, acommandresult))
            SysEvent.log(4, 824, signature, (new StringBuilder()).append("unknown cbus response: ").append(s).toString());
        return true;
    }

    /**
     * Hook for subclasses: return true once the response is handled. The default claims none, so
     * each response gets logged.
     */
    protected boolean processResponse(String s, int i, CommandResult acommandresult[]) {
        return false;
    }

    /**
     * Each validator rejects its address form. visitAddress chooses among them by token count, so
     * an application accepts only the forms it overrides.
     */
    public void validateAddress(String s, AddressMatchSet addressmatchset, boolean flag, String s1) throws AddressParseException {
        throw new AddressParseException("Address not supported by application");
    }

    public void validateAddressPair(String s, String s1, AddressMatchSet addressmatchset, boolean flag) throws AddressParseException {
        throw new AddressParseException("Address not supported by application");
    }

    public void validateAddressTokens(String s, String s1, StringTokenizer stringtokenizer, AddressMatchSet addressmatchset, boolean flag) throws AddressParseException {
        throw new AddressParseException("Address not supported by application");
    }

    /**
     * True only while the network's lookup for this address (called with false) returns this exact
     * object. An application with no network, or whose address now maps to another instance, is
     * inactive.
     */
    public final boolean isActive() {
        if(network != null) {
            if(network.getApplication(unitAddress, false) == this)
                return true;
            else
                return false;
        } else {
            return false;
        }
    }

    @Override
    public final String getLabel() {
        return label;
    }

    public int getChannelCount() {
        return 0;
    }

    private static boolean isDefaultEnabled() {
        return false;
    }

    /**
     * Event and lifecycle hooks do nothing by default.
     */
    public void handleEvent(String s, CommandResult commandresult) {
    }

    /**
     * Asked when the network starts the application; true when it is ready to work.
     */
    public boolean isEnabled() {
        return true;
    }

    public void onStart() {
    }

    public void onStop() {
    }

    /**
     * Reports a command that failed; the default ignores it.
     */
    public void onCommandFailed(String s, CommandResult commandresult) {
    }

    public int getMinGroups() {
        return 0;
    }

    /**
     * Walks the rest of an address below this application: no token names the application
     * itself, one token goes to validateAddress, two to validateAddressPair and more to
     * validateAddressTokens.
     */
    @Override
    public void visitAddress(StringTokenizer stringtokenizer, boolean flag, AddressMatchSet addressmatchset, boolean flag1, String s) throws AddressParseException {
        // No tokens are left, so the address ends at the application and the application itself is
        // the match.
        if(!stringtokenizer.hasMoreTokens()) {
            addressmatchset.add(this);
            return;
        }
        String s1 = stringtokenizer.nextToken();
        if(!stringtokenizer.hasMoreTokens()) {
            validateAddress(s1, addressmatchset, flag, s);
            return;
        }
        String s2 = stringtokenizer.nextToken();
        if(!stringtokenizer.hasMoreTokens()) {
            validateAddressPair(s1, s2, addressmatchset, flag);
            return;
        }
        // The first two tokens go as strings, and the remainder stays in the tokenizer for the
        // override to consume.
        validateAddressTokens(s1, s2, stringtokenizer, addressmatchset, flag);
    }
}
