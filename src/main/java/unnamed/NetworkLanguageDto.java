package unnamed;

/**
 * A row of the NetworkLanguage table.
 */
public final class NetworkLanguageDto
{
    private Integer id;
    private Integer networkId;
    private Integer languageId;

    public NetworkLanguageDto()
    {
    }

    public NetworkLanguageDto(Integer id, Integer networkId, Integer languageId)
    {
        this.id = id;
        this.networkId = networkId;
        this.languageId = languageId;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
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
