/*
 * Keeps the owner's EventLevel attribute in step with its signature: refresh copies the
 * signature's event level into the setting, and apply writes the setting's value back.
 */
package unnamed;

import com.brinono.cgate.sys.ObjectSignature;

final class EventLevelUpdater extends ExposedCommandHandler
{

    @Override
    public final void refresh()
    {
        IntegerSetting integersetting = owner.eventLevelAttribute;
        int i = owner.signature.eventLevel;
        integersetting.value = i;
    }

    @Override
    public final void apply()
    {
        ObjectSignature objectsignature = owner.signature;
        int i = owner.eventLevelAttribute.value;
        objectsignature.eventLevel = i;
    }

    private ManagedObject owner;

    EventLevelUpdater(ManagedObject managedobject)
    {
        super();
        owner = managedobject;
    }
}
