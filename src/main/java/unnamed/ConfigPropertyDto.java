/*
 * Carries one ConfigProperty row that pairs a property id with a config id. The row's own id is
 * kept by RowDto, and ConfigPropertyDao sets it after the insert.
 */
package unnamed;

/**
 * A row of the ConfigProperty table.
 */
public final class ConfigPropertyDto extends RowDto
{
    private Integer propertyId;
    private Integer configId;

    public ConfigPropertyDto()
    {
    }

    public ConfigPropertyDto(Integer id, Integer propertyId, Integer configId)
    {
        setId(id);
        this.propertyId = propertyId;
        this.configId = configId;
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
