/*
 * Holds one ObjectField row: the inherited id plus the object id, field name and value. These
 * three can be set here only through the four-argument constructor, and the no-argument one leaves
 * them null.
 */
package unnamed;

/**
 * A row of the ObjectField table.
 */
public final class ObjectFieldDto extends RowDto
{
    private Integer objectId;
    private String name;
    private String value;

    public ObjectFieldDto()
    {
    }

    /**
     * The id goes through the inherited setter because that field belongs to the base class.
     */
    public ObjectFieldDto(Integer id, Integer objectId, String name, String value)
    {
        setId(id);
        this.objectId = objectId;
        this.name = name;
        this.value = value;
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
