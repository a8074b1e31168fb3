/*
 * Holds one MMI entry per unit address and builds sorted comma-separated address lists and an
 * error count from them.
 */
package com.brinono.cgate.cbus.core;

import java.util.HashMap;
import java.util.Map;

import unnamed.MmiEntry;

/**
 * The MMI state of every unit address that reported, by address.
 */
public class MMIResultMap extends HashMap<Integer, MmiEntry> {

    public final String getUnitAddresses() {
        StringBuilder sb = new StringBuilder();
        // A TreeSet copy sorts the addresses in ascending order, since HashMap order is
        // unspecified; an empty map yields an empty string.
        for (Integer addr : new java.util.TreeSet<Integer>(keySet())) {
            sb.append(sb.length() == 0 ? "" : ",").append(addr);
        }
        return sb.toString();
    }

    public final int getErrorCount() {
        int n = 0;
        for (MmiEntry e : values()) {
            if (e.isError()) {
                n++;
            }
        }
        return n;
    }

    public final String getErrorAddresses() {
        StringBuilder sb = new StringBuilder();
        // The sorted copy means errors at addresses 7 and 2 give "2,7".
        for (Map.Entry<Integer, MmiEntry> e : new java.util.TreeMap<Integer, MmiEntry>(this).entrySet()) {
            if (e.getValue().isError()) {
                sb.append(sb.length() == 0 ? "" : ",").append(e.getKey());
            }
        }
        return sb.toString();
    }
}
