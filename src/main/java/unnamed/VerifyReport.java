package unnamed;

/**
 * Receives the differences found when the tag database is compared with the live networks.
 */
public interface VerifyReport
{
    /**
     * Takes one difference at a time; its kind field tells which of the three it is.
     */
    void add(VerifyMismatch mismatch);
}
