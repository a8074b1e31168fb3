package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * "dbcreate [<project>]": Creates a new tag database for a project from its live networks.
 */
public final class TagCreateCommand extends Command
{
    public TagCreateCommand()
    {
        this.accessControl = new AccessLevel(5);
        this.setDescription("Creates a new tag database for a project from its live networks.");
        this.setHelpText(new String[] { "syntax: DBCREATE [<PROJECT>]", "Creates a new tag database for a project from its live networks." });
        CommandRegistry.register("dbcreate", this);
    }

    @Override
    protected boolean runCommand(AccessContext ctx, StringTokenizer st, Response resp)
    {
        String name = nextArg(st);
        if (name == null)
        {
            name = ctx.getProjectName();
        }
        try
        {
            noMoreArgs(st, resp);
        }
        catch (ArgException e)
        {
            return false;
        }
        try
        {
            Project project = ProjectManager.getProject(name);
            project.createTagDatabase();
        }
        catch (ProjectException e)
        {
            resp.setResponse(408, name + " (" + e.getMessage() + ")");
            return false;
        }
        ok(resp);
        return false;
    }
}
