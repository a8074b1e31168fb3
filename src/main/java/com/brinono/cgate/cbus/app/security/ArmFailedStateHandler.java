/*
 * Copies the application's armFailedState into its exposed property as decimal text each time
 * refresh runs.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the armFailedState last reported on the bus.
 */
class ArmFailedStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    ArmFailedStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        // Unlike ArmStateHandler, which assigns armState directly, this converts the number to a
        // string first.
        owner.armFailedStateProperty.value = Integer.toString(owner.armFailedState);
    }
}
