package unnamed;

/**
 * A row of the Display table.
 */
public final class DisplayDto extends RowDto
{
    private String oid;

    public DisplayDto()
    {
    }

    /**
     * The no-argument form leaves oid null.
     */
    public DisplayDto(Integer id, String oid)
    {
        setId(id);
        this.oid = oid;
    }

    public String getOid()
    {
        return oid;
    }
}
