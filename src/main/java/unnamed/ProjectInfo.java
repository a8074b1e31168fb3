package unnamed;

/**
 * Name and state of a loaded project.
 */
public final class ProjectInfo
{
    public String name;
    public String state;

    /**
     * Both fields are stored as given.
     */
    public ProjectInfo(String name, String state)
    {
        this.name = name;
        this.state = state;
    }
}
