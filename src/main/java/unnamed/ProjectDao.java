/*
 * Inserts Project rows through the parent's prepared insert, binding oid, address and object id in
 * the statement's column order, and stores the returned id on the row.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Project table.
 */
public final class ProjectDao extends TableDao
{
    public ProjectDao(Connection connection)
    {
        super(connection, "INSERT INTO Project (oid, address, objectId) VALUES (?, ?, ?)");
    }

    public void add(ProjectDto dto)
    {
        dto.setId(insert(dto.getOid(), dto.getAddress(), dto.getObjectId()));
    }
}
