package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Locale;

/**
 * File helpers: sizes, comparing contents, and telling whether a path lies in a folder.
 */
public final class FileUtil
{

    /**
     * The size in bytes of the named file; 0 when there is no such file.
     */
    public static Long fileSize(String s)
    {
        if(s == null)
            return Long.valueOf(0L);
        // A null name gives 0, and File.length gives 0 for a missing file.
        return Long.valueOf((new File(s)).length());
    }

    public static boolean filesEqual(Path path, Path path1)
        throws IOException
    {
        // Files.mismatch returns -1 only when both contents are identical.
        return Files.mismatch(path, path1) == -1L;
    }

    /**
     * True when the path is the folder itself or lies below it. Both separators count, and case is
     * ignored, as on Windows.
     */
    public static boolean isPathPrefix(String s, String s1)
    {
        if(s == null || s1 == null)
            return false;
        // s1 is the path to test and s is the folder.
        String s2 = s1.replace('\\', '/');
        // A relative path is taken from the working folder; "." and ".." parts are resolved.
        if(!s2.startsWith("/") && !s2.matches("[A-Za-z]:/.*"))
            s2 = (new File(s1)).getAbsolutePath().replace('\\', '/');
        ArrayList<String> arraylist = new ArrayList<>();
        String as[] = s2.split("/");
        for(int i = 0; i < as.length; i++)
            if(as[i].equals(".."))
            {
                // A ".." never removes the first part, so a path cannot climb above its root.
                if(arraylist.size() > 1)
                    arraylist.remove(arraylist.size() - 1);
            } else
            if(!as[i].equals(".") && (as[i].length() > 0 || arraylist.isEmpty()))
                arraylist.add(as[i]);
        // Folder "C:\Data" and path "c:/data/x/../y" give "c:/data/y", which lies below "c:/data".
        s2 = String.join("/", arraylist).toLowerCase(Locale.ENGLISH);
        String s3 = s.replace('\\', '/').toLowerCase(Locale.ENGLISH);
        // Trailing slashes are trimmed from the folder, but a lone "/" is kept.
        while(s3.length() > 1 && s3.endsWith("/"))
            s3 = s3.substring(0, s3.length() - 1);
        // The added "/" stops "/data2" from matching the folder "/data".
        return s2.equals(s3) || s2.startsWith((new StringBuilder(s3)).append("/").toString());
    }
}
