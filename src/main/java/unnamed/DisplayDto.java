package unnamed;

/**
 * A row of the Display table.
 */
public final class DisplayDto
{
    private Integer id;
    private String oid;

    public DisplayDto()
    {
    }

    public DisplayDto(Integer id, String oid)
    {
        this.id = id;
        this.oid = oid;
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
}
