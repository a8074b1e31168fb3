/*
 * Exposes a method that hands the caller's remaining tokens and listener to the lighting
 * application's handleCommand, then answers true.
 */
package com.brinono.cgate.cbus.app.lighting;

import com.brinono.cgate.sys.expose.MethodException;

import java.util.StringTokenizer;

import unnamed.ClockFixListener;
import unnamed.ExposedCommandHandler;
import unnamed.MethodResult;

class AllRampMethodExposer extends ExposedCommandHandler {

    private CBusLightingApplication parent;

    AllRampMethodExposer(CBusLightingApplication app) {
        parent = app;
    }

    @Override
    public final MethodResult invoke(StringTokenizer t, ClockFixListener callListener) throws MethodException {
        // The tokenizer is passed on at its current position, so handleCommand reads whatever
        // tokens are still left in it.
        parent.handleCommand(t, callListener);
        return new MethodResult(true);
    }
}
