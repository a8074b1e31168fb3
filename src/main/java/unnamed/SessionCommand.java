package unnamed;

import com.brinono.cgate.cbus.dali.session.DaliSession;
import com.brinono.cgate.cmd.Response;

/**
 * Base of the DALI session commands: they work on an active session named by its id, and on the
 * gateway it was created on.
 */
public abstract class SessionCommand extends DaliGatewayCommand
{
    public DaliSession session;

    public final void resolveSession(String sessionName, Response response) throws ArgException
    {
        // A null name gets the same syntax error as an unknown one.
        session = (sessionName == null) ? null : DaliSessionManager.getInstance().getSession(sessionName);
        if (session == null)
        {
            syntaxError(response, "<session-name=(" + sessionName + ")> is not an active session");
            throw new ArgException();
        }
        // Replaces any gateway set before with the one the session was created on.
        gateway = session.getSourceGateway();
    }
}
