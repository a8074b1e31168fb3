package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Moves a project file; an existing destination is refused.
 */
public final class FileMover
{
    public static void move(File source, File destination) throws IOException
    {
        // Without options, Files.move throws FileAlreadyExistsException when the destination
        // exists.
        Files.move(source.toPath(), destination.toPath());
    }
}
