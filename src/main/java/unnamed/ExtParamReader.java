package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.brinono.cgate.sys.expose.ParameterException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.tuple.ImmutablePair;

/**
 * Reads address ranges of a DALI gateway's extended parameters into a map, one block per step;
 * each pair is a start address and an exclusive end address.
 */
public final class ExtParamReader
{
    private static final int BLOCK_SIZE = 12;

    private final DaliGatewayExtParamMap paramMap;
    private final DaliSessionListener observer;
    private final CBusDaliGateway gateway;
    /**
     * Each entry is {start address, length}, with the length at most BLOCK_SIZE.
     */
    private final List<int[]> blocks = new ArrayList<>();
    private int nextBlock = 0;

    public ExtParamReader(DaliGatewayExtParamMap paramMap, DaliSessionListener observer, CBusDaliGateway gateway, List<ImmutablePair<Integer, Integer>> ranges)
    {
        this.paramMap = paramMap;
        this.observer = observer;
        this.gateway = gateway;
        for (ImmutablePair<Integer, Integer> range : ranges)
        {
            // A range from 0 to 30 gives blocks (0,12), (12,12) and (24,6). An empty or reversed
            // range gives none.
            for (int address = range.getLeft(); address < range.getRight(); address += BLOCK_SIZE)
            {
                blocks.add(new int[] { address, Math.min(BLOCK_SIZE, range.getRight() - address) });
            }
        }
    }

    public final boolean hasNextStep()
    {
        return nextBlock < blocks.size();
    }

    /**
     * Reads the next block and stores its bytes as the map's current values; a missing, refused
     * or short reply stops the read with a ParameterException.
     */
    public final void runNextStep() throws ParameterException
    {
        // Call only while hasNextStep is true. Past the end, get throws IndexOutOfBoundsException.
        int[] block = blocks.get(nextBlock);
        DaliReadCommand command = new DaliReadCommand();
        command.attach(ManagedObject.contextFromMessage(observer == null ? null : observer.getCommandResult()), gateway.getNetwork());
        command.lock = gateway.getLock();
        command.addRequest(gateway.getUnitAddress(), block[0], block[1]);
        try
        {
            command.send();
        }
        catch (CBusCommandException e)
        {
            throw new ParameterException("reading address " + block[0] + ": " + e.getMessage());
        }
        // The checks run in this order: no reply, then negative acknowledge, then a reply shorter
        // than the block.
        if (!command.isComplete())
        {
            throw new ParameterException("no response reading address " + block[0]);
        }
        if (command.isNegativeAck())
        {
            throw new ParameterException("negative acknowledge reading address " + block[0]);
        }
        int[] values = command.getResult(block[0], block[1]);
        if (values == null)
        {
            throw new ParameterException("short reply reading address " + block[0]);
        }
        // Values go in at consecutive addresses from the block's start.
        for (int i = 0; i < values.length; i++)
        {
            paramMap.setValue(block[0] + i, values[i]);
        }
        int before = 100 * nextBlock / blocks.size();
        // nextBlock advances only after the values are stored. A step that throws leaves it
        // unchanged, so the next call reads the same block again.
        nextBlock++;
        // Integer division: with 3 blocks the steps give 33, 66 and 100. With 300 blocks, three
        // steps share each percent.
        int progress = 100 * nextBlock / blocks.size();
        // One line per percent reached, not one per block.
        if (observer != null && progress != before)
        {
            observer.println("progress: " + progress + "%");
        }
    }
}
