/*
 * Inserts NetworkLanguage rows binding networkId then languageId, and stores the id insert returns
 * back on the DTO it was given.
 */
package unnamed;

import java.sql.Connection;

/**
 * Writes rows of the NetworkLanguage table.
 */
public final class NetworkLanguageDao extends TableDao
{
    public NetworkLanguageDao(Connection connection)
    {
        super(connection, "INSERT INTO NetworkLanguage (networkId, languageId) VALUES (?, ?)");
    }

    public void add(NetworkLanguageDto dto)
    {
        dto.setId(insert(dto.getNetworkId(), dto.getLanguageId()));
    }
}
