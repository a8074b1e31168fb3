package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * A tag command "<command> <address>" that lists tags below the objects found at the address.
 */
abstract class TagListingCommand extends Command
{
    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        // A null address means onlyArg has already written the error reply.
        String address = TagCommandHandler.onlyArg(this, st, resp, "address");
        if (address == null)
        {
            return false;
        }
        // The project is taken from the address, and a null result means findObjects has already
        // replied.
        Vector<Object> found = TagCommandHandler.findObjects(TagCommandHandler.database(ctx, address), address, resp);
        if (found == null)
        {
            return false;
        }
        int count = 0;
        for (Object o : found)
        {
            count += list(o, address, resp);
        }
        // 401 only when none of the found objects listed anything.
        if (count == 0)
        {
            resp.setResponse(401, "Nothing found at " + address);
        }
        return false;
    }

    /**
     * Replies the tags below one object found at the address and gives how many.
     */
    abstract int list(Object o, String address, Response resp);
}
