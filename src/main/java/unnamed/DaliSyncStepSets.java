/*
 * Holds fixed, ordered lists of DALI sync steps, one list per extract mode, and hands out copies
 * of them through stepsFor. The static block builds every list once when the class loads. Three
 * lists are made from others by array copy: COMBINED from FULL, and COND_EXTENDED and RESCAN_FAULT
 * from COND_QUICK, so those source lists must be filled first. Each copy helper returns a new
 * array, so a caller may reorder or change its result without touching the shared lists.
 */
package unnamed;

import com.brinono.cgate.cbus.dali.sync.DaliExtractTypeEnum;
import com.brinono.cgate.cbus.dali.sync.DaliSyncSteps;

import java.util.Arrays;

/**
 * All state is the eleven private arrays below. Each is assigned exactly once in the static block
 * and is read only by its matching copy helper.
 */
public final class DaliSyncStepSets {
    private static final DaliSyncSteps[] COND_EXTENDED_STEPS;
    private static final DaliSyncSteps[] COND_QUICK_STEPS;
    private static final DaliSyncSteps[] COMBINED_STEPS;
    private static final DaliSyncSteps[] EXT_ONLY_STEPS;
    private static final DaliSyncSteps[] DALI_ONLY_STEPS;
    private static final DaliSyncSteps[] FULL_STEPS;
    private static final DaliSyncSteps[] QUICK_STEPS;
    private static final DaliSyncSteps[] READ_ONLY_STEPS;
    private static final DaliSyncSteps[] RETRIEVE_RECONCILE_STEPS;
    private static final DaliSyncSteps[] REFRESH_STATUS_STEPS;
    private static final DaliSyncSteps[] RESCAN_FAULT_STEPS;
    
    /**
     * Private so that no instance can be made; every member is static.
     */
    private DaliSyncStepSets() {
    }
    
