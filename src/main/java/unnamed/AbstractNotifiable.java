package unnamed;

/**
 * A listener told of the level changes of an object, such as a group.
 */
public abstract class AbstractNotifiable {

    /**
     * Given the object that changed, the kind of notification and the results of the command
     * behind it.
     */
    public abstract void onNotify(ManagedObject mo, int notifyType, CommandResult results);
}
