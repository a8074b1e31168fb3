package com.brinono.cgate.cbus.app.lighting;

import unnamed.ExposedCommandHandler;

/**
 * The learn tracking keeps the attribute value itself, so reading it needs no update.
 */
class CBusLightingApplication$3 extends ExposedCommandHandler {

    /**
     * app is not kept, and no refresh or apply is overridden.
     */
    CBusLightingApplication$3(CBusLightingApplication app) {
    }
}
