/*
 * Describes one terminal of a unit by decoding the inherited status bits into text. The low three
 * bits name the load type, bit 3 gives on or off, and bit 4 flags a ballast control error; status
 * -1 means the state is not yet known. Example: status 0x1A reports load type DALI, load state on
 * and ballast error yes.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusUnit;

import unnamed.AccessSession;
import unnamed.ConfigProperty;
import unnamed.ConfigPropertyHandler;

public class CBusProPlusTerminal extends CBusUniversalTerminal {

    public CBusProPlusTerminal(CBusUnit unit, int terminalNumber) {
        super(unit, terminalNumber);
        // Both properties are read-only and are derived from status each time they are requested.
        loadState = new ConfigProperty("LoadState", "The state of the Load", 2, 8, new ConfigPropertyHandler() {

            public String getDerivedValue(AccessSession session) {
                return getStatus();
            }

        }, "unknown");
        attributes.add(loadState);
        ballastControlError = new ConfigProperty("BallastControlError", "A connected ballast control card is indicating an error", 2, 8, new ConfigPropertyHandler() {

            public String getDerivedValue(AccessSession session) {
                if (status == -1) {
                    return "unknown";
                }
                switch (status & 0x10) {
                    case 0: // '\0'
                        return "no";

                    case 16: // '\020'
                        return "yes";
                }
                return "unknown";
            }

        }, "unknown");
        attributes.add(ballastControlError);
    }

    /**
     * Load type values 5 to 7 fall through to "Reserved".
     */
    @Override
    protected final String getLoadTypeName() {
        if (status == -1) {
            return "unknown";
        }
        switch (status & 7) {
            case 0: // '\0'
                return "TE";

            case 1: // '\001'
                return "LE";

            case 2: // '\002'
                return "DALI";

            case 3: // '\003'
                return "DSI";

            case 4: // '\004'
                return "0-10V";
        }
        return "Reserved";
    }

    /**
     * Isolates bit 3 as 0 for off or 1 for on.
     */
    private String getStatus() {
        if (status == -1) {
            return "unknown";
        }
        switch ((status & 8) >> 3) {
            case 0: // '\0'
                return "off";

            case 1: // '\001'
                return "on";
        }
        return "unknown";
    }

    ConfigProperty loadState;
    ConfigProperty ballastControlError;
}
