/*
 * Base for commands that act on a whole project by name. runCommand takes one optional project
 * name, using the session's project when none is given, and refuses further arguments. It then
 * passes the project from ProjectManager to the subclass's apply. A ProjectException from the
 * lookup or from apply gives a 408 naming the project; success gives the standard ok response.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * A tag command on the tag database of a whole project: "<command> [<project>]", the session's
 * project without one.
 */
abstract class TagProjectCommand extends Command
{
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
            apply(ProjectManager.getProject(name));
        }
        catch (ProjectException e)
        {
            resp.setResponse(408, name + " (" + e.getMessage() + ")");
            return false;
        }
        ok(resp);
        return false;
    }

    abstract void apply(Project project) throws ProjectException;
}
