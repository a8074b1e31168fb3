/*
 * Holds one NetworkConfig row: the id kept by RowDto plus the configId and networkId columns, set
 * only through the full constructor and read by NetworkConfigDao.
 */
package unnamed;

/**
 * A row of the NetworkConfig table.
 */
public final class NetworkConfigDto extends RowDto
{
    private Integer configId;
    private Integer networkId;

    public NetworkConfigDto()
    {
    }

    public NetworkConfigDto(Integer id, Integer configId, Integer networkId)
    {
        setId(id);
        this.configId = configId;
        this.networkId = networkId;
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
