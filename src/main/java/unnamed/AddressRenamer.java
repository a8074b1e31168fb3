package unnamed;

/**
 * Rewrites a network address (e.g. a bridge's "254/56/10") after a network is renamed: every
 * path element equal to the old name becomes the new name.
 */
public final class AddressRenamer {

    /**
     * Only whole path elements are compared. Renaming "A" to "B" turns "//A/254" into "//B/254",
     * but "A1" stays as it is. A null argument returns the address unchanged.
     */
    public static String rename(String oldName, String newName, String address) {
        if (address == null || oldName == null || newName == null) {
            return address;
        }
        // The -1 limit keeps empty elements, so the leading "//" survives: "//A/254" splits into
        // "", "", "A" and "254".
        String[] parts = address.split("/", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                sb.append('/');
            }
            sb.append(parts[i].equals(oldName) ? newName : parts[i]);
        }
        return sb.toString();
    }
}
