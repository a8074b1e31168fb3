/*
 * Inserts a ConfigDto as a Config row through TableDao's insert, then stores what insert returns
 * as the dto's id.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Config table.
 */
public final class ConfigDao extends TableDao
{
    public ConfigDao(Connection connection)
    {
        super(connection, "INSERT INTO Config (oid, application) VALUES (?, ?)");
    }

    public void add(ConfigDto dto)
    {
        dto.setId(insert(dto.getOid(), dto.getApplication()));
    }
}
