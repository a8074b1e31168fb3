package com.brinono.cgate.cbus.app;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The group addresses that units changed in a learn, collected over all units of an application.
 */
public class LearnDifferenceMap {

    /**
     * Kept in insertion order. A pair is unique only as both fields together.
     */
    private Vector differences = new Vector();

    /**
     * Records that a unit's group slot held sourceGroup and now holds targetGroup. Unchanged slots
     * and pairs already recorded are not added.
     */
    public final void put(int sourceGroup, int targetGroup) {
        // Unchanged slots carry no information for the tag update, so they are skipped.
        if (sourceGroup == targetGroup)
            return;
        // This is a linear scan over all recorded pairs for every put.
        for (Enumeration e = differences.elements(); e.hasMoreElements();) {
            LearnDifference d = (LearnDifference)e.nextElement();
            if (d.sourceGroup == sourceGroup && d.targetGroup == targetGroup)
                return;
        }
        differences.addElement(new LearnDifference(sourceGroup, targetGroup));
    }

    /**
     * This returns the field itself, so changes made by a caller change this map.
     */
    public final Vector getDifferences() {
        return differences;
    }

    public String toString() {
        return differences.toString();
    }
}
