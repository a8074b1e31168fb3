package unnamed;

import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Collects runs of values to write into chunks keyed by the index of their first value; a chunk
 * ends on flush or when it reaches maxChunkLength values.
 */
public final class DirtyChunkBuilder
{
    public final DaliGatewayExtParamMap paramMap;
    public final int maxChunkLength;
    public final int maxGapLength;
    public List<Integer> chunkValues = new ArrayList<>();
    public final Map<Integer, List<Integer>> chunks = new LinkedHashMap<>();
    /**
     * -1 means no chunk is open.
     */
    private int chunkStart = -1;

    public DirtyChunkBuilder(DaliGatewayExtParamMap paramMap, int maxChunkLength, int maxGapLength)
    {
        this.paramMap = paramMap;
        this.maxChunkLength = maxChunkLength;
        this.maxGapLength = maxGapLength;
    }

    /**
     * Indexes must rise by exactly one to stay in the open chunk. A repeated or lower index also
     * flushes and starts a new chunk.
     */
    public final void add(int index, int value)
    {
        // A value that does not follow the open chunk starts a new one.
        if (!chunkValues.isEmpty() && index != chunkStart + chunkValues.size())
        {
            flush();
        }
        if (chunkValues.isEmpty())
        {
            chunkStart = index;
        }
        chunkValues.add(value);
        // With maxChunkLength 4, indexes 10 to 15 give a chunk at 10 holding four values and,
        // after flush, one at 14 holding two.
        if (chunkValues.size() >= maxChunkLength)
        {
            flush();
        }
    }

    public final void flush()
    {
        if (chunkValues.isEmpty())
        {
            return;
        }
        // A later chunk with the same start replaces the earlier one's values but keeps its first
        // place in the order.
        chunks.put(chunkStart, chunkValues);
        // A new list is made rather than cleared, because the map now holds the old one.
        chunkValues = new ArrayList<>();
        chunkStart = -1;
    }
}
