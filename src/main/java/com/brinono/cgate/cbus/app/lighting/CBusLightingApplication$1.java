package com.brinono.cgate.cbus.app.lighting;

import unnamed.ExposedCommandHandler;

/**
 * Shows the addresses of the groups in the application.
 */
class CBusLightingApplication$1 extends ExposedCommandHandler {

    private CBusLightingApplication owner;

    CBusLightingApplication$1(CBusLightingApplication app) {
        owner = app;
    }

    /**
     * Rebuilt from listGroupAddresses on each refresh, so added or removed groups show at once.
     */
    @Override
    public final void refresh() {
        owner.groupsProperty.value = owner.listGroupAddresses();
    }
}
