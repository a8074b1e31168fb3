package unnamed;

/**
 * A row of the Object table.
 */
public final class ObjectDto
{
    private Integer id;
    private String oid;
    private Integer parentId;
    private String element;
    private String type;
    private Integer position;

    public ObjectDto()
    {
    }

    public ObjectDto(Integer id, String oid, Integer parentId, String element, String type, Integer position)
    {
        this.id = id;
        this.oid = oid;
        this.parentId = parentId;
        this.element = element;
        this.type = type;
        this.position = position;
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
