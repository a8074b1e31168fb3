package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.util.Locale;

/**
 * Accepts a project's eDLT asset files: files named after the project ending in ".edlt".
 */
public final class AssetFileFilter implements FileFilter
{
    private String project;

    public AssetFileFilter(ProjectXmlToSqlJob job, String project)
    {
        // Lower-cased once with the English locale, so matching ignores case and does not depend
        // on the default locale.
        this.project = project.toLowerCase(Locale.ENGLISH);
    }

    public boolean accept(File f)
    {
        String name = f.getName().toLowerCase(Locale.ENGLISH);
        // Directories are rejected even when their names match.
        return f.isFile() && name.startsWith(project) && name.endsWith(".edlt");
    }
}
