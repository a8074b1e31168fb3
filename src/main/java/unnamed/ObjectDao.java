/*
 * Inserts Object rows with oid, parentId, element, type and position in that order, storing the id
 * insert returns on the DTO for use as children's parentId.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Object table.
 */
public final class ObjectDao extends TableDao
{
    public ObjectDao(Connection connection)
    {
        super(connection, "INSERT INTO Object (oid, parentId, element, type, position) VALUES (?, ?, ?, ?, ?)");
    }

    public void add(ObjectDto dto)
    {
        dto.setId(insert(dto.getOid(), dto.getParentId(), dto.getElement(), dto.getType(), dto.getPosition()));
    }
}
