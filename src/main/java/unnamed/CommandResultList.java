package unnamed;

/**
 * Walks the command results that belong to one bus reply, one result for each command the reply
 * holds, in order. Past the end (or with no results) the current result is null.
 */
public final class CommandResultList
{

    public CommandResultList(CommandResult acommandresult[])
    {
        // The array is kept, not copied, so later changes to it show here.
        results = acommandresult;
        index = 0;
    }

    /**
     * The current result, before moving on to the next one.
     */
    public final CommandResult next()
    {
        CommandResult commandresult = getResults();
        // index still grows past the end, so every later call returns null.
        index++;
        return commandresult;
    }

    /**
     * The current result, without moving on.
     */
    public final CommandResult getResults()
    {
        if(results == null || index >= results.length)
            return null;
        else
            return results[index];
    }

    /**
     * The current result as log text; "" when there is none.
     */
    public final String describe()
    {
        CommandResult commandresult = getResults();
        if(commandresult == null)
            return "";
        else
            return commandresult.describe();
    }

    private CommandResult results[];
    /**
     * This is public, so callers may move it. Any value at or past the length reads as the end.
     */
    public int index;
}
