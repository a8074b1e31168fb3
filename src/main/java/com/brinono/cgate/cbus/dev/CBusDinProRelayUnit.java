/*
 * Relay form of the DIN output unit: it adds a RestrikeTimingActive property driven by extraFlag,
 * turns any level that reaches the threshold into full on, and sets each terminal's power from its
 * rate.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;

import unnamed.AttributeGetter;
import unnamed.BooleanConfigProperty;

public class CBusDinProRelayUnit extends CBusDinProOutputUnit {
    public CBusDinProRelayUnit(CBusNetwork network, int address, String name, String unitType, int model, int outputCount, int options) {
        super(network, address, name, unitType, model, outputCount, options);
        this.attributes.add(this.restrikeTimingActive);
    }

    public CBusDinProRelayUnit(int address, CBusNetwork network, int outputCount, String unitType) {
        super(address, network, outputCount, unitType);
        this.attributes.add(this.restrikeTimingActive);
    }

    /**
     * Unless the held-level rule applies, outputs are all or nothing. Threshold 10 with level 50
     * gives 255 and level 5 gives 0, while level 0 gives 0 even with threshold 0.
     */
    @Override
    public final int computeScore(int current, int level, int threshold, int maximum) {
        if (!this.supportsDimming() && (this.flags & 4) != 0) {
            return current;
        } else if (level < threshold) {
            return 0;
        } else {
            return level > 0 ? 255 : 0;
        }
    }

    /**
     * Power is the terminal's powerValue when its level is at or above its rate, and 0 otherwise.
     */
    @Override
    public final void onLevelChanged(int index) {
        if (this.terminals[index].level >= this.terminals[index].rate) {
            this.terminals[index].power = this.terminals[index].powerValue.longValue();
        } else {
            this.terminals[index].power = 0L;
        }
    }

    /**
     * Field initializer, so the property exists before either constructor body adds it to
     * attributes.
     */
    BooleanConfigProperty restrikeTimingActive = new BooleanConfigProperty("RestrikeTimingActive", "Flag indicating that the unit has active restrike timing.", 2, 8, new AttributeGetter() {
        @Override
        public String get() {
            return Boolean.toString(extraFlag != 0);
        }
    }, false);

}
