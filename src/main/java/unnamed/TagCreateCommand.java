/*
 * Implements dbcreate on top of TagProjectCommand, supplying only the action taken on the chosen
 * project; it requires access level 5, above the level 4 of the editing commands.
 */
package unnamed;

import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;

/**
 * "dbcreate [<project>]": Creates a new tag database for a project from its live networks.
 */
public final class TagCreateCommand extends TagProjectCommand
{
    public TagCreateCommand()
    {
        this.accessControl = new AccessLevel(5);
        this.setDescription("Creates a new tag database for a project from its live networks.");
        this.setHelpText(new String[] { "syntax: DBCREATE [<PROJECT>]", "Creates a new tag database for a project from its live networks." });
        CommandRegistry.register("dbcreate", this);
    }

    @Override
    void apply(Project project) throws ProjectException
    {
        // A ProjectException is not handled here; it passes to whatever called apply.
        project.createTagDatabase();
    }
}