    /**
     * Arrays.copyOf with the full length gives a new array holding the same enum constants in the
     * same order. Each helper below uses the same pattern, so writes to a returned array never
     * reach the shared lists.
     */
    private static DaliSyncSteps[] copyFullSteps() {
        return Arrays.copyOf(DaliSyncStepSets.FULL_STEPS, DaliSyncStepSets.FULL_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyReadOnlySteps() {
        return Arrays.copyOf(DaliSyncStepSets.READ_ONLY_STEPS, DaliSyncStepSets.READ_ONLY_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyQuickSteps() {
        return Arrays.copyOf(DaliSyncStepSets.QUICK_STEPS, DaliSyncStepSets.QUICK_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyExtOnlySteps() {
        return Arrays.copyOf(DaliSyncStepSets.EXT_ONLY_STEPS, DaliSyncStepSets.EXT_ONLY_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyDaliOnlySteps() {
        return Arrays.copyOf(DaliSyncStepSets.DALI_ONLY_STEPS, DaliSyncStepSets.DALI_ONLY_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyCombinedSteps() {
        return Arrays.copyOf(DaliSyncStepSets.COMBINED_STEPS, DaliSyncStepSets.COMBINED_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyCondQuickSteps() {
        return Arrays.copyOf(DaliSyncStepSets.COND_QUICK_STEPS, DaliSyncStepSets.COND_QUICK_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyCondExtendedSteps() {
        return Arrays.copyOf(DaliSyncStepSets.COND_EXTENDED_STEPS, DaliSyncStepSets.COND_EXTENDED_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyRescanFaultSteps() {
        return Arrays.copyOf(DaliSyncStepSets.RESCAN_FAULT_STEPS, DaliSyncStepSets.RESCAN_FAULT_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyRefreshStatusSteps() {
        return Arrays.copyOf(DaliSyncStepSets.REFRESH_STATUS_STEPS, DaliSyncStepSets.REFRESH_STATUS_STEPS.length);
    }
    
    private static DaliSyncSteps[] copyRetrieveReconcileSteps() {
        return Arrays.copyOf(DaliSyncStepSets.RETRIEVE_RECONCILE_STEPS, DaliSyncStepSets.RETRIEVE_RECONCILE_STEPS.length);
    }
    
    /**
     * Maps an extract mode to a fresh copy of its step list. Any mode without its own case,
     * including FULL, falls to the default and gets FULL_STEPS. A null mode throws
     * NullPointerException at the switch.
     */
    public static DaliSyncSteps[] stepsFor(final DaliExtractTypeEnum modeEnm) {
        switch (modeEnm) {
            case EXT_ONLY: {
                return copyExtOnlySteps();
            }
            case QUICK: {
                return copyQuickSteps();
            }
            case READ_ONLY: {
                return copyReadOnlySteps();
            }
            case DALI_ONLY: {
                return copyDaliOnlySteps();
            }
            case COND_QUICK: {
                return copyCondQuickSteps();
            }
            case COND_EXTENDED: {
                return copyCondExtendedSteps();
            }
            case RESCAN_FAULT: {
                return copyRescanFaultSteps();
            }
            case REFRESH_STATUS_INFO: {
                return copyRefreshStatusSteps();
            }
            case RETRIEVE_RECONCILE: {
                return copyRetrieveReconcileSteps();
            }
            case COMBINED: {
                return copyCombinedSteps();
            }
            default: {
                return copyFullSteps();
            }
        }
    }
    
    static {
        // Fifteen steps: the polling and check steps, then GET_ reads and two gateway reads. There
        // is no CHECK_FOR_UNKNOWN, no DISCOVER_ step and no READ_GATEWAY_EXT_LINE.
        READ_ONLY_STEPS = new DaliSyncSteps[] { DaliSyncSteps.POLL_KNOWN, DaliSyncSteps.BROKEN, DaliSyncSteps.MISSING, DaliSyncSteps.CONFLICTING, DaliSyncSteps.GET_KNOWN_TYPE_INFO_ECG, DaliSyncSteps.GET_COMMON_PARAMS_ECG, DaliSyncSteps.GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.GET_SCENE_VALUES_ECG, DaliSyncSteps.GET_GTIN_ECG, DaliSyncSteps.GET_SERIAL_ECG, DaliSyncSteps.GET_LED_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_STATUS_ECG, DaliSyncSteps.READ_GATEWAY_EXT_QUICK, DaliSyncSteps.READ_GATEWAY_EXT_ECG };
        // Fifteen steps. The list starts with CHECK_FOR_UNKNOWN, lacks BROKEN, MISSING,
        // CONFLICTING and the GTIN and serial steps, and ends with the three READ_GATEWAY_EXT_
        // reads.
        QUICK_STEPS = new DaliSyncSteps[] { DaliSyncSteps.CHECK_FOR_UNKNOWN, DaliSyncSteps.POLL_KNOWN, DaliSyncSteps.DISCOVER_KNOWN_TYPE_INFO, DaliSyncSteps.DISCOVER_KNOWN_FULL_INFO, DaliSyncSteps.DISCOVER_STATUS_INFO_ECG, DaliSyncSteps.GET_KNOWN_TYPE_INFO_ECG, DaliSyncSteps.GET_COMMON_PARAMS_ECG, DaliSyncSteps.GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.GET_SCENE_VALUES_ECG, DaliSyncSteps.GET_LED_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_STATUS_ECG, DaliSyncSteps.READ_GATEWAY_EXT_QUICK, DaliSyncSteps.READ_GATEWAY_EXT_LINE, DaliSyncSteps.READ_GATEWAY_EXT_ECG };
        // Exactly the last three entries of QUICK_STEPS. It is written out as its own literal
        // rather than copied, so editing one list does not change the other.
        EXT_ONLY_STEPS = new DaliSyncSteps[] { DaliSyncSteps.READ_GATEWAY_EXT_QUICK, DaliSyncSteps.READ_GATEWAY_EXT_LINE, DaliSyncSteps.READ_GATEWAY_EXT_ECG };
        // QUICK's first twelve steps, with BROKEN, MISSING and CONFLICTING inserted after
        // POLL_KNOWN and with no gateway reads.
        DALI_ONLY_STEPS = new DaliSyncSteps[] { DaliSyncSteps.CHECK_FOR_UNKNOWN, DaliSyncSteps.POLL_KNOWN, DaliSyncSteps.BROKEN, DaliSyncSteps.MISSING, DaliSyncSteps.CONFLICTING, DaliSyncSteps.DISCOVER_KNOWN_TYPE_INFO, DaliSyncSteps.DISCOVER_KNOWN_FULL_INFO, DaliSyncSteps.DISCOVER_STATUS_INFO_ECG, DaliSyncSteps.GET_KNOWN_TYPE_INFO_ECG, DaliSyncSteps.GET_COMMON_PARAMS_ECG, DaliSyncSteps.GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.GET_SCENE_VALUES_ECG, DaliSyncSteps.GET_LED_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_STATUS_ECG };
        // Eighteen steps, ending with a single READ_GATEWAY_EXT_FULL in place of the QUICK, LINE
        // and ECG gateway reads. It must be assigned before the COMBINED copy below reads it.
        FULL_STEPS = new DaliSyncSteps[] { DaliSyncSteps.POLL_KNOWN, DaliSyncSteps.BROKEN, DaliSyncSteps.MISSING, DaliSyncSteps.CONFLICTING, DaliSyncSteps.DISCOVER_KNOWN_TYPE_INFO, DaliSyncSteps.DISCOVER_KNOWN_FULL_INFO, DaliSyncSteps.DISCOVER_STATUS_INFO_ECG, DaliSyncSteps.GET_KNOWN_TYPE_INFO_ECG, DaliSyncSteps.GET_COMMON_PARAMS_ECG, DaliSyncSteps.GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.GET_SCENE_VALUES_ECG, DaliSyncSteps.DISCOVER_GTIN_SERIAL_ECG, DaliSyncSteps.GET_GTIN_ECG, DaliSyncSteps.GET_SERIAL_ECG, DaliSyncSteps.GET_LED_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_STATUS_ECG, DaliSyncSteps.READ_GATEWAY_EXT_FULL };
        // Allocates FULL's length plus 2 (18 + 2 = 20) and copies FULL into indices 2..19, leaving
        // 0 and 1 for the two reset steps set next. The assignment inside the call is what fills
        // the final field.
        System.arraycopy(FULL_STEPS, 0, COMBINED_STEPS = new DaliSyncSteps[DaliSyncStepSets.FULL_STEPS.length + 2], 2, DaliSyncStepSets.FULL_STEPS.length);
        DaliSyncStepSets.COMBINED_STEPS[0] = DaliSyncSteps.RESET_BROADCAST;
        DaliSyncStepSets.COMBINED_STEPS[1] = DaliSyncSteps.FACTORY_RESET_GATEWAY;
        // Thirteen steps. This list is the base of COND_EXTENDED and RESCAN_FAULT, so it must be
        // assigned before the two copies below.
        COND_QUICK_STEPS = new DaliSyncSteps[] { DaliSyncSteps.POLL_FINISH_DISCOVER_KNOWN_FULL_INFO, DaliSyncSteps.MISSING, DaliSyncSteps.ADDRESS_UNKNOWN, DaliSyncSteps.COND_DISCOVER_KNOWN_TYPE_INFO, DaliSyncSteps.COND_DISCOVER_KNOWN_FULL_INFO, DaliSyncSteps.BROKEN, DaliSyncSteps.CONFLICTING, DaliSyncSteps.GET_KNOWN_TYPE_INFO_ECG, DaliSyncSteps.COND_GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_PARAMS_ECG, DaliSyncSteps.COND_BROKEN_GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.COND_BROKEN_GET_EMERGENCY_STATUS_ECG, DaliSyncSteps.READ_GATEWAY_EXT_COND_QUICK };
        // COND_EXTENDED is COND_QUICK at indices 0..12 plus GET_COMMON_PARAMS_ECG appended at
        // index 13, which is COND_QUICK's length.
        System.arraycopy(COND_QUICK_STEPS, 0, COND_EXTENDED_STEPS = new DaliSyncSteps[DaliSyncStepSets.COND_QUICK_STEPS.length + 1], 0, DaliSyncStepSets.COND_QUICK_STEPS.length);
        DaliSyncStepSets.COND_EXTENDED_STEPS[DaliSyncStepSets.COND_QUICK_STEPS.length] = DaliSyncSteps.GET_COMMON_PARAMS_ECG;
        // Shifts COND_QUICK one place right, into indices 1..13, so that RESCAN can go first at
        // index 0; the result is 14 long.
        System.arraycopy(COND_QUICK_STEPS, 0, RESCAN_FAULT_STEPS = new DaliSyncSteps[DaliSyncStepSets.COND_QUICK_STEPS.length + 1], 1, DaliSyncStepSets.COND_QUICK_STEPS.length);
        DaliSyncStepSets.RESCAN_FAULT_STEPS[0] = DaliSyncSteps.RESCAN;
        // This list and the next are standalone literals built from no other list.
        REFRESH_STATUS_STEPS = new DaliSyncSteps[] { DaliSyncSteps.DISCOVER_STATUS_INFO_ECG, DaliSyncSteps.GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.GET_EMERGENCY_STATUS_ECG };
        RETRIEVE_RECONCILE_STEPS = new DaliSyncSteps[] { DaliSyncSteps.COND_UNREAD_GET_COMMON_READ_ONLY_PARAMS_ECG, DaliSyncSteps.COND_UNREAD_GET_EMERGENCY_PARAMS_ECG, DaliSyncSteps.COND_UNREAD_GET_LED_PARAMS_ECG, DaliSyncSteps.COND_UNREAD_DISCOVER_GTIN_SERIAL_ECG, DaliSyncSteps.COND_UNREAD_GET_GTIN_ECG, DaliSyncSteps.COND_UNREAD_GET_SERIAL_ECG };
    }
}
