/*
 * Supplies default ObjectProperties entries to its base class, either a single fresh entry or an
 * array of 97, each with the same fixed settings, plus the Jackson type for an ObjectProperties
 * array.
 */
package unnamed;

import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;
import com.brinono.cgate.cbus.dali.model.ext.model.ObjectProperties;
import com.fasterxml.jackson.core.type.TypeReference;

public final class ObjectPropertiesDefaults extends ObjectPropertiesBase
{
    @Override
    public final TypeReference<ObjectProperties[]> getTypeReference()
    {
        // The anonymous subclass keeps the generic array type available to Jackson at runtime.
        return new TypeReference<ObjectProperties[]>()
        {
        };
    }
    @Override
    final PropertyBlock createDefaultEntry()
    {
        return createDefaultProperties();
    }
    @Override
    final PropertyBlock[] createDefaultEntries()
    {
        return createDefaultPropertiesArray();
    }
    private ObjectProperties[] createDefaultPropertiesArray()
    {
        // Every slot gets its own instance, so changing one entry leaves the others at their
        // defaults.
        ObjectProperties[] array = new ObjectProperties[97];
        for (int i = 0; i < 97; ++i)
        {
            array[i] = createDefaultProperties();
        }
        return array;
    }
    private static ObjectProperties createDefaultProperties()
    {
        ObjectProperties props = new ObjectProperties();
        props.setGroupAddress(255); // $FF
        props.setWarnBeforeOffLevel(1);
        props.setLogicAssignmentBitmask16(0);
        props.setApplicationIndex(0);
        props.setDisableDaliToCbus(false);
        props.setMinLogic(true);
        props.setWarnBeforeOffTime(0);
        props.setColourZone(15); // $0F
        props.setColourType(3);
        props.setFadeInstantOff(0);
        props.setFadeInstantMax(0);
        props.setFadeInstantLvl(3);
        props.setSecondaryGroupAddress(255); // $FF
        props.setTertiaryGroupAddress(255); // $FF
        return props;
    }

    public ObjectPropertiesDefaults(DaliGatewayExtParamMap paramMap, int indexToAddressOf)
    {
        // Public construction always uses a new ChunkLayout; only the private constructor accepts
        // a layout from its caller.
        super(paramMap, new ChunkLayout(), indexToAddressOf);
    }

    private ObjectPropertiesDefaults(DaliGatewayExtParamMap paramMap, ChunkLayout chunkLayout, int indexToAddressOf)
    {
        super(paramMap, chunkLayout, indexToAddressOf);
    }
}
