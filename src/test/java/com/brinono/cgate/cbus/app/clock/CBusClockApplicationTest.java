/*
 * Builds a socket network that is never opened and gets application 223 from Groups as a
 * CBusClockApplication. Monitored SAL strings are fed straight to processResponse, so nothing goes
 * on the wire.
 */
package com.brinono.cgate.cbus.app.clock;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brinono.cgate.cbus.net.CBusSocketNetwork;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import unnamed.CBusProjectFile;
import unnamed.CommandResult;
import unnamed.Groups;

class CBusClockApplicationTest {

    private CBusClockApplication app;

    @BeforeEach
    void createApplication() {
        CBusSocketNetwork network = new CBusSocketNetwork(new CBusProjectFile("TESTNET"), "socket", "127.0.0.1:1", "254", null);
        app = (CBusClockApplication) Groups.createApplication(network, 223);
    }

    @Test
    void aShortTimeSignalIsRefused() {
        // 0D000C1E is only four bytes, and processResponse returns false for it.
        assertFalse(app.processResponse("0D000C1E", 12, new CommandResult[0]));
    }

    @Test
    void aDateSignalAYearAheadIsReportedAsSent() throws Exception {
        int year = Calendar.getInstance().get(Calendar.YEAR) + 1;
        // 0E00 is followed by the year as four hex digits, then 0315. The date check reads that as
        // month 03 and day 0x15, which is 21.
        assertTrue(app.processResponse("0E00" + String.format("%04X", year) + "0315" + "00", 12, new CommandResult[0]));
        assertTrue(app.date(null, null).startsWith(year + "-03-21"), app.date(null, null));
    }
}
