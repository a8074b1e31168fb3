package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the numbers of the zones in the application.
 */
class ZoneListHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    ZoneListHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        // The zone list is read afresh from the application on every refresh.
        owner.zonesProperty.value = owner.getZoneList();
    }
}
