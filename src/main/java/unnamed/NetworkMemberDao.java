/*
 * Inserts NetworkMember rows binding objectId, networkId and element in that order, then stores
 * the id insert returns on the DTO.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the NetworkMember table.
 */
public final class NetworkMemberDao extends TableDao
{
    public NetworkMemberDao(Connection connection)
    {
        super(connection, "INSERT INTO NetworkMember (objectId, networkId, element) VALUES (?, ?, ?)");
    }

    public void add(NetworkMemberDto dto)
    {
        dto.setId(insert(dto.getObjectId(), dto.getNetworkId(), dto.getElement()));
    }
}
