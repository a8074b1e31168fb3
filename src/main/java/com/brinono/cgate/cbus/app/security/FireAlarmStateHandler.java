/*
 * On each refresh, the owner's integer fireAlarmState is written into fireAlarmStateProperty as
 * decimal text, for example 2 as "2", replacing the previous value.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the fireAlarmState last reported on the bus.
 */
class FireAlarmStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    FireAlarmStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.fireAlarmStateProperty.value = Integer.toString(owner.fireAlarmState);
    }
}
