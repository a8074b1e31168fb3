package com.brinono.cgate.cbus.core.fix;

import unnamed.ClockStatus;

/**
 * A unit's clock status and what the clock fixer decided to do with its clock.
 */
public class ClockFixData {

    public enum ClockAction {
        UNKNOWN, DO_NOTHING, ENABLE_FIRST_CLOCK, ENABLE_CLOCK, DISABLE_CLOCK, DISABLE_LAST_CLOCK
    }

    public ClockStatus status;
    /**
     * Starts as UNKNOWN, so an entry the fixer has not decided on is told apart from DO_NOTHING.
     */
    public ClockAction action = ClockAction.UNKNOWN;

    public ClockFixData(ClockStatus status) {
        this.status = status;
    }
}
