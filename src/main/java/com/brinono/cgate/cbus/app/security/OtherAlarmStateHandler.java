/*
 * Each refresh turns the owner's otherAlarmState into decimal text and stores it in
 * otherAlarmStateProperty, so a state of 0 is shown as "0".
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the otherAlarmState last reported on the bus.
 */
class OtherAlarmStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    OtherAlarmStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.otherAlarmStateProperty.value = Integer.toString(owner.otherAlarmState);
    }
}
