package unnamed;

/**
 * A row of the Property table.
 */
public final class PropertyDto
{
    private Integer id;
    private String oid;
    private String name;
    private String value;

    public PropertyDto()
    {
    }

    public PropertyDto(Integer id, String oid, String name, String value)
    {
        this.id = id;
        this.oid = oid;
        this.name = name;
        this.value = value;
    }

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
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
