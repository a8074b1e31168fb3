/*
 * Represents a PCI unit and records in v3Detected whether its firmware version string starts with
 * '3' or a higher character; both constructors run this detection once with a null session.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AccessSession;

public class CBus2PCI extends CBus2Unit {

    boolean v3Detected = false;

    public CBus2PCI(CBusNetwork baseNetwork, int unitNumber, String unitType, String className,
            int onCycleDelayTime, int updatePollingInterval, int downPollingInterval) {

        super(baseNetwork, unitNumber, unitType, className, onCycleDelayTime,
                updatePollingInterval, downPollingInterval);

        // Removes the LearnActive attribute that the CBus2Unit constructor registered; the other
        // constructor keeps it.
        attributes.remove("LearnActive");

        this.detectV3(null);
    }

    public CBus2PCI(int unitNumber, CBusNetwork baseNetwork) {
        super(unitNumber, baseNetwork);

        this.detectV3(null);
    }

    /**
     * Compares only the first character, so "10.0" starts with '1' and is not detected. A null
     * version string returns false and leaves v3Detected as it was.
     */
    protected final boolean detectV3(AccessSession session) {

        readVersionString(session);

        if(versionString == null){ return false; }

        if(versionString.charAt(0) >= '3'){ v3Detected = true; }
        else{ v3Detected = false; }

        return v3Detected;
    }

    /**
     * True only when the first character is exactly '3', and v3Detected is not updated.
     */
    public final boolean isVersion3(AccessSession session) {

        readVersionString(session);

        if(versionString == null){ return false; }

        if(versionString.charAt(0) == '3'){ return true; }
        else{ return false; }
    }

    private String versionText;
}
