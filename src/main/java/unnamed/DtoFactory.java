/*
 * Caches one mapper per class for a connection. On the first request, get builds the mapper
 * through a public constructor taking the connection, the DaoFactory and this factory.
 */
package unnamed;

import java.sql.Connection;
import java.util.HashMap;

/**
 * Gives the mappers of one project database connection, one of each kind.
 */
public final class DtoFactory
{
    private Connection connection;
    private DaoFactory daoFactory;
    private HashMap<Class<?>, Object> mappers = new HashMap<Class<?>, Object>();

    public DtoFactory(Connection connection, DaoFactory daoFactory)
    {
        this.connection = connection;
        this.daoFactory = daoFactory;
    }

    /**
     * Java locks are reentrant, so a mapper's constructor can call get for other mappers on the
     * same thread without deadlocking.
     */
    public synchronized <T> T get(Class<T> type)
    {
        Object mapper = mappers.get(type);
        if (mapper == null)
        {
            try
            {
                mapper = type.getConstructor(Connection.class, DaoFactory.class, DtoFactory.class).newInstance(connection, daoFactory, this);
            }
            catch (ReflectiveOperationException ex)
            {
                // A missing constructor, or one that throws, surfaces as IllegalArgumentException,
                // and nothing is cached for that class.
                throw new IllegalArgumentException("No mapper " + type.getName(), ex);
            }
            mappers.put(type, mapper);
        }
        return type.cast(mapper);
    }
}
