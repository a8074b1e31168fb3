/*
 * Inserts one PropertyDto per add call and records the resulting row id on it.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Property table.
 */
public final class PropertyDao extends TableDao
{
    public PropertyDao(Connection connection)
    {
        // The placeholders are oid, name, value in that order, matching the arguments add passes
        // to insert.
        super(connection, "INSERT INTO Property (oid, name, value) VALUES (?, ?, ?)");
    }

    public void add(PropertyDto dto)
    {
        dto.setId(insert(dto.getOid(), dto.getName(), dto.getValue()));
    }
}
