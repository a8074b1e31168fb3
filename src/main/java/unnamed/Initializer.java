package unnamed;

import java.util.UUID;

public final class Initializer
{

    public static void initialize()
    {
        // Called only for its side effect; the returned instance is discarded.
        SerialPortRegistry.getInstance();
    }

    /**
     * A new object id: a random UUID in its 36-character form.
     */
    public static String generateOid()
    {
        return UUID.randomUUID().toString();
    }
}
