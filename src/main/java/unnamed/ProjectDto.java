package unnamed;

/**
 * A row of the Project table.
 */
public final class ProjectDto
{
    private Integer id;
    private String oid;
    private String address;
    private Integer objectId;

    public ProjectDto()
    {
    }

    public ProjectDto(Integer id, String oid, String address, Integer objectId)
    {
        this.id = id;
        this.oid = oid;
        this.address = address;
        this.objectId = objectId;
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

    public String getAddress()
    {
        return address;
    }

    public Integer getObjectId()
    {
        return objectId;
    }
}
