package unnamed;

/**
 * A row of the Config table.
 */
public final class ConfigDto
{
    private Integer id;
    private String oid;
    private String application;

    public ConfigDto()
    {
    }

    public ConfigDto(Integer id, String oid, String application)
    {
        this.id = id;
        this.oid = oid;
        this.application = application;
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

    public String getApplication()
    {
        return application;
    }
}
