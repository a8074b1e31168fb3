package unnamed;

import com.brinono.cgate.sys.ObjectSignature;

import java.util.Vector;

/**
 * The load change log: one line for each change an application sees on the network, written to
 * every registered listener.
 */
public final class TraceLog
{

    /**
     * The list is a Vector, so adding a writer twice makes it receive every line twice.
     */
    public static void addListener(EventWriter eventwriter)
    {
        listeners.addElement(eventwriter);
    }

    public static void removeListener(EventWriter eventwriter)
    {
        // Takes off only the first occurrence of the writer; a writer added twice stays once.
        listeners.removeElement(eventwriter);
    }

    public static void write(String s)
    {
        // A writer that fails takes itself off the list, so the line goes to a copy of it.
        EventWriter aeventwriter[] = listeners.toArray(new EventWriter[0]);
        // Goes over the copy, so a writer added during this loop misses the current line.
        for(int i = 0; i < aeventwriter.length; i++)
            aeventwriter[i].write(s);
    }

    /**
     * Writes "source command address [parameters] #sourceunit=n", then " #OID=oid" when the object
     * has one and " #commandid=id" when the change answers a command. A change the application
     * recognised as a request is marked "request", any other "update".
     */
    public static void record(boolean flag, String s, String s1, ObjectSignature objectsignature, String s2, int i, CommandResult commandresult)
    {
        StringBuilder stringbuilder = new StringBuilder(flag ? "request " : "update ");
        stringbuilder.append(s).append(" ").append(s1);
        if(objectsignature != null)
            stringbuilder.append(" ").append(objectsignature.getAddress());
        // An empty parameter string is left out entirely, so no double space is written.
        if(s2 != null && s2.length() > 0)
            stringbuilder.append(" ").append(s2);
        stringbuilder.append(" #sourceunit=").append(Integer.toString(i));
        // The OID is asked for only when there is a signature.
        String s3 = objectsignature == null ? null : objectsignature.getOid();
        if(s3 != null)
            stringbuilder.append(" #OID=").append(s3);
        if(commandresult != null && commandresult.commandId != null)
            stringbuilder.append(" #commandid=").append(commandresult.commandId);
        write(stringbuilder.toString());
    }

    /**
     * Vector is synchronized, so add, remove and toArray may be called from different threads.
     */
    private static Vector<EventWriter> listeners = new Vector<>();
}
