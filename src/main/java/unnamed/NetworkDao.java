/*
 * Inserts one Network row from a NetworkDto and stores the id insert returns on that DTO.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Network table.
 */
public final class NetworkDao extends TableDao
{
    public NetworkDao(Connection connection)
    {
        super(connection, "INSERT INTO Network (oid, objectId, projectId, networkNumber, networkSignature, lastVerified, external) VALUES (?, ?, ?, ?, ?, ?, ?)");
    }

    public void add(NetworkDto dto)
    {
        // The arguments must follow the column order of the INSERT text; reordering either side
        // shifts values into the wrong columns.
        dto.setId(insert(dto.getOid(), dto.getObjectId(), dto.getProjectId(), dto.getNetworkNumber(), dto.getNetworkSignature(), dto.getLastVerified(), dto.getExternal()));
    }
}
