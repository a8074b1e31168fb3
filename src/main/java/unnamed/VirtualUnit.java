package unnamed;

/**
 * Marks a unit whose memory is not read from the bus but kept by the program.
 */
public interface VirtualUnit {
}
