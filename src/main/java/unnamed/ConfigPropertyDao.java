/*
 * Inserts a ConfigPropertyDto as a ConfigProperty row through TableDao's insert, then stores what
 * insert returns as the dto's id.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the ConfigProperty table.
 */
public final class ConfigPropertyDao extends TableDao
{
    public ConfigPropertyDao(Connection connection)
    {
        super(connection, "INSERT INTO ConfigProperty (propertyId, configId) VALUES (?, ?)");
    }

    public void add(ConfigPropertyDto dto)
    {
        dto.setId(insert(dto.getPropertyId(), dto.getConfigId()));
    }
}
