package com.brinono.cgate.cbus.app;

import com.brinono.cgate.cbus.app.lighting.CBusLightingApplication;

/**
 * Keeps the tag database in line with the network after a learn.
 */
public interface TagDBDynamics {

    /**
     * sourceUnit names the unit whose learn changed group addresses in lightingApplication.
     */
    boolean updateTagsAfterLearn(CBusLightingApplication lightingApplication, int sourceUnit);
}
