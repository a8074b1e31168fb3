package unnamed;

import java.io.File;

/**
 * Prepares the event file: makes the folder that "event-filename" names, so that the event file can
 * be opened there.
 */
public final class EventLogSetup
{

    public EventLogSetup()
    {
        // getAbsoluteFile gives a bare name such as "event.log" the working folder as its parent,
        // so a parent is found.
        File file = (new File(GlobalConfig.get("event-filename", "event.log"))).getAbsoluteFile().getParentFile();
        if(file != null && !file.isDirectory())
            file.mkdirs();
    }
}
