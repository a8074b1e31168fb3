package unnamed;

import com.brinono.cgate.sys.SysEvent;

import java.io.File;
import java.util.Vector;

/**
 * Called for first-time root initialization
 * of a scene module.
 */
public final class SceneLoader extends BaseObject
{

    // @todo Is this used?
    private Vector<SceneManager> sceneManagers;

    // Store background threads in a list for cleanup
    public Vector<Thread> threads = new Vector<Thread>();

    public SceneLoader()
    {
        this.signature.setName("scene", null, false);
        ComponentRegistry.register("scene", this);
    }

    /**
     * First call after construction, acts as
     * initializer for the scene subsystem.
     */
    public final void load()
    {
        // Construct a directory object for the scene base
        File methodBaseDir = new File(GlobalConfig.get("scene-base", "scene"));
        // Without a scene base directory the subsystem stays empty and no manager threads are
        // started.
        if (methodBaseDir.isDirectory() == false) {
            SysEvent.log(1, 967, this.signature, "Scene directory not found: " + methodBaseDir.toString());
            return;
        }

        String[] list = methodBaseDir.list();
        File candidate;

        // A null listing means the directory could not be read, so no scene managers are started.
        if ( list != null ) {

            // Scan through the scene directory
            for ( int i = 0; i < list.length; i++ ) {

                // Build a file item
                candidate = new File( methodBaseDir, list[ i ] );

                // Only subdirectories hold scenes
                if (candidate.isDirectory() == false)
                    continue;

                // Create and start a scene manager for the
                // scenes in this subdirectory.
                SceneManager newm = new SceneManager(candidate);

                // Run the scene manager in its own thread
                Thread newt = new Thread(newm, "SceneManager");
                // Each subdirectory gets its own thread, so scenes in different directories are
                // processed independently while each directory's queue runs in order.
                newt.start();

                // Store the thread object for shutdown purposes
                threads.addElement(newt);

            }

        }
    }

    /**
     * Start a scene manager for a subdirectory of the
     * scene base directory.
     */
    private void startScene(File scenebase, String base)
    {
        // Construct a directory object for the scene class,
        // decide if we want to launch the scene.
        File methodBaseDir = new File(scenebase, base);
        // Non-directories are ignored, matching the filter in SceneManager.loadScenes.
        if (methodBaseDir.isDirectory() == false)
            return;

        // Create and start a scene manager for the
        // scenes in this subdirectory.
        SceneManager newm = new SceneManager(methodBaseDir);

        // Run the scene manager in its own thread
        Thread newt = new Thread(newm, "SceneManager");
        newt.start();

        // Store the thread object for shutdown purposes
        threads.addElement(newt);
    }
}
