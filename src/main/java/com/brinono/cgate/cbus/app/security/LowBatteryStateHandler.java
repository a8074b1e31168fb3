/*
 * Refresh reads lowBatteryState from the owner given to the constructor and writes it, as decimal
 * text, into lowBatteryStateProperty, replacing the earlier value.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the lowBatteryState last reported on the bus.
 */
class LowBatteryStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    LowBatteryStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.lowBatteryStateProperty.value = Integer.toString(owner.lowBatteryState);
    }
}
