/*
 * Inserts an InterfacePropertyDto as a row linking a property id to an interface id, then sets the
 * dto's id to the value insert returns.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the InterfaceProperty table.
 */
public final class InterfacePropertyDao extends TableDao
{
    public InterfacePropertyDao(Connection connection)
    {
        super(connection, "INSERT INTO InterfaceProperty (propertyId, interfaceId) VALUES (?, ?)");
    }

    public void add(InterfacePropertyDto dto)
    {
        dto.setId(insert(dto.getPropertyId(), dto.getInterfaceId()));
    }
}
