package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * "dbload [<project>]": Reloads the tag database of a project from its store.
 */
public final class TagLoadCommand extends Command
{
    public TagLoadCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Reloads the tag database of a project from its store.");
        this.setHelpText(new String[] { "syntax: DBLOAD [<PROJECT>]", "Reloads the tag database of a project from its store." });
        CommandRegistry.register("dbload", this);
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
            ProjectStore.getInstance().provider.openProject(project);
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
