package com.brinono.cgate.cbus.app.lighting;

import unnamed.ExposedCommandHandler;

/**
 * Shows the lowest group address that has no group yet, or the group count when all are taken.
 */
class CBusLightingApplication$2 extends ExposedCommandHandler {

    private CBusLightingApplication owner;

    CBusLightingApplication$2(CBusLightingApplication app) {
        owner = app;
    }

    /**
     * Stops at the first empty slot; when every slot is filled, or the count is 0, it yields
     * groupCount.
     */
    @Override
    public final void refresh() {
        int index = 0;
        while (index < owner.groupCount && owner.groups[index] != null)
            index++;
        owner.freeGroupProperty.value = index;
    }
}
