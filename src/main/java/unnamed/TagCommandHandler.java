package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.model.OIDType;
import com.brinono.cgate.tag.model.TaggedCBusEntityType;

import java.util.StringTokenizer;

/**
 * "tag" command: "tag unit <address> [unitdelete]" writes the networks and units at the address
 * into the tag database. Also holds the replies the tag commands share.
 */
public final class TagCommandHandler extends Command
{
    private UnitTagCommand unitCommand;

    public TagCommandHandler()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Update the tag database from the networks");
        this.setHelpText(new String[] { "syntax: TAG UNIT <address> [unitdelete]", "Writes the networks and units at <address> into the tag database.", " unitdelete removes units that are no longer on a network." });
        unitCommand = new UnitTagCommand(this);
        CommandRegistry.register("tag", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String sub = nextArg(st);
        if (sub == null || !sub.equalsIgnoreCase("unit"))
        {
            syntaxError(resp);
            return false;
        }
        return unitCommand.execute(ctx, st, resp);
    }

    static void noDatabaseError(Response response)
    {
        response.setResponse(401, "No tag database for project");
    }

    /**
     * The tag database named by a "//PROJECT/..." path, else that of the session's project.
     */
    static TagDatabase database(AccessContext ctx, String path)
    {
        return TagDatabaseService.resolveDatabase(ctx.getProjectName(), path);
    }

    /**
     * "TagName=... Address=... OID=..." for a tag database object.
     */
    static String describe(Object object)
    {
        String text = object.getClass().getSimpleName();
        if (object instanceof TaggedCBusEntityType)
        {
            TaggedCBusEntityType t = (TaggedCBusEntityType)object;
            text = text + " TagName=" + t.getTagName() + " Address=" + t.getAddress();
        }
        if (object instanceof OIDType)
        {
            text = text + " OID=" + ((OIDType)object).getOID();
        }
        return text;
    }
}
