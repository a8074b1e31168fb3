package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

/**
 * Base of the second generation input units.
 */
public class CBus2InputUnit extends CBus2Unit {

    public CBus2InputUnit(CBusNetwork network, int unitAddress, String unitType, String version, int kindCode, int acceptReports, int groupCount) {
        super(network, unitAddress, unitType, version, kindCode, acceptReports, groupCount);
    }

    public CBus2InputUnit(int unitAddress, CBusNetwork network) {
        super(unitAddress, network);
    }
}
