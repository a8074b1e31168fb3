/*
 * On refresh, tamperStateProperty receives the owner's integer tamperState rendered by
 * Integer.toString, so 1 becomes "1" and the earlier value is replaced.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the tamperState last reported on the bus.
 */
class TamperStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    TamperStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.tamperStateProperty.value = Integer.toString(owner.tamperState);
    }
}
