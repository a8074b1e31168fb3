package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.model.OIDType;
import com.brinono.cgate.tag.model.TaggedCBusEntityType;

import java.util.StringTokenizer;
import java.util.Vector;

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
        // Only the "unit" subcommand exists, matched regardless of case. A missing or different
        // word is a syntax error.
        String sub = nextArg(st);
        if (sub == null || !sub.equalsIgnoreCase("unit"))
        {
            syntaxError(resp);
            return false;
        }
        // The rest of the tokenizer is passed on as the unit command's own arguments.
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
     * The arguments of a command that takes just these; null (the error replied) when one is
     * missing or more follow.
     */
    static String[] onlyArgs(Command command, StringTokenizer st, Response response, String... names)
    {
        String[] args = new String[names.length];
        try
        {
            for (int i = 0; i < names.length; i++)
            {
                // argAsString or noMoreArgs throws ArgException after replying. So null from here
                // means the client already has its error.
                args[i] = command.argAsString(nextArg(st), response, names[i]);
            }
            // Tokens after the last named argument are an error, not ignored.
            command.noMoreArgs(st, response);
            return args;
        }
        catch (ArgException e)
        {
            return null;
        }
    }

    /**
     * As onlyArgs, for a command of one argument.
     */
    static String onlyArg(Command command, StringTokenizer st, Response response, String name)
    {
        String[] args = onlyArgs(command, st, response, name);
        return args == null ? null : args[0];
    }

    /**
     * The objects at an address of a tag database; null (the error replied) when there is no
     * database or nothing at the address.
     */
    static Vector<Object> findObjects(TagDatabase db, String address, Response response)
    {
        if (db == null)
        {
            noDatabaseError(response);
            return null;
        }
        try
        {
            return db.findObjects(address);
        }
        catch (TagAddressException e)
        {
            response.setResponse(401, address + " (" + e.getMessage() + ")");
            return null;
        }
    }

    /**
     * Whether an object stands at the new address beside the one at the address (replied).
     */
    static boolean addressInUse(TagDatabase db, String address, String newAddress, Response response)
    {
        // The new address replaces the last segment of the old one. For example, 254/56/12 with 13
        // looks up 254/56/13. An address with no slash looks up the new address alone. With no
        // database, nothing is ever in use.
        Vector<Object> existing = db == null ? null : db.tryFindObjects(address.substring(0, address.lastIndexOf('/') + 1) + newAddress);
        if (existing != null && existing.size() > 0)
        {
            response.setResponse(401, newAddress + " (address in use)");
            return true;
        }
        return false;
    }

    /**
     * "TagName=... Address=... OID=..." for a tag database object.
     */
    static String describe(Object object)
    {
        // Starts with the class's simple name. For example, "Group TagName=Lounge Address=12
        // OID=5", with each part added only if the type has it.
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
