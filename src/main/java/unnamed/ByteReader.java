package unnamed;

import java.util.LinkedList;

/**
 * Reads the bytes of a ByteList from the front; the list itself is not changed.
 */
public final class ByteReader {

    public final LinkedList<Integer> bytes;

    public ByteReader(ByteList list) {
        // Copies the list, so reading removes from this copy only and the ByteList is left as it
        // was.
        bytes = new LinkedList<Integer>(list.bytes);
    }

    public final boolean hasMore() {
        return !bytes.isEmpty();
    }

    public final int next() {
        // Throws NoSuchElementException when nothing is left, so call hasMore first.
        return bytes.removeFirst();
    }

    /**
     * The bytes not read yet.
     */
    public final ByteList remaining() {
        ByteList rest = new ByteList();
        for (Integer b : bytes) {
            rest.append(b);
        }
        return rest;
    }
}
