package unnamed;

/**
 * Counts the messages a network receives, per second, with a history of the last minute.
 */
public final class TrafficMeter {

    /** Per-second counts of the seconds already past. */
    public final TrafficHistory history = new TrafficHistory();
    /**
     * The second being counted now, in whole seconds since the epoch.
     */
    private long second = System.currentTimeMillis() / 1000L;
    private int count;

    public final synchronized void record() {
        roll();
        count++;
    }

    /**
     * Messages in the last whole second.
     */
    public final synchronized int currentRate() {
        // The running second is not included; the answer is the count of the last whole second.
        roll();
        return history.average(1);
    }

    private void roll() {
        long now = System.currentTimeMillis() / 1000L;
        // Each second that has passed pushes its count, so seconds with no messages push 0.
        while (second < now) {
            history.add(count);
            count = 0;
            second++;
            // After a gap of more than 60 seconds the loop ends after one push, so a long idle
            // spell costs one step rather than one per second.
            if (now - second > 60) {
                second = now;
            }
        }
    }
}
