/*
 * Copies the owner's integer chargingState into chargingStateProperty as decimal text on each
 * refresh, overwriting whatever value the property held before.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the chargingState last reported on the bus.
 */
class ChargingStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    ChargingStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.chargingStateProperty.value = Integer.toString(owner.chargingState);
    }
}
