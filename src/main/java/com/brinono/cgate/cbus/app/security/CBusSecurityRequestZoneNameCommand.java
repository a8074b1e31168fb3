package com.brinono.cgate.cbus.app.security;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Security SAL: the SAL code byte (its low bits give the length), then the security command A7 (request zone name) with the zone number and its parameters.
 */
public final class CBusSecurityRequestZoneNameCommand extends ByteStringUtil {

    public CBusSecurityRequestZoneNameCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * zone goes out as one byte after the fixed 0A and A7; no confirm or reply ever matches.
     */
    public final void setParameters(int application, int zone) {
        this.packet = "\\05" + toHexByte(application) + "00" + "0AA7" + toHexByte(zone);
    }

    @Override
    public boolean matchesConfirm(String s) {
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
