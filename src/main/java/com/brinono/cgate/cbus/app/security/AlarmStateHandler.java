/*
 * Copies the application's alarmState into its exposed property as decimal text each time refresh
 * runs.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the alarmState last reported on the bus.
 */
class AlarmStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    AlarmStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        // Integer.toString turns 3 into "3" and keeps a leading minus for negatives.
        owner.alarmStateProperty.value = Integer.toString(owner.alarmState);
    }
}
