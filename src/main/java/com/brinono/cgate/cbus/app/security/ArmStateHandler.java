package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the armState last reported on the bus.
 */
class ArmStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    ArmStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    /**
     * Assigned as is, without the Integer.toString step that the alarm and arm-failed handlers
     * use.
     */
    @Override
    public final void refresh() {
        owner.armStateProperty.value = owner.armState;
    }
}
