package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;

/**
 * Base of the input sensor units (light level, temperature) of the first unit generation.
 */
public class CBusInputSensorUnit extends CBusUnit {

    /**
     * Takes the unit's full details; all of them pass unchanged to CBusUnit.
     */
    public CBusInputSensorUnit(CBusNetwork network, int unitAddress, String unitType, String version, int kindCode, int acceptReports, int groupCount) {
        super(network, unitAddress, unitType, version, kindCode, acceptReports, groupCount);
    }

    /**
     * Takes only the address, with the network after it.
     */
    public CBusInputSensorUnit(int unitAddress, CBusNetwork network) {
        super(unitAddress, network);
    }
}
