/*
 * Holds one Object row as ObjectDtoMapper builds it: oid, parent row id, element name, class
 * simple name and position, plus the id RowDto keeps.
 */
package unnamed;

/**
 * A row of the Object table.
 */
public final class ObjectDto extends RowDto
{
    private String oid;
    /**
     * parentId is null for the object map starts from, and position is the index within a parent's
     * array getter or else 0.
     */
    private Integer parentId;
    private String element;
    private String type;
    private Integer position;

    public ObjectDto()
    {
    }

    public ObjectDto(Integer id, String oid, Integer parentId, String element, String type, Integer position)
    {
        setId(id);
        this.oid = oid;
        this.parentId = parentId;
        this.element = element;
        this.type = type;
        this.position = position;
    }

    public String getOid()
    {
        return oid;
    }

    public Integer getParentId()
    {
        return parentId;
    }

    public String getElement()
    {
        return element;
    }

    public String getType()
    {
        return type;
    }

    public Integer getPosition()
    {
        return position;
    }
}
