package unnamed;

import java.util.LinkedList;

/**
 * A list of byte values (0-255), appended one at a time.
 */
public final class ByteList {

    public final LinkedList<Integer> bytes = new LinkedList<Integer>();

    public final void append(int b) {
        // Masks to the low eight bits, so -1 is stored as 255 and 256 as 0.
        bytes.add(b & 0xFF);
    }

    public final int size() {
        return bytes.size();
    }
}
