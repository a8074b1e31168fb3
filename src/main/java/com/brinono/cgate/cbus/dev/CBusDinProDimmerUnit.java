/*
 * Dimmer unit class that adds no behaviour; both constructors forward every argument unchanged to
 * CBusDinProOutputUnit.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

/**
 * Base of the DIN dimmer units, whose outputs dim.
 */
public class CBusDinProDimmerUnit extends CBusDinProOutputUnit {

    public CBusDinProDimmerUnit(CBusNetwork network, int address, String name, String unitType, int model, int outputCount, int options) {
        super(network, address, name, unitType, model, outputCount, options);
    }

    /**
     * Short form, taking only the address, the network, the output count and the unit type.
     */
    public CBusDinProDimmerUnit(int address, CBusNetwork network, int outputCount, String unitType) {
        super(address, network, outputCount, unitType);
    }
}
