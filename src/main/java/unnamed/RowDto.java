package unnamed;

/**
 * A row of a table of a project database: its id, null until the row is stored.
 */
abstract class RowDto
{
    /**
     * Null means the row has no id yet; callers must allow for it.
     */
    private Integer id;

    public Integer getId()
    {
        return id;
    }

    public void setId(Integer id)
    {
        this.id = id;
    }
}
