package unnamed;

/**
 * A block of properties of one DALI object that can be cleared to "not set" and tells when all of
 * it is set.
 */
public interface PropertyBlock
{
    /**
     * True only when every property of the block is set. reset clears them all to "not set".
     */
    boolean isComplete();

    void reset();
}
