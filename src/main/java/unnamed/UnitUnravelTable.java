package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkUnraveller;

import java.util.TreeMap;

/**
 * The unravel state of every unit address of a network.
 */
public class UnitUnravelTable {
    public final TreeMap<Integer, UnitUnravelInfo> entries = new TreeMap<Integer, UnitUnravelInfo>();

    /**
     * The unraveller is accepted but not kept.
     */
    public UnitUnravelTable(CBusNetworkUnraveller unraveller) {
        // Every address from 0 to MAX_UNITS - 1 gets an entry up front, so later lookups never
        // create one.
        for (int i = 0; i < CBusBaseNetwork.MAX_UNITS; i++) {
            entries.put(i, new UnitUnravelInfo(i));
        }
    }

    /** The entry of the address, or null outside 0..255. */
    public final UnitUnravelInfo get(int address) {
        return entries.get(address);
    }

    /**
     * Takes the serial number of each unit the network holds as the database of where units
     * belong.
     */
    public final void loadDatabase(CBusBaseNetwork network) {
        for (UnitUnravelInfo info : entries.values()) {
            // Every address is cleared first, so reloading drops serials of units no longer held.
            info.databaseSerial = null;
            // network.units must have at least MAX_UNITS entries.
            if (network.units[info.address] != null) {
                String serial = network.units[info.address].getSerialNumber();
                int dot = serial == null ? -1 : serial.indexOf('.');
                // Needs the form "a.b", e.g. "123.45" gives SerialNumber(123, 45). No dot, a
                // leading dot or "0.0" means no serial. Non-digits throw NumberFormatException.
                if (dot > 0 && !serial.equals("0.0")) {
                    info.databaseSerial = new SerialNumber(Long.parseLong(serial.substring(0, dot)), Long.parseLong(serial.substring(dot + 1)));
                }
            }
        }
    }

    /** The address the database keeps the serial number at, or -1. */
    public static int findDatabaseAddress(UnitUnravelTable table, SerialNumber serial) {
        for (UnitUnravelInfo info : table.entries.values()) {
            // A null serial never matches. If a serial is held twice, the lowest address wins
            // because the TreeMap is ordered.
            if (serial != null && serial.equals(info.databaseSerial)) {
                return info.address;
            }
        }
        return -1;
    }

    /** A free address that the database keeps for no unit either, or null. */
    public final UnitUnravelInfo findFreeDatabaseAddress(boolean onUnitPort) {
        // Returns the lowest such address. onUnitPort is not used.
        for (UnitUnravelInfo info : entries.values()) {
            if (isFree(info) && info.databaseSerial == null) {
                return info;
            }
        }
        return null;
    }

    /** An address no unit answers at and none has been moved to, or null. */
    public final UnitUnravelInfo findFreeAddress(boolean onUnitPort) {
        // Returns the lowest free address. onUnitPort is not used.
        for (UnitUnravelInfo info : entries.values()) {
            if (isFree(info)) {
                return info;
            }
        }
        return null;
    }

    private static boolean isFree(UnitUnravelInfo info) {
        // Free means: not a system unit, not kept clear, not settled, no scan pending, and MMI
        // data of 0.
        return !info.systemUnit && !info.keepClear && !info.settled && !info.scanPending && info.mmiStatus.getData() == 0;
    }
}
