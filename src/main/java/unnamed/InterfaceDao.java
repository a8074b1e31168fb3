/*
 * Inserts an InterfaceDto as a new Interface row through TableDao's insert, then stores the value
 * insert returns as the dto's id.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Interface table.
 */
public final class InterfaceDao extends TableDao
{
    public InterfaceDao(Connection connection)
    {
        super(connection, "INSERT INTO Interface (oid, type, address, networkId) VALUES (?, ?, ?, ?)");
    }

    public void add(InterfaceDto dto)
    {
        dto.setId(insert(dto.getOid(), dto.getType(), dto.getAddress(), dto.getNetworkId()));
    }
}
