package unnamed;

import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;
import com.fasterxml.jackson.core.type.TypeReference;

/**
 * Object property blocks of one line of a DALI gateway's extended parameters, with the defaults a
 * subclass supplies.
 */
public abstract class ObjectPropertiesBase
{
    protected final DaliGatewayExtParamMap paramMap;
    protected final ChunkLayout chunkLayout;
    protected final int line;

    protected ObjectPropertiesBase(DaliGatewayExtParamMap paramMap, ChunkLayout chunkLayout, int line)
    {
        this.paramMap = paramMap;
        this.chunkLayout = chunkLayout;
        this.line = line;
    }

    /**
     * Lets Jackson read the stored blocks as an array of the subclass's own block type.
     */
    public abstract TypeReference<? extends PropertyBlock[]> getTypeReference();

    /**
     * One default block; createDefaultEntries gives an array of them.
     */
    abstract PropertyBlock createDefaultEntry();

    abstract PropertyBlock[] createDefaultEntries();
}
