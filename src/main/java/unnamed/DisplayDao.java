/*
 * Inserts a Display row from the DTO's oid, then stores the id that insert returns back into the
 * DTO.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Display table.
 */
public final class DisplayDao extends TableDao
{
    public DisplayDao(Connection connection)
    {
        super(connection, "INSERT INTO Display (oid) VALUES (?)");
    }

    public void add(DisplayDto dto)
    {
        dto.setId(insert(dto.getOid()));
    }
}
