package unnamed;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts the dedicated project directories (those named as valid project names).
 */
public final class ProjectDirFilter implements FileFilter
{
    public ProjectDirFilter(ProjectPaths paths)
    {
    }

    /**
     * Any case is accepted, because validation trims and upper-cases before matching.
     */
    public boolean accept(File f)
    {
        return f.isDirectory() && ProjectNameValidator.isValid(f.getName());
    }
}
