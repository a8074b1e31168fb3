/*
 * Inserts a LanguageDto as a Language row, with its getID value filling the languageCode column,
 * and stores the value insert returns as its id.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the Language table.
 */
public final class LanguageDao extends TableDao
{
    public LanguageDao(Connection connection)
    {
        super(connection, "INSERT INTO Language (oid, languageCode, tagValue) VALUES (?, ?, ?)");
    }

    public void add(LanguageDto dto)
    {
        dto.setId(insert(dto.getOid(), dto.getID(), dto.getTagValue()));
    }
}
