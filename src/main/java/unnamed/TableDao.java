/*
 * Base class for writing rows into one table over a JDBC connection. A subclass passes the
 * connection and its INSERT statement to the constructor, then calls insert with the column values
 * in placeholder order. Each call prepares the statement afresh and asks the driver for the
 * generated keys.
 */
package unnamed;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.Instant;

/**
 * Inserts the rows of one table of a project database.
 */
public abstract class TableDao
{
    protected Connection connection;
    private String insertSql;

    protected TableDao(Connection connection, String insertSql)
    {
        this.connection = connection;
        this.insertSql = insertSql;
    }

    /**
     * Inserts one row and gives its id.
     */
    protected final Integer insert(Object... values)
    {
        try (PreparedStatement ps = connection.prepareStatement(insertSql, PreparedStatement.RETURN_GENERATED_KEYS))
        {
            for (int i = 0; i < values.length; i++)
            {
                Object value = values[i];
                // Placeholders are one-based, so values[0] fills the first ?. Instant values are
                // bound as their ISO-8601 text rather than as objects.
                ps.setObject(i + 1, value instanceof Instant ? value.toString() : value);
            }
            ps.executeUpdate();
            try (ResultSet keys = ps.getGeneratedKeys())
            {
                // The first generated key becomes the row id, or null when the driver returns no
                // key.
                return keys.next() ? Integer.valueOf(keys.getInt(1)) : null;
            }
        }
        catch (SQLException ex)
        {
            // The SQLException leaves as it is, not wrapped, so callers can meet a checked
            // exception although insert declares none.
            throw rethrow(ex);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        // The cast is unchecked and erased, so the exception passed in is thrown unchanged; the
        // RuntimeException return type only lets callers write throw.
        throw (T) thrown;
    }
}
