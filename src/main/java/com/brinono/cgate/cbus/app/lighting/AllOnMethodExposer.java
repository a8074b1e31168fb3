/*
 * Exposes a method that calls the lighting application's handleRequest with true and the caller's
 * listener, then answers true.
 */
package com.brinono.cgate.cbus.app.lighting;

import com.brinono.cgate.sys.expose.MethodException;

import java.util.StringTokenizer;

import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;

class AllOnMethodExposer extends ExposedCommandHandler {

    private CBusLightingApplication parent;

    AllOnMethodExposer(CBusLightingApplication app) {
        parent = app;
    }

    @Override
    public final MethodResult invoke(StringTokenizer t, ClockFixListener callListener) throws MethodException {
        // If handleRequest throws, the exception leaves invoke and no MethodResult is built.
        parent.handleRequest(true, callListener);
        return new MethodResult(true);
    }
}
