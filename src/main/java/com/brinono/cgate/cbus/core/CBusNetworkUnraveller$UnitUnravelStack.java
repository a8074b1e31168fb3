package com.brinono.cgate.cbus.core;

import java.util.ArrayList;

/**
 * The addresses one level of an unravel is clearing, linked to those of the levels above it.
 */
class CBusNetworkUnraveller$UnitUnravelStack {
    private final CBusNetworkUnraveller$UnitUnravelStack parent;
    private final ArrayList<Integer> addresses = new ArrayList<Integer>();

    /**
     * The unraveller argument is not kept. A null parent marks the top level and ends the walk in
     * contains.
     */
    CBusNetworkUnraveller$UnitUnravelStack(CBusNetworkUnraveller unraveller, CBusNetworkUnraveller$UnitUnravelStack parent) {
        this.parent = parent;
    }

    /**
     * Duplicates are kept, which does not change what contains reports.
     */
    final void add(int address) {
        addresses.add(address);
    }

    /** True when this level or one above it is clearing the address. */
    final boolean contains(int address) {
        return addresses.contains(address) || (parent != null && parent.contains(address));
    }
}
