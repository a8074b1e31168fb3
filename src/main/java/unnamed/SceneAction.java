package unnamed;

/**
 * A request queued for a scene manager: play (kind 1) or record (kind 2) a scene.
 */
public final class SceneAction {

    public Scene scene;

    /**
     * 1 plays and 2 records the scene. The fields stay public and may be changed after queueing.
     */
    public int kind;

    public CommandResult request;

    public SceneAction(Scene scene, int kind, CommandResult request) {
        this.scene = scene;
        this.kind = kind;
        this.request = request;
    }
}
