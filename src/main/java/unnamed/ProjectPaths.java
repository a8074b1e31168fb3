package unnamed;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Where projects live. The root directory (setting "project.dir") holds each project as
 * NAME.xml, or in a dedicated directory NAME/ as NAME.xml or NAME.db. The search list (setting
 * "project.path", ';'-separated, "%PROJECT%" standing for the project name) says where dedicated
 * directories are looked for.
 */
public final class ProjectPaths
{
    public String root;
    public String path;
    public List<File> dirs = new ArrayList<File>();

    public ProjectPaths(String root)
    {
        this.root = root;
        // The default search list is a single entry: root/%PROJECT%.
        this.path = GlobalConfig.get("project.path", root + File.separator + "%PROJECT%");
        for (String entry : path.split(";"))
        {
            String dir = expand(entry);
            // Cutting at %PROJECT% leaves the parent of the dedicated directories. For example
            // "D:\p\%PROJECT%" gives "D:\p\".
            int p = dir.indexOf("%PROJECT%");
            if (p >= 0)
            {
                dir = dir.substring(0, p);
            }
            // Entries that are blank after expansion and cutting are skipped.
            if (dir.trim().length() > 0)
            {
                dirs.add(new File(dir));
            }
        }
    }

    public static String getRootDirectory()
    {
        // The default "projects" is relative to the working directory.
        return GlobalConfig.get("project.dir", "projects");
    }

    /** The XML file name of a project. */
    public static String baseName(String name)
    {
        return name + ".xml";
    }

    /** The database file name of a project. */
    public static String fileNameOf(String name)
    {
        return name + ".db";
    }

    /** The project name of a project file name: the name without extension, upper-cased. */
    public static String keyFor(String fileName)
    {
        // This cuts at the first dot, so "home.bak.xml" gives "HOME".
        int dot = fileName.indexOf('.');
        if (dot >= 0)
        {
            fileName = fileName.substring(0, dot);
        }
        return fileName.toUpperCase(Locale.ENGLISH);
    }

    /** Removes quotes and replaces environment references written as %NAME% (but not %PROJECT%). */
    public String expand(String entry)
    {
        String s = entry.trim();
        // Quotes are stripped only when both ends carry one. A lone '"' stays.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\""))
        {
            s = s.substring(1, s.length() - 1);
        }
        int start = s.indexOf('%');
        while (start >= 0)
        {
            int end = s.indexOf('%', start + 1);
            // An unmatched '%' is left as it is.
            if (end < 0)
            {
                break;
            }
            String var = s.substring(start + 1, end);
            // %PROJECT% and unset variables keep their text, which leaves %PROJECT% for find to
            // replace.
            String value = var.equals("PROJECT") ? null : System.getenv(var);
            if (value != null)
            {
                s = s.substring(0, start) + value + s.substring(end + 1);
                // The search resumes after the inserted value, so a '%' inside a value is never
                // expanded. For example, with HOME=/h, "%HOME%/%PROJECT%" gives "/h/%PROJECT%".
                start = s.indexOf('%', start + value.length());
            }
            else
            {
                start = s.indexOf('%', end + 1);
            }
        }
        return s;
    }

    /**
     * The dedicated directory of a project from the search list: the first entry naming an
     * existing one, or with mustExist false the first entry that names one at all.
     */
    public File find(String searchPath, String name, boolean mustExist, boolean dedicated)
    {
        for (String entry : searchPath.split(";"))
        {
            String dir = expand(entry);
            // A dedicated search skips entries without %PROJECT%, since they cannot name a
            // per-project directory.
            if (dedicated && !dir.contains("%PROJECT%"))
            {
                continue;
            }
            File f = new File(dir.replace("%PROJECT%", name));
            // With mustExist false, the first candidate is returned without touching the disk.
            if (!mustExist || f.isDirectory())
            {
                return f;
            }
        }
        // Null when no entry qualifies.
        return null;
    }

    /** The directory that holds the project's database now, else the one it would go to. */
    public File dirFor(String name)
    {
        File f = find(path, name, true, true);
        // An existing directory counts only when it already holds NAME.db.
        if (f != null && new File(f, fileNameOf(name)).exists())
        {
            return f;
        }
        return idealDirFor(name);
    }

    public File idealDirFor(String name)
    {
        File f = find(path, name, false, true);
        if (f == null)
        {
            // With no usable search entry, the fallback is root/NAME.
            f = new File(root, name);
        }
        return f;
    }

    public boolean isDedicated(String name)
    {
        // True only when root/NAME/NAME.xml exists. The search list is not consulted.
        return new File(new File(root, name), baseName(name)).exists();
    }

    /** The directory that holds the project's XML file. */
    public File projectDirectory(String name)
    {
        return isDedicated(name) ? new File(root, name) : new File(root);
    }

    public File directoryFor(String name, boolean dedicated)
    {
        // With dedicated true this is root/NAME, whether or not it exists.
        return dedicated ? new File(root, name) : projectDirectory(name);
    }

    /** The XML project files in the root directory. */
    public ArrayList<File> listEntries()
    {
        ArrayList<File> result = new ArrayList<File>();
        // Only files directly in the root are listed, with the extension matched in any case.
        File[] files = new File(root).listFiles(new FileFilter()
        {
            public boolean accept(File f)
            {
                return f.isFile() && f.getName().toLowerCase(Locale.ENGLISH).endsWith(".xml");
            }
        });
        // listFiles gives null when the root is not a readable directory, so the result is then
        // empty.
        if (files != null)
        {
            for (File f : files)
            {
                result.add(f);
            }
        }
        return result;
    }

    /**
     * The file a project is read from: its XML file, or its database when the XML file is gone
     * (the XML-to-SQL job removes it after a conversion).
     */
    public static File getProjectFile(String name)
    {
        ProjectPaths paths = new ProjectPaths(getRootDirectory());
        File xml = new File(paths.projectDirectory(name), baseName(name));
        File db = new File(paths.dirFor(name), fileNameOf(name));
        // The XML file wins whenever it exists. With neither present, the XML path is returned
        // even though it does not exist.
        if (!xml.exists() && db.exists())
        {
            return db;
        }
        return xml;
    }

    /** The XML file of a project, its name matched without regard to case. */
    public static File findProjectFile(String name) throws FileNotFoundException
    {
        // Names match without regard to case. With several matches, the first in listFiles order
        // wins, and that order is unspecified.
        for (File f : new ProjectPaths(getRootDirectory()).listEntries())
        {
            if (keyFor(f.getName()).equalsIgnoreCase(name) && f.getName().toLowerCase(Locale.ENGLISH).endsWith(".xml"))
            {
                return f;
            }
        }
        throw new FileNotFoundException("No XML file for project " + name);
    }
}
