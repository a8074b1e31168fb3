/*
 * Builds the enumeration-size packet text: the 74 code, then group, type, start and size as one
 * hex byte each.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: enumeration size (74 group type start size).
 */
public final class CBusMediaTransportEnumerationSizeCommand extends ByteStringUtil {

    public CBusMediaTransportEnumerationSizeCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * This is the enumerate layout with one more byte, size, appended at the end.
     */
    public final void setParameters(int application, int group, int type, int start, int size) {
        this.packet = "\\05" + toHexByte(application) + "00" + "74" + toHexByte(group) + toHexByte(type) + toHexByte(start) + toHexByte(size);
    }

    /**
     * False for any input: no confirmation or reply is matched.
     */
    @Override
    public boolean matchesConfirm(String s) {
        return false;
    }

    @Override
    public boolean matchesReply(String s) {
        return false;
    }
}
