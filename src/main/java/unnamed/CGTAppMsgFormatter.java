package unnamed;

import java.util.Vector;

/**
 * The named parameters decoded from an application message, in the order they were added.
 */
public class CGTAppMsgFormatter {

    private Vector<String> names = new Vector<String>();

    private Vector<String> values = new Vector<String>();

    public CGTAppMsgFormatter() {
    }

    public final void add(String name, int value) {
        add(name, Integer.toString(value));
    }

    public final void add(String name, String value) {
        // names and values grow together, so index i pairs them. Duplicate names are kept.
        names.addElement(name);
        values.addElement(value);
    }

    /**
     * The parameters as "name=value" pairs separated by spaces, for the event log.
     */
    public final String getText() {
        // An empty formatter gives "".
        String s = "";
        for (int i = 0; i < names.size(); i++) {
            if (i > 0)
                s = s + " ";
            // For example, add("level", 5) then add("ramp", "fast") gives "level=5 ramp=fast", and
            // getValues gives "5 fast".
            s = s + names.elementAt(i) + "=" + values.elementAt(i);
        }
        return s;
    }

    /**
     * The values alone separated by spaces, for the trace.
     */
    public final String getValues() {
        String s = "";
        for (int i = 0; i < values.size(); i++) {
            if (i > 0)
                s = s + " ";
            s = s + values.elementAt(i);
        }
        return s;
    }
}
