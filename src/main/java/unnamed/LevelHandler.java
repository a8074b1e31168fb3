package unnamed;

final class LevelHandler extends ExposedCommandHandler
{

    /**
     * refresh shows the group's level; apply stores the level written to the attribute.
     */
    @Override
    public final void refresh()
    {
        owner.levelProp.value = owner.getLevel();
    }

    @Override
    public final void apply()
    {
        owner.setLevel(owner.levelProp.value);
    }

    /**
     * The group whose levelProp is read and written; it is set once at construction.
     */
    private CBusGroup owner;

    LevelHandler(CBusGroup cbusgroup)
    {
        super();
        owner = cbusgroup;
    }
}
