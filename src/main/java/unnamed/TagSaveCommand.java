/*
 * Handles dbsave on top of TagProjectCommand, which parses the arguments, looks up the project and
 * writes the responses; apply hands the project to the project store's provider to save.
 */
package unnamed;

import com.brinono.cgate.project.Project;
import com.brinono.cgate.project.ProjectException;

/**
 * "dbsave [<project>]": Saves the tag database of a project to its store.
 */
public final class TagSaveCommand extends TagProjectCommand
{
    public TagSaveCommand()
    {
        this.accessControl = new AccessLevel(4);
        this.setDescription("Saves the tag database of a project to its store.");
        this.setHelpText(new String[] { "syntax: DBSAVE [<PROJECT>]", "Saves the tag database of a project to its store." });
        CommandRegistry.register("dbsave", this);
    }

    @Override
    void apply(Project project) throws ProjectException
    {
        ProjectStore.getInstance().provider.saveProject(project);
    }
}
