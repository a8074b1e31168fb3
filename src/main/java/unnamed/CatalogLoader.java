package unnamed;

import com.brinono.cgate.cbus.core.CBusApplicationsException;

import java.util.Vector;

/**
 * Loads the applications catalog. No catalog ships with the program, so the load gives null and
 * the application specification files are read instead.
 */
public class CatalogLoader {

    public CatalogLoader() {
    }

    /**
     * Always null, so callers must fall back to the specification files.
     */
    public final Vector load() throws CBusApplicationsException {
        return null;
    }
}
