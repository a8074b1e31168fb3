package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * "dbsave [<project>]": Saves the tag database of a project to its store.
 */
public final class TagSaveCommand extends Command
{
    public TagSaveCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Saves the tag database of a project to its store.");
        this.setHelpText(new String[] { "syntax: DBSAVE [<PROJECT>]", "Saves the tag database of a project to its store." });
        CommandRegistry.register("dbsave", this);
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
            ProjectStore.getInstance().provider.saveProject(project);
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
