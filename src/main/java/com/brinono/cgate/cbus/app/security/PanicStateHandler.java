/*
 * Refresh writes the owner's integer panicState into panicStateProperty as decimal text; the owner
 * reference is set by the constructor and never reassigned.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the panicState last reported on the bus.
 */
class PanicStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    PanicStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.panicStateProperty.value = Integer.toString(owner.panicState);
    }
}
