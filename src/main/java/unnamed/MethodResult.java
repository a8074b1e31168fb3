package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of a method or an operation: whether it completed, the messages that explain it and
 * the errors met on the way.
 */
public class MethodResult
{

    public MethodResult(boolean flag)
    {
        // Both lists start empty; flag alone sets completed.
        messages = new ArrayList<String>();
        errors = new ArrayList<String>();
        completed = flag;
    }

    /**
     * A result that did not complete, for the reason given.
     */
    public MethodResult(String s)
    {
        this(false);
        messages.add(s);
    }

    /**
     * Replaces all messages with the one given; errors are left untouched.
     */
    public final void setMessage(String s)
    {
        messages.clear();
        messages.add(s);
    }

    public boolean completed;
    public List<String> messages;
    public List<String> errors;
}
