/*
 * Caches one table writer per class for a connection. On the first request, get builds the writer
 * through its public constructor that takes a Connection; later requests return the same instance.
 */
package unnamed;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Gives the table writers of one project database connection, one of each kind.
 */
public final class DaoFactory
{
    private Connection connection;
    private HashMap<Class<?>, Object> daos = new HashMap<Class<?>, Object>();

    public DaoFactory(Connection connection)
    {
        this.connection = connection;
    }

    public synchronized <T> T get(Class<T> type)
    {
        Object dao = daos.get(type);
        if (dao == null)
        {
            try
            {
                dao = type.getConstructor(Connection.class).newInstance(connection);
            }
            catch (ReflectiveOperationException ex)
            {
                // A class with no such public constructor, or whose constructor throws, surfaces
                // as an unchecked IllegalArgumentException.
                throw new IllegalArgumentException("No table writer " + type.getName(), ex);
            }
            daos.put(type, dao);
        }
        return type.cast(dao);
    }
}
