/*
 * Holder for one Language row: id, oid, the iD that LanguageDao writes to the languageCode column,
 * and tagValue, all set only through the full constructor.
 */
package unnamed;

/**
 * A row of the Language table.
 */
public final class LanguageDto extends RowDto
{
    private String oid;
    private String iD;
    private String tagValue;

    public LanguageDto()
    {
    }

    public LanguageDto(Integer id, String oid, String iD, String tagValue)
    {
        setId(id);
        this.oid = oid;
        this.iD = iD;
        this.tagValue = tagValue;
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
