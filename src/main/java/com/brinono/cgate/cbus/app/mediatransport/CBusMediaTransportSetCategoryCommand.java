/*
 * Builds the set-category packet text: the 12 code, the group byte, then the category as one hex
 * byte.
 */
package com.brinono.cgate.cbus.app.mediatransport;

import unnamed.ByteStringUtil;
import unnamed.CommandResult;

/**
 * Media transport SAL: set category (12 group category).
 */
public final class CBusMediaTransportSetCategoryCommand extends ByteStringUtil {

    public CBusMediaTransportSetCategoryCommand(CommandResult commandResult) {
        super(commandResult);
    }

    /**
     * The category goes where other commands put an operation byte, as a single toHexByte value.
     */
    public final void setParameters(int application, int group, int category) {
        this.packet = "\\05" + toHexByte(application) + "00" + "12" + toHexByte(group) + toHexByte(category);
    }

    /**
     * Returns false for every string.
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
