package com.brinono.cgate.cbus.app;

/**
 * One group moved by a learn: the group address a unit had before and the one it has now.
 */
public class LearnDifference {

    public int sourceGroup;

    public int targetGroup;

    /**
     * Equal values are kept as given; the map drops them before they get here.
     */
    public LearnDifference(int sourceGroup, int targetGroup) {
        this.sourceGroup = sourceGroup;
        this.targetGroup = targetGroup;
    }

    /**
     * For example, a source of 5 and a target of 9 print as "5->9".
     */
    public String toString() {
        return Integer.toString(sourceGroup) + "->" + Integer.toString(targetGroup);
    }
}
