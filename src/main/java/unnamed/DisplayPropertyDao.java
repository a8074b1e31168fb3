/*
 * Inserts a DisplayProperty row linking a property to a display, then writes the returned id into
 * the DTO.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the DisplayProperty table.
 */
public final class DisplayPropertyDao extends TableDao
{
    public DisplayPropertyDao(Connection connection)
    {
        super(connection, "INSERT INTO DisplayProperty (propertyId, displayId) VALUES (?, ?)");
    }

    public void add(DisplayPropertyDto dto)
    {
        // The arguments follow the column order of the statement: propertyId first, then
        // displayId.
        dto.setId(insert(dto.getPropertyId(), dto.getDisplayId()));
    }
}
