/*
 * Inserts ObjectField rows through the parent's prepared insert, binding object id, name and value
 * in the statement's column order.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the ObjectField table.
 */
public final class ObjectFieldDao extends TableDao
{
    public ObjectFieldDao(Connection connection)
    {
        super(connection, "INSERT INTO ObjectField (objectId, name, value) VALUES (?, ?, ?)");
    }

    public void add(ObjectFieldDto dto)
    {
        // The id that insert returns is stored on the row object.
        dto.setId(insert(dto.getObjectId(), dto.getName(), dto.getValue()));
    }
}
