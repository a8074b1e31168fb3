/*
 * Reports the free bytes on the partition holding the project root directory, as decimal text.
 */
package unnamed;

import com.brinono.cgate.CGateManager;
import java.io.File;

public final class ProjectFreeSpaceGetter implements AttributeGetter
{

    public ProjectFreeSpaceGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        // A relative root resolves against the working directory, and getFreeSpace gives 0 when
        // the path names no partition.
        return String.valueOf(new File(ProjectPaths.getRootDirectory()).getAbsoluteFile().getFreeSpace());
    }

    private CGateManager manager;
}
