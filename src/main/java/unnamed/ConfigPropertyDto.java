package unnamed;

/**
 * A row of the ConfigProperty table.
 */
public final class ConfigPropertyDto
{
    private Integer id;
    private Integer propertyId;
    private Integer configId;

    public ConfigPropertyDto()
    {
    }

    public ConfigPropertyDto(Integer id, Integer propertyId, Integer configId)
    {
        this.id = id;
        this.propertyId = propertyId;
        this.configId = configId;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }

    public Integer getPropertyId()
    {
        return propertyId;
    }

    public Integer getConfigId()
    {
        return configId;
    }
}
