/*
 * Holds the oid, name and value text of one stored property, plus the row id kept by RowDto.
 */
package unnamed;

/**
 * A row of the Property table.
 */
public final class PropertyDto extends RowDto
{
    private String oid;
    private String name;
    private String value;

    public PropertyDto()
    {
    }

    /**
     * The id may be null for a row not yet stored, as PropertyDtoMapper passes it.
     */
    public PropertyDto(Integer id, String oid, String name, String value)
    {
        setId(id);
        this.oid = oid;
        this.name = name;
        this.value = value;
    }

    public String getOid()
    {
        return oid;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }
}
