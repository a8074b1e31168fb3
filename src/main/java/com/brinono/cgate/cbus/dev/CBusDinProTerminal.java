/*
 * Represents one output channel of a DIN output unit. updateLevel merges the channel's own group
 * value with the logic groups chosen by logicAssignment, then lets the unit's computeScore turn
 * the result into level2. The unit sets logicAssignment through setLevelInternal, levels through
 * setLevel, and current readings through onLevelEvent, which the Current property reports.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusUnit;

import unnamed.AttributeGetter;
import unnamed.IntegerSetting;
import unnamed.OutputState;

public class CBusDinProTerminal extends CBusTerminal {
    private int reserved;
    /**
     * The low four bits select logic groups, and bit 128 turns on ramping, which switches the
     * merge from minimum to maximum.
     */
    private int logicAssignment = 0;
    private int level2 = 0;
    private int maxLevel = 255;
    private int currentSense = 0;
    private boolean hasCurrentSense = false;

    /**
     * The signature name uses address + 1, so terminal index 0 is named 1; all 16 group slots
     * start at 255.
     */
    public CBusDinProTerminal(CBusUnit unit, int address) {
        this.attributes.add(this.currentParam);
        this.unit = unit;
        this.address = address;
        this.signature.setName(address + 1, unit, true);

        for (int index = 0; index < 16; ++index) {
            this.groups[index] = 255;
        }

    }

    @Override
    public final int getCurrentLevel() throws CBusDeviceException {
        this.updateLevel();
        return this.level2;
    }

    @Override
    public final void setLevel(int level) {
        this.level2 = level;
        this.notifyChanged();
    }

    @Override
    public final synchronized void updateLevel() throws CBusDeviceException {
        OutputState group;
        if ((group = this.unit.getGroup(this.address)) == null) {
            throw new CBusDeviceException();
        } else {
            int result = group.getValue();
            int mask = this.logicAssignment & 15;
            this.ramping = (this.logicAssignment & 128) != 0;

            // Combine with the logic groups 12..15 selected by the low four bits.
            for (int index = 0; index < 4; ++index) {
                if ((mask & 1) != 0) {
                    OutputState logicGroup;
                    if ((logicGroup = this.unit.getGroup(index + 12)) == null) {
                        throw new CBusDeviceException();
                    }

                    if (logicGroup != null) {
                        int logicLevel = logicGroup.getValue();
                        if (this.ramping) {
                            if (logicLevel > result) {
                                result = logicLevel;
                            }
                        } else if (logicLevel < result) {
                            result = logicLevel;
                        }
                    }
                }

                mask >>>= 1;
            }

            this.level2 = this.unit.computeScore(this.level2, result, this.rate, this.maxLevel);
            this.notifyChanged();
        }
    }

    @Override
    public final void notifyChanged() {
    }

    @Override
    public final void onLevelEvent(int sense) {
        this.currentSense = sense;
        this.hasCurrentSense = true;
    }

    @Override
    public final int getMaxLevel() {
        return this.hasCurrentSense ? this.currentSense : -1;
    }

    /**
     * Returns true only on a change, which readLogicAssignments uses to count changes.
     */
    final boolean setLevelInternal(int assignment) {
        if (this.logicAssignment != assignment) {
            this.logicAssignment = assignment;
            return true;
        } else {
            return false;
        }
    }

    @Override
    final String getGroupsText() {
        String text;
        return (text = "") != null && "".length() > 1 ? text.substring(0, text.length() - 1) : text;
    }

    /**
     * Initialized at declaration so the constructor can add it first. It reports getMaxLevel, so
     * -1 means no reading yet.
     */
    IntegerSetting currentParam = new IntegerSetting("Current", "Current flowing in this terminal", 2, 8, new AttributeGetter() {
        @Override
        public String get() {
            return Integer.toString(getMaxLevel());
        }
    }, 0, -1, Integer.MAX_VALUE);
}
