package com.brinono.cgate.cbus.dev;

/**
 * An output terminal of a wireless I/O unit.
 */
public class WirelessTerminal extends CBusTerminal
{
    /**
     * The wireless unit owns the terminal; index is passed unchanged.
     */
    public WirelessTerminal(CBusWirelessIOUnit unit, int index)
    {
        super(unit, index);
    }
}
