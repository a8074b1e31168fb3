/*
 * Holds one DisplayProperty row: its id from RowDto and the property and display ids it links. The
 * two ids are set only through the full constructor.
 */
package unnamed;

/**
 * A row of the DisplayProperty table.
 */
public final class DisplayPropertyDto extends RowDto
{
    private Integer propertyId;
    private Integer displayId;

    /**
     * Leaves both linked ids null.
     */
    public DisplayPropertyDto()
    {
    }

    public DisplayPropertyDto(Integer id, Integer propertyId, Integer displayId)
    {
        setId(id);
        this.propertyId = propertyId;
        this.displayId = displayId;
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
