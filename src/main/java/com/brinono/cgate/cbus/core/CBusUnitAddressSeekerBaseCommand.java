package com.brinono.cgate.cbus.core;

import java.util.ArrayList;

import unnamed.AccessSession;
import unnamed.CBusStatusCommand;
import unnamed.SerialNumber;

/**
 * Seeks the units answering at one address: it asks the address for the extended summary and
 * takes the serial number from each reply. One reply means the unit was found, several that the
 * address is allocated to more than one unit, none that nothing answered.
 */
public abstract class CBusUnitAddressSeekerBaseCommand implements Runnable {

    public enum SeekerResponse { FOUND, FAILED, NO_RESPONSE, ALLOCATED }

    /**
     * Written in the finally block after response, so a thread that reads complete as true also
     * sees the response. It is set on early returns too.
     */
    public volatile boolean complete = false;
    protected SeekerResponse response;
    protected final ArrayList<SerialNumber> serials = new ArrayList<SerialNumber>();
    protected final AccessSession session;
    protected final CBusBaseNetwork network;
    protected final int unitAddress;

    protected CBusUnitAddressSeekerBaseCommand(AccessSession session, CBusBaseNetwork network, int unitAddress) {
        this.session = session;
        this.network = network;
        this.unitAddress = unitAddress;
    }

    public final int getAddress() {
        return unitAddress;
    }

    public final SeekerResponse getResponse() {
        return response;
    }

    @Override
    public void run() {
        try {
            CBusStatusCommand query = new CBusStatusCommand();
            query.configure(unitAddress, 0x04);
            // Every unit at the address answers: the replies of the whole response time are
            // collected, with no resend.
            query.setMode(7);
            query.deferTimeout(true);
            query.setListener(session);
            query.setNetwork(network);
            try {
                query.send();
            } catch (CBusCommandException e) {
                response = SeekerResponse.FAILED;
                return;
            }
            if (query.getLineCount() == 0) {
                response = SeekerResponse.NO_RESPONSE;
                return;
            }
            for (int i = 0; i < query.getLineCount(); i++) {
                int[] summary = query.parseInts(query.getLine(i));
                // Serial bytes are 5 to 8 of the 12 byte summary, packed as the unit reports them.
                if (summary != null && summary.length >= 9) {
                    // Because + binds tighter than <<, the shift applies to the sum. High is 20
                    // bits and low is 12. With bytes 0x12 0x34 0x56 0x78, high is 0x12345 and low
                    // is 0x678.
                    long high = ((summary[5] << 8) + summary[6] << 4) + (summary[7] & 0xf0) / 16;
                    long low = ((summary[7] & 0x0f) << 8) + summary[8];
                    serials.add(new SerialNumber(high, low));
                }
            }
            // This counts reply lines, not parsed serials, so a skipped short line still counts
            // toward ALLOCATED.
            response = query.getLineCount() > 1 ? SeekerResponse.ALLOCATED : SeekerResponse.FOUND;
        } finally {
            complete = true;
        }
    }
}
