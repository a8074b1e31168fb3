package unnamed;

/**
 * A row of the DisplayProperty table.
 */
public final class DisplayPropertyDto
{
    private Integer id;
    private Integer propertyId;
    private Integer displayId;

    public DisplayPropertyDto()
    {
    }

    public DisplayPropertyDto(Integer id, Integer propertyId, Integer displayId)
    {
        this.id = id;
        this.propertyId = propertyId;
        this.displayId = displayId;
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

    public Integer getDisplayId()
    {
        return displayId;
    }
}
