/*
 * Parses the SCENE arguments, looks up the scene set as a registered managed object and hands the
 * scene name to its SceneManager, reporting the outcome on the response.
 */
package unnamed;

import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;

import java.util.StringTokenizer;

/**
 * The SCENE command plays or records a scene of a scene set (a subdirectory of the scene base).
 */
public final class SceneCommand extends Command {

    public SceneCommand() {
        super();
        accessControl = new AccessLevel(3);
        setHelpText(new String[] { "syntax: SCENE PLAY <scene-set> <scene>",
                "or:     SCENE RECORD <scene-set> <scene>",
                "Plays the scene, or records the current levels of its groups into it.",
                "<scene-set> is the name of a directory under the scene base." });
    }

    @Override
    protected final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
        String verb;
        String set;
        String name;
        try {
            verb = argAsString(nextArg(st), r, "<play|record>");
            set = argAsString(nextArg(st), r, "<scene-set>");
            name = argAsString(nextArg(st), r, "<scene>");
            // Exactly three arguments are taken; any argument error ends the command here with
            // false.
            noMoreArgs(st, r);
        } catch (ArgException e) {
            return false;
        }
        // If nothing is registered under the set name, or what is found is not a SceneManager, the
        // answer is response 401 with the set name.
        ManagedObject mo = ComponentRegistry.find(set);
        if (!(mo instanceof SceneManager)) {
            r.setResponse(401, set);
            return false;
        }
        SceneManager manager = (SceneManager) mo;
        boolean found;
        // The verb is matched without regard to case, so "Play" and "PLAY" both select the first
        // branch; any other verb is a syntax error.
        if (verb.equalsIgnoreCase("play")) {
            found = manager.activateScene(name, r.createInfo());
        } else if (verb.equalsIgnoreCase("record")) {
            found = manager.deactivateScene(name, r.createInfo());
        } else {
            syntaxErrorInvalidParam(r, "<play|record>", verb);
            return false;
        }
        // When the manager returns false, response 401 names both the set and the scene.
        if (found)
            ok(r);
        else
            r.setResponse(401, set + " " + name);
        return false;
    }
}
