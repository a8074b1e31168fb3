package unnamed;

/**
 * A row of the Language table.
 */
public final class LanguageDto
{
    private Integer id;
    private String oid;
    private String iD;
    private String tagValue;

    public LanguageDto()
    {
    }

    public LanguageDto(Integer id, String oid, String iD, String tagValue)
    {
        this.id = id;
        this.oid = oid;
        this.iD = iD;
        this.tagValue = tagValue;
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

    public String getID()
    {
        return iD;
    }

    public String getTagValue()
    {
        return tagValue;
    }
}
