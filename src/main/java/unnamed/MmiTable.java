/*
 * Keeps one UnitEntry per unit address, 0 to 255, all created in the constructor; load fills them
 * from an MMI answer, and the counts and address lists read them back.
 */
package unnamed;

/**
 * The unit table of a network: one entry per unit address, filled from the unit MMI.
 */
public final class MmiTable {

    public final UnitEntry[] entries = new UnitEntry[256];

    public MmiTable() {
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new UnitEntry();
        }
    }

    public final synchronized void load(MMIResult result) {
        for (int i = 0; i < entries.length; i++) {
            // result.data must hold at least 256 codes; code 3 also sets duplicate, which
            // errorCount and errorAddresses read.
            entries[i].mmi = result.data[i];
            entries[i].duplicate = result.data[i] == 3;
        }
    }

    public final int unitCount() {
        int n = 0;
        for (UnitEntry e : entries) {
            if (e.isPresent()) {
                n++;
            }
        }
        return n;
    }

    public final int errorCount() {
        int n = 0;
        for (UnitEntry e : entries) {
            if (e.duplicate) {
                n++;
            }
        }
        return n;
    }

    public final String unitAddresses() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isPresent()) {
                // The comma goes only between entries, so present units 3, 7 and 12 give "3,7,12".
                sb.append(sb.length() == 0 ? "" : ",").append(i);
            }
        }
        return sb.toString();
    }

    public final String errorAddresses() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].duplicate) {
                sb.append(sb.length() == 0 ? "" : ",").append(i);
            }
        }
        return sb.toString();
    }
}
