/*
 * Each refresh converts the owner's gasAlarmState with Integer.toString and stores it as
 * gasAlarmStateProperty's value; the handler keeps no state besides its owner.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the gasAlarmState last reported on the bus.
 */
class GasAlarmStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    GasAlarmStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.gasAlarmStateProperty.value = Integer.toString(owner.gasAlarmState);
    }
}
