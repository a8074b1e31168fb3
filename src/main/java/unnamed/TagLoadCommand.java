/*
 * Implements dbload on top of TagProjectCommand, supplying only the action: the project is opened
 * again through the store's provider, which reads its tag database again.
 */
package unnamed;

import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;

/**
 * "dbload [<project>]": Reloads the tag database of a project from its store.
 */
public final class TagLoadCommand extends TagProjectCommand
{
    public TagLoadCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Reloads the tag database of a project from its store.");
        this.setHelpText(new String[] { "syntax: DBLOAD [<PROJECT>]", "Reloads the tag database of a project from its store." });
        CommandRegistry.register("dbload", this);
    }

    @Override
    void apply(Project project) throws ProjectException
    {
        // The provider is reached through the ProjectStore singleton, and a ProjectException from
        // opening passes to the caller.
        ProjectStore.getInstance().provider.openProject(project);
    }
}
