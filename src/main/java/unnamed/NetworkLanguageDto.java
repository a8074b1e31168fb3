/*
 * Holds one NetworkLanguage row linking a network id to a language id, plus the RowDto id; both
 * links are set only through the full constructor.
 */
package unnamed;

/**
 * A row of the NetworkLanguage table.
 */
public final class NetworkLanguageDto extends RowDto
{
    private Integer networkId;
    private Integer languageId;

    public NetworkLanguageDto()
    {
    }

    public NetworkLanguageDto(Integer id, Integer networkId, Integer languageId)
    {
        setId(id);
        this.networkId = networkId;
        this.languageId = languageId;
    }

    public Integer getNetworkId()
    {
        return networkId;
    }

    public Integer getLanguageId()
    {
        return languageId;
    }
}
