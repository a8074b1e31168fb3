package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

/**
 * Base of the OEM units (general input, amplifier) that are probed through the OEM unit's probe.
 */
public class CBusOEMHazzaUnit extends CBusOEMUnit {

    /**
     * Number of channels (inputs, zones) the unit offers.
     */
    protected int unitCount;

    /**
     * Both constructors pass their arguments unchanged to the OEM base; neither sets unitCount
     * here.
     */
    public CBusOEMHazzaUnit(CBusNetwork network, int unitAddress, String unitType, String version, int kindCode, int acceptReports, int groupCount) {
        super(network, unitAddress, unitType, version, kindCode, acceptReports, groupCount);
    }

    public CBusOEMHazzaUnit(int unitAddress, CBusNetwork network) {
        super(unitAddress, network);
    }
}
