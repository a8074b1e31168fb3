package com.brinono.cgate.cbus.app;

import unnamed.CBusApplication;
import unnamed.CBusGroup;

/**
 * A group that the network did not report but that was created on request or when traffic for
 * it was seen; it starts at the given level.
 */
public class CBusPhantomGroup extends CBusGroup {

    /**
     * setLevel runs after the base constructor, so the group starts at the given level.
     */
    public CBusPhantomGroup(int groupId, CBusApplication owner, int level) {
        super(groupId, owner);
        setLevel(level);
    }
}
