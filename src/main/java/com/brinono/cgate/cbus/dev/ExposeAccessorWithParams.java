package com.brinono.cgate.cbus.dev;

import unnamed.AccessSession;
import unnamed.MethodResult;

/**
 * A method run with the caller's session and its arguments split on spaces.
 */
public interface ExposeAccessorWithParams
{

    /**
     * as holds the arguments in order; the result goes back to the caller.
     */
    public abstract MethodResult execute(AccessSession accesssession, String as[]);
}
