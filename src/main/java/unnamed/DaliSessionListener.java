package unnamed;

/**
 * Receives the progress lines of a DALI gateway job and gives the request it runs for.
 */
public interface DaliSessionListener
{
    /**
     * The request that the job's progress belongs to.
     */
    CommandResult getCommandResult();

    /**
     * Takes each progress message of the job.
     */
    void println(String message);
}
