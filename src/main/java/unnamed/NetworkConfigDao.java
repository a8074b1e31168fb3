/*
 * Inserts NetworkConfig rows binding configId then networkId, and stores the id insert returns on
 * the DTO passed to add.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the NetworkConfig table.
 */
public final class NetworkConfigDao extends TableDao
{
    public NetworkConfigDao(Connection connection)
    {
        super(connection, "INSERT INTO NetworkConfig (configId, networkId) VALUES (?, ?)");
    }

    public void add(NetworkConfigDto dto)
    {
        dto.setId(insert(dto.getConfigId(), dto.getNetworkId()));
    }
}
