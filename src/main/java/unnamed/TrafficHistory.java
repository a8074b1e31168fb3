package unnamed;

/**
 * The per-second message counts of the last minute, newest first.
 */
public final class TrafficHistory {

    /**
     * A ring of 60 one-second slots. next is the slot the next second goes into, and filled counts
     * the slots holding data (0 to 60).
     */
    private final int[] counts = new int[60];
    private int next;
    private int filled;

    final synchronized void add(int n) {
        counts[next] = n;
        next = (next + 1) % counts.length;
        if (filled < counts.length) {
            filled++;
        }
    }

    /**
     * The average of the last n seconds (fewer when less history is kept).
     */
    public final synchronized int average(int n) {
        int k = Math.min(n, filled);
        if (k == 0) {
            return 0;
        }
        int sum = 0;
        for (int i = 1; i <= k; i++) {
            // This reads newest first. With next = 2, it reads slots 1, 0, 59, and so on.
            sum += counts[(next - i + counts.length) % counts.length];
        }
        // Integer division truncates: 7 messages over 2 seconds gives 3.
        return sum / k;
    }
}
