package unnamed;

import java.util.StringTokenizer;

/**
 * The "gc" method of every managed object: runs the garbage collector.
 */
final class CommandHandler extends ExposedCommandHandler
{

    @Override
    public final MethodResult invoke(StringTokenizer stringtokenizer, ClockFixListener clockfixlistener)
    {
        // System.gc() only asks for a collection; true is returned either way.
        System.gc();
        return new MethodResult(true);
    }

    /**
     * The managed object is not kept, since the collection covers the whole VM.
     */
    CommandHandler(ManagedObject managedobject)
    {
        super();
    }
}
