package unnamed;

import java.io.File;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A SceneManager owns the scenes found in one directory,
 * and applies activation requests for them from a queue.
 */
public final class SceneManager extends BaseObject implements Runnable {

    // This stores a reference to the base
    // directory on disk which is scanned
    // for scene definitions, one per file.
    private File directory;

    // The command queue for asynchronous scene requests.
    private ActionQueue actionQueue = new ActionQueue();

    // Storage for activated scenes.
    public Vector<Scene> scenes = new Vector<Scene>();

    // ----------------------------------------------
    // Construct and initialize a scene manager with
    // a directory to search for scenes.
    // ----------------------------------------------

    public SceneManager( File dir )
    {
        directory = dir;
        // The directory name doubles as the component name, so two scene directories with the same
        // name would register under the same key.
        this.signature.setName(directory.getName(), null, false);
        ComponentRegistry.register( directory.getName(), this );
    }

    // -----------------------------------------------
    // Load every scene in the directory, then handle
    // queued scene requests.
    // -----------------------------------------------

    @Override
    public final void run() {

        // Load all scenes found in the base directory.
        loadScenes();

        // ------------------------------------------
        // Start the command queue loop to handle
        // incoming requests to start or stop scenes.
        // ------------------------------------------

        for (;;) {
            SceneAction job;

            // Fetch a job from the queue
            if ((job = actionQueue.take()) == null)
                continue;

            // Take action
            switch ( job.kind ) {

                // Kind 1 means activate and kind 2 means deactivate, matching the values set by
                // activateScene and deactivateScene; any other kind is silently dropped.
                case 1:
                    job.scene.play( job.request );
                    break;

                case 2:
                    job.scene.record( job.request );
                    break;

            }

        }

    }

    // Load a scene from each file in the directory
    private void loadScenes() {

        Scene newm;
        String[] list = directory.list();
        File candidate;

        // File.list returns null when the directory cannot be read, in which case no scenes are
        // loaded.
        if ( list == null )
            return;

        for ( int i = 0; i < list.length; i++ ) {

            // Build a file item for the next entry
            candidate = new File( directory, list[ i ] );

            // Only plain files hold scenes; subdirectories are skipped here because SceneLoader
            // gives each one its own manager.
            if (candidate.isFile() == false)
                continue;

            // Construct a scene and load it from the file
            newm = new Scene(this, candidate.getName());
            newm.load(candidate);

            // Scenes are added even if load fails inside Scene, so the list mirrors the files
            // present rather than the files that parsed.
            scenes.addElement(newm);
        }
    }

    // Add a scene manager item to this set
    private void addScene(File source)
    {
        Scene newm = new Scene(this, source.getName());
        newm.load(source);
        scenes.addElement( newm );
    }

    // -----------------------------------------------
    // Queue a scene request for the run loop
    // -----------------------------------------------

    public final void enqueue(SceneAction job) {
        actionQueue.put(job);
    }

    // ----------------------------------------------
    // Activate a named scene asynchronously. Returns
    // false if no scene has that name.
    // ----------------------------------------------

    public final boolean activateScene(String name, CommandResult request)
    {
        Scene match = null;

        Enumeration e = scenes.elements();

        while (e.hasMoreElements())
        {
            Scene o = (Scene) e.nextElement();
            // Names match case-insensitively and the first match in load order wins, so a later
            // scene differing only in case can never be reached.
            if (o.name.equalsIgnoreCase(name)) {
                match = o;
                break;
            }
        }

        if (match == null)
            return false;

        // The request is only queued; true means the scene was found, not that it has already been
        // activated.
        enqueue( new SceneAction( match, 1, request ));
        return true;
    }

    // ----------------------------------------------
    // Deactivate a named scene asynchronously.
    // Returns false if no scene has that name.
    // ----------------------------------------------

    public final boolean deactivateScene(String name, CommandResult request)
    {
        Scene match = null;

        Enumeration e = scenes.elements();

        while (e.hasMoreElements())
        {
            Scene o = (Scene) e.nextElement();
            if (o.name.equalsIgnoreCase(name)) {
                match = o;
                break;
            }
        }

        if (match == null)
            return false;

        enqueue( new SceneAction( match, 2, request ));
        return true;
    }


}
