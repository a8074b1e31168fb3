/*
 * Holder for one InterfaceProperty row: its id plus the property and interface ids it links; the
 * no-argument constructor leaves both ids null.
 */
package unnamed;

/**
 * A row of the InterfaceProperty table.
 */
public final class InterfacePropertyDto extends RowDto
{
    private Integer propertyId;
    private Integer interfaceId;

    public InterfacePropertyDto()
    {
    }

    public InterfacePropertyDto(Integer id, Integer propertyId, Integer interfaceId)
    {
        setId(id);
        this.propertyId = propertyId;
        this.interfaceId = interfaceId;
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
