/*
 * Refreshes the owner's State property with the name of the owner's current state, so reading the
 * attribute reports it.
 */
package unnamed;

final class StateAttributeUpdater extends ExposedCommandHandler
{

    @Override
    public final void refresh()
    {
        ConfigProperty configproperty = owner.stateAttribute;
        String s = owner.getStateName();
        configproperty.value = s;
    }

    private ManagedObject owner;

    StateAttributeUpdater(ManagedObject managedobject)
    {
        super();
        owner = managedobject;
    }
}
