package unnamed;

/**
 * A row of the InterfaceProperty table.
 */
public final class InterfacePropertyDto
{
    private Integer id;
    private Integer propertyId;
    private Integer interfaceId;

    public InterfacePropertyDto()
    {
    }

    public InterfacePropertyDto(Integer id, Integer propertyId, Integer interfaceId)
    {
        this.id = id;
        this.propertyId = propertyId;
        this.interfaceId = interfaceId;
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

    public Integer getInterfaceId()
    {
        return interfaceId;
    }
}
