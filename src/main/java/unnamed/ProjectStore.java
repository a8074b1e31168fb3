package unnamed;

import java.util.ArrayList;

/**
 * The project store in use, chosen by the setting "project.store" ("file" for XML files, the
 * default, or "sqlite-file" for databases), and the stores whose projects are moved into it.
 */
public final class ProjectStore
{
    public ProjectProvider provider;
    /** Stores whose projects the XML-to-SQL job converts into the store in use. */
    public ArrayList<ProjectProvider> providers = new ArrayList<ProjectProvider>();

    private ProjectStore()
    {
        String root = ProjectPaths.getRootDirectory();
        if (Config2.get("project.store", "file").equalsIgnoreCase("sqlite-file"))
        {
            provider = new SqliteFileProjectStore(root);
            providers.add(new FileProjectProvider(root));
        }
        else
        {
            provider = new FileProjectProvider(root);
        }
    }

    /**
     * The stores as the settings name them now.
     */
    public static ProjectStore getInstance()
    {
        return new ProjectStore();
    }
}
