package unnamed;

import java.sql.Connection;

/**
 * Writes a tag database object into the rows of a project database and gives the row written.
 */
public abstract class TableMapper<T, D>
{
    /**
     * Subclasses write through this connection. The mapper never opens or closes it.
     */
    protected Connection connection;

    public TableMapper(Connection connection)
    {
        this.connection = connection;
    }

    public abstract D map(T obj);
}
