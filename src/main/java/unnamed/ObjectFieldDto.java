package unnamed;

/**
 * A row of the ObjectField table.
 */
public final class ObjectFieldDto
{
    private Integer id;
    private Integer objectId;
    private String name;
    private String value;

    public ObjectFieldDto()
    {
    }

    public ObjectFieldDto(Integer id, Integer objectId, String name, String value)
    {
        this.id = id;
        this.objectId = objectId;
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

    public Integer getObjectId()
    {
        return objectId;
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
