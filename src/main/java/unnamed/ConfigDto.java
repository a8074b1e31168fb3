/*
 * Carries one Config row: the id is kept by the RowDto base, with oid and application beside it;
 * ConfigDao reads both fields and then sets the id.
 */
package unnamed;

/**
 * A row of the Config table.
 */
public final class ConfigDto extends RowDto
{
    private String oid;
    private String application;

    public ConfigDto()
    {
    }

    public ConfigDto(Integer id, String oid, String application)
    {
        setId(id);
        this.oid = oid;
        this.application = application;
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
