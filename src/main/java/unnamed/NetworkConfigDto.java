package unnamed;

/**
 * A row of the NetworkConfig table.
 */
public final class NetworkConfigDto
{
    private Integer id;
    private Integer configId;
    private Integer networkId;

    public NetworkConfigDto()
    {
    }

    public NetworkConfigDto(Integer id, Integer configId, Integer networkId)
    {
        this.id = id;
        this.configId = configId;
        this.networkId = networkId;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getConfigId()
    {
        return configId;
    }

    public Integer getNetworkId()
    {
        return networkId;
    }
}
