package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;
import unnamed.CBusGroup;

/**
 * Base of the second generation input units.
 */
public class CBus2InputUnit extends CBus2Unit {

    /**
     * The lighting group each input block is bound to, null where there is none.
     */
    CBusGroup[] groupBindings = new CBusGroup[16];
    /**
     * Starts false.
     */
    boolean bindingChanged = false;

    public CBus2InputUnit(CBusNetwork network, int unitAddress, String unitType, String version, int kindCode, int acceptReports, int groupCount) {
        super(network, unitAddress, unitType, version, kindCode, acceptReports, groupCount);
    }

    public CBus2InputUnit(int unitAddress, CBusNetwork network) {
        super(unitAddress, network);
    }

    /**
     * Reads which application and group each input block uses and binds the blocks to them; units
     * without per-block settings have nothing to read.
     */
    boolean readAndApplyMasks(AccessSession session) {
        // Nothing to read here; subclasses with per-block settings override this.
        return true;
    }

    @Override
    public boolean readFromNetwork(AccessSession session) {
        // Uses & rather than &&, so the masks are still read and applied when the base read fails.
        return super.readFromNetwork(session) & readAndApplyMasks(session);
    }
}
