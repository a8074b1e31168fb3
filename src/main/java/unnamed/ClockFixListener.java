package unnamed;

import com.brinono.cgate.cmd.Response;

/**
 * The context a method or a device operation runs in: it carries the command result that started
 * it, passes progress messages back to the client of that command, and tells whether the client
 * asked the command to stop. Without a response (a call made by the program itself) messages go
 * nowhere and the operation is never stopped.
 */
public final class ClockFixListener
    implements DaliSessionListener
{

    public ClockFixListener(Response response)
    {
        this.response = response;
        // createInfo is called once, so every message of this operation goes through the same
        // result.
        commandResult = response != null ? response.createInfo() : null;
    }

    public ClockFixListener(CommandResult commandresult)
    {
        commandResult = commandresult;
        // The result's response is used as is and may be null, in which case messages go nowhere.
        response = commandresult != null ? commandresult.response : null;
    }

    @Override
    public final CommandResult getCommandResult()
    {
        return commandResult;
    }

    /**
     * Writes the message to the client at once, as a 347 continuation line.
     */
    @Override
    public final void println(String s)
    {
        if(response != null)
        {
            // Flushed for each message, so progress shows while the operation runs.
            response.setResponse(347, s);
            response.flushResponse();
        }
    }

    /**
     * Writes out a response line still held back, so that the client sees everything so far.
     */
    public final void flush()
    {
        if(response != null)
            response.flushResponse();
    }

    public final boolean isKilled()
    {
        // This only reports the request; the operation must check it and stop itself.
        return response != null && response.isStopRequested();
    }

    private Response response;
    private CommandResult commandResult;
}
