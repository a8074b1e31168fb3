package com.brinono.cgate.cbus.dali.sync;

/**
 * Extract modes of a DALI gateway sync; each selects a step table in DaliSyncStepSets.
 */
public enum DaliExtractTypeEnum {
    /**
     * Adding a constant needs a matching step table in DaliSyncStepSets.
     */
    FULL,
    COMBINED,
    READ_ONLY,
    QUICK,
    EXT_ONLY,
    DALI_ONLY,
    COND_QUICK,
    COND_EXTENDED,
    RESCAN_FAULT,
    REFRESH_STATUS_INFO,
    RETRIEVE_RECONCILE
}
