/*
 * Each refresh copies the owner's passwordEntryState into passwordEntryStateProperty unchanged,
 * with no number-to-text conversion, so the field already holds the shown text.
 */
package com.brinono.cgate.cbus.app.security;

import unnamed.ExposedCommandHandler;

/**
 * Shows the passwordEntryState last reported on the bus.
 */
class PassEntryStateHandler extends ExposedCommandHandler {

    private CBusSecurityApplication owner;

    PassEntryStateHandler(CBusSecurityApplication app) {
        owner = app;
    }

    @Override
    public final void refresh() {
        owner.passwordEntryStateProperty.value = owner.passwordEntryState;
    }
}
