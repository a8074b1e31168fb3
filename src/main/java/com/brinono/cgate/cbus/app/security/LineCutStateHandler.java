/*
 * Mirrors the owner's integer lineCutState into lineCutStateProperty: each refresh writes its
 * decimal text, so a state of -1 shows as "-1".
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the lineCutState last reported on the bus.
 */
class LineCutStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    LineCutStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.lineCutStateProperty.value = Integer.toString(owner.lineCutState);
    }
}
