/*
 * Holds one Project row: the inherited id plus oid, address and an object id, given only through
 * the four-argument constructor.
 */
package unnamed;

/**
 * A row of the Project table.
 */
public final class ProjectDto extends RowDto
{
    private String oid;
    private String address;
    private Integer objectId;

    public ProjectDto()
    {
    }

    /**
     * The id is set through the inherited setter since the base class owns that field.
     */
    public ProjectDto(Integer id, String oid, String address, Integer objectId)
    {
        setId(id);
        this.oid = oid;
        this.address = address;
        this.objectId = objectId;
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
