/*
 * Brings mainsStateProperty in step with the owner's integer mainsState only when refresh runs, so
 * between refreshes the property can hold an older value.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the mainsState last reported on the bus.
 */
class MainsStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    MainsStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.mainsStateProperty.value = Integer.toString(owner.mainsState);
    }
}
