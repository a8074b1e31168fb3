package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The moment it was made, for trace entries.
 */
public final class Timestamp
{

    /**
     * Fixed when the object is made, so format always gives the same moment.
     */
    private Date date = new Date();

    public Timestamp()
    {
    }

    /**
     * The moment as "yyyy-MM-dd HH:mm:ss" local time.
     */
    public final String format()
    {
        // A new formatter on each call, since SimpleDateFormat is not safe to share between
        // threads.
        return (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date);
    }
}
