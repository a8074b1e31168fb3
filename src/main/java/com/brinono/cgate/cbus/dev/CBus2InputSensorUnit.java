/*
 * Unit class that adds no behaviour: both constructors pass their arguments unchanged to CBusUnit.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusUnit;

/**
 * Base of the second generation input sensor units (temperature, current).
 */
public class CBus2InputSensorUnit extends CBusUnit {

    /**
     * Full form, with type, version and group count given up front; the other form takes only the
     * address and the network.
     */
    public CBus2InputSensorUnit(CBusNetwork network, int unitAddress, String unitType, String version, int kindCode, int acceptReports, int groupCount) {
        super(network, unitAddress, unitType, version, kindCode, acceptReports, groupCount);
    }

    public CBus2InputSensorUnit(int unitAddress, CBusNetwork network) {
        super(unitAddress, network);
    }
}
