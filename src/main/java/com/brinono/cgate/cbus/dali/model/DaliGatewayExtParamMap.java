/*
 * Holds a local image of a DALI gateway's extended parameter bytes for addresses 256 to 11375,
 * each stored at index address minus 256 in parallel arrays. values keeps the bytes known from the
 * gateway, targetValues the bytes to write, defined flags addresses that are never marked dirty,
 * and dirty the addresses waiting to be written; -1 in either value array means unset. Reads go
 * through an ExtParamReader over address ranges. For writes, updateDirtyFlags fills dirty,
 * getDirtyWriteChunks groups dirty entries into chunks, and DirtyChunkWriter sends them to the
 * gateway.
 */
package com.brinono.cgate.cbus.dali.model;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.dali.model.ext.ExtProxy;
import com.brinono.cgate.cbus.dali.model.ext.model.ConfigVersion;
import com.brinono.cgate.cbus.dali.session.DaliSessionOidType;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.ImmutablePair;

import unnamed.ChunkLayout;
import unnamed.ExtParamReader;
import unnamed.DaliSessionListener;
import unnamed.DirtyChunkBuilder;
import unnamed.DirtyChunkWriter;
import unnamed.BitUtil;
import unnamed.FlagDecoder;

public class DaliGatewayExtParamMap extends DaliSessionOidType {
    public static final int START_EXT_ADDRESS = 256;

    /**
     * Used as an exclusive end: the arrays hold END minus START entries, so the highest stored
     * address is 11375, while addressToIndex still accepts 11376 so it can close a range in
     * Arrays.fill.
     */
    public static final int END_EXT_ADDRESS = 11376;

    private int reservedA;
    private int reservedB;

    /**
     * Matches the literal -1 that marks an unset entry in values and targetValues throughout the
     * class.
     */
    public static final int UNSET_BYTE = -1;

    private int[] values;
    private boolean[] defined;
    /**
     * Bytes queued for writing; an entry that is -1 is never marked dirty.
     */
    private int[] targetValues;
    private boolean[] dirty;
    /**
     * Set and read only through the static setDirtyChunks and dirtyChunksOf accessors.
     */
    private Map<Integer, List<Integer>> dirtyChunks;
    private final ExtProxy proxy;

    /**
     * Accepts both bounds, so 256 maps to 0 and 11376 maps to 11120, which is one past the last
     * array slot and only valid as an exclusive end.
     */
    public static int addressToIndex(int address) {

        if (address < START_EXT_ADDRESS) {
            throw new IndexOutOfBoundsException("address is too low");
        }
        if (address > END_EXT_ADDRESS) {
            throw new IndexOutOfBoundsException("address is too high");
        }
        return address - START_EXT_ADDRESS;
    }

    private int indexToAddress(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index is too low");
        }
        // Allows index equal to the array length, giving 11376, the exclusive end address.
        if (index > values.length) {
            throw new IndexOutOfBoundsException("index is too high");
        }
        return index + START_EXT_ADDRESS;
    }

    private static int[] toIntArray(final List<Integer> list) {

        // Each element is unboxed, so a null element throws a NullPointerException.
        int [] ints = new int[list.size()];
        int i = 0;
        for (Integer n : list) { ints[i++] = n; }
        return ints;
    }

    public DaliGatewayExtParamMap() {
        // Every array is sized to the whole address space, so array indexes and addressToIndex
        // results line up one to one.
        this.values = new int[END_EXT_ADDRESS - START_EXT_ADDRESS];
        this.defined = new boolean[END_EXT_ADDRESS - START_EXT_ADDRESS];
        this.targetValues = new int[END_EXT_ADDRESS - START_EXT_ADDRESS];
        this.dirty = new boolean[END_EXT_ADDRESS - START_EXT_ADDRESS];
        this.dirtyChunks = null;
        // values and targetValues are set to unset before initFlags runs, so each
        // getValueOrDefault call there falls back to 255 and every target in 7424 to 7935 stays -1
        // rather than 0, leaving those addresses defined.
        Arrays.fill(this.values, addressToIndex(START_EXT_ADDRESS), addressToIndex(END_EXT_ADDRESS), -1);
        resetTargetValues(START_EXT_ADDRESS, END_EXT_ADDRESS);
        this.defined[addressToIndex(557)] = true; // ext addr 557
        // Fill ends are exclusive, so 644 to 768 covers 644 to 767, as noted.
        Arrays.fill(this.defined, addressToIndex(644), addressToIndex(768), true); // ext addrs 644 - 767
        Arrays.fill(this.defined, addressToIndex(6976), addressToIndex(7040), true); // ext addrs 6976 - 7039
        Arrays.fill(this.defined, addressToIndex(8616), addressToIndex(8800), true); // ext addrs 8616 - 8799
        this.defined[addressToIndex(612)] = true; // ext addr 0x264
        this.defined[addressToIndex(613)] = true; // ext addr 0x265
        Arrays.fill(this.defined, addressToIndex(592), addressToIndex(608), true); // ext addrs 592 - 607
        Arrays.fill(this.defined, addressToIndex(8816), addressToIndex(11376), true); // ext addrs 8816 - 11375
        markChunkValidity();
        initFlags();
        // Created last so the proxy receives a map whose arrays and flags are already set up.
        this.proxy = new ExtProxy(this);
    }

    /**
     * Sets the same fixed ranges as the constructor, then repeats the per-chunk marking.
     */
    private void markFixedDefinitions() {
        this.defined[addressToIndex(557)] = true;
        Arrays.fill(this.defined, addressToIndex(644), addressToIndex(768), true);
        Arrays.fill(this.defined, addressToIndex(6976), addressToIndex(7040), true);
        Arrays.fill(this.defined, addressToIndex(8616), addressToIndex(8800), true);
        this.defined[addressToIndex(612)] = true;
        this.defined[addressToIndex(613)] = true;
        Arrays.fill(this.defined, addressToIndex(592), addressToIndex(608), true);
        Arrays.fill(this.defined, addressToIndex(8816), addressToIndex(11376), true);
        markChunkValidity();
    }

    /**
     * For each of the 2 by 97 chunk positions from ChunkLayout, marks the chunk's base address
     * plus 7 and plus 10 through plus 31 as defined; a layout address that maps out of range
     * throws IndexOutOfBoundsException.
     */
    private void markChunkValidity() {
        final ChunkLayout layout = new ChunkLayout();
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 97; ++j) {
                final int topAddress = layout.getChunkAddress(i, j);
                this.defined[addressToIndex(topAddress + 7)] = true;
                Arrays.fill(this.defined, addressToIndex(topAddress + 10), addressToIndex(topAddress + 32), true);
            }
        }
    }


    /**
     * One ConfigVersion object is filled twice, so the second pair of setters overwrites the
     * first; it returns null when neither pair passes isValid.
     */
    public final ConfigVersion detectConfigVersion() {

        // try the target values first
        final ConfigVersion version = new ConfigVersion();
        version.setMajor(getTargetValue(START_EXT_ADDRESS));
        version.setMinor(getTargetValue(START_EXT_ADDRESS + 1));
        if (version.isValid()) {
            return version;
        }

        // then the current values
        version.setMajor(getValue(START_EXT_ADDRESS));
        version.setMinor(getValue(START_EXT_ADDRESS + 1));
        if (version.isValid()) {
            return version;
        }

        return null;
    }


    /**
     * Recomputes the defined flags that depend on the stored bytes and does, in one pass, the work
     * of initControlFlags, initChannelFlags, clearUnsetTargetFlags and setVersionFlags. Entries
     * are only switched by these rules and the ranges set elsewhere are not touched, so
     * updateDirtyFlags can call it again after the bytes change.
     */
    private void initFlags() {
        // 255 cast to byte becomes -1, so an unset byte at 521 decodes as FlagDecoder's result for
        // an all-ones byte.
        final boolean[] flags = FlagDecoder.decode((byte)this.getValueOrDefault(521, 255));
        this.defined[addressToIndex(554)] = flags[0];
        this.defined[addressToIndex(555)] = flags[1];
        this.defined[addressToIndex(636)] = true;
        // 636 stays defined only when 632 resolves to something other than 255 and flags[2] is
        // true.
        if (this.getValueOrDefault(632, 255) == 255) {
            this.defined[addressToIndex(636)] = false;
        }
        if (!flags[2]) {
            this.defined[addressToIndex(636)] = false;
        }
        Arrays.fill(this.defined, addressToIndex(616), addressToIndex(632), true);
        for (int i = 0; i < 16; ++i) {
            // Channel i reads the odd address 523 plus 2i, so i = 3 checks 529 and controls 619;
            // an unset byte resolves to 255.
            if (!BitUtil.isBitSet(this.getValueOrDefault(522 + (i << 1) + 1, 255), 2)) {
                this.defined[addressToIndex(616 + i)] = false;
            }
        }
        Arrays.fill(this.defined, addressToIndex(7424), addressToIndex(7936), true);
        for (int i = 7424; i < 7936; ++i) {
            // Only an explicit target of 0 clears the flag; a target of -1 leaves the address
            // defined.
            if (this.getTargetValue(i) == 0) {
                this.defined[addressToIndex(i)] = false;
            }
        }
        final ConfigVersion version = this.detectConfigVersion();
        boolean hasT4X28Checkbox = false;
        // Versions above 1.5 pass, so 1.6 and 2.0 set the flag and 1.5 or a null version do not.
        if (version != null && (version.getMajor() > 1 || (version.getMajor() == 1 && version.getMinor() > 5))) {
            hasT4X28Checkbox = true;
        }
        final boolean invalidWriteCheckbox = !hasT4X28Checkbox;
        final ChunkLayout layout = new ChunkLayout();
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 97; ++j) {
                final int topAddress = layout.getChunkAddress(i, j);
                // With a newer version each chunk's base plus 6 can become dirty; otherwise it is
                // defined and never written.
                this.defined[addressToIndex(topAddress + 6)] = invalidWriteCheckbox;
            }
        }
    }

    /**
     * Target first, then the gateway value, then the default; for example a target of -1 with a
     * value of 7 gives 7.
     */
    private int getValueOrDefault(final int address, final int defaultValue) {


        int value = this.getTargetValue(address);
        if (value == -1) {
            value = this.getValue(address);
        }
        if (value == -1) {
            value = defaultValue;
        }
        return value;
    }

    private void initControlFlags() {
        final boolean[] flags = FlagDecoder.decode((byte) this.getValueOrDefault(521, 255));
        defined[addressToIndex(554)] = flags[0];
        defined[addressToIndex(555)] = flags[1];
        defined[addressToIndex(636)] = true;
        if (getValueOrDefault(632, 255) == 255) {
            defined[addressToIndex(636)] = false;
        }
        if (!flags[2]) {
            defined[addressToIndex(636)] = false;
        }
    }

    private void clearUnsetTargetFlags() {
        Arrays.fill(this.defined, addressToIndex(7424), addressToIndex(7936), true);
        for (int i = 7424; i < 7936; ++i) {
            if (this.getTargetValue(i) == 0) {
                this.defined[addressToIndex(i)] = false;
            }
        }
    }

    private void initChannelFlags() {
        Arrays.fill(this.defined, addressToIndex(616), addressToIndex(632), true);
        for (int i = 0; i < 16; ++i) {
            if (!BitUtil.isBitSet(this.getValueOrDefault(522 + (i << 1) + 1, 255), 2)) {
                this.defined[addressToIndex(616 + i)] = false;
            }
        }
    }

    private void setVersionFlags(final ConfigVersion version) {
        boolean hasT4X28Checkbox = false;
        if (version != null &&
            (version.getMajor() > 1 ||
             (version.getMajor() == 1 && version.getMinor() > 5))) {
            hasT4X28Checkbox = true;
        }
        final boolean invalidWriteCheckbox = !hasT4X28Checkbox;
        final ChunkLayout layout = new ChunkLayout();
        for (int i = 0; i < 2; ++i) {
            for (int j = 0; j < 97; ++j) {
                final int topAddress = layout.getChunkAddress(i, j);
                defined[addressToIndex(topAddress + 6)] = invalidWriteCheckbox;
            }
        }
    }

    // resets the whole range, whatever the arguments
    private void resetValues(final int start, final int end) {
        Arrays.fill(this.values, addressToIndex(START_EXT_ADDRESS), addressToIndex(END_EXT_ADDRESS), -1);
    }

    /**
     * start is inclusive and end exclusive, so passing END_EXT_ADDRESS clears up to 11375.
     */
    public final void resetTargetValues(final int start, final int end) {
        Arrays.fill(this.targetValues, addressToIndex(start), addressToIndex(end), -1);
    }

    public int getValue(final int address) {
        return this.values[addressToIndex(address)];
    }

    public final int[] getValues(final int address, final int length) {

        final int index = addressToIndex(address);
        // Returns a copy; Arrays.copyOfRange pads with zeros when the range runs past the last
        // slot.
        return Arrays.copyOfRange(this.values, index, index + length);
    }

    public void setValue(final int address, final int value) {
        // The value is stored as given; nothing checks that it is a byte or -1.
        this.values[addressToIndex(address)] = value;
    }

    // target values are the values to be written; -1 means unset

    public int getTargetValue(final int address) {
        return this.targetValues[addressToIndex(address)];
    }
    public void setTargetValue(final int address, final int value) {
        this.targetValues[addressToIndex(address)] = value;
    }
    public final void clearTargetValue(final int address) {
        this.targetValues[addressToIndex(address)] = -1;
    }
    public final int[] getTargetValues(final int address, final int length) {

        final int index = addressToIndex(address);
        return Arrays.copyOfRange(this.targetValues, index, index + length);
    }
    public final void setTargetValues(final int address, final int[] values, final int length) {
        final int index1 = addressToIndex(address);
        // bounds check for the end address
        addressToIndex(address + length);
        System.arraycopy(values, 0, this.targetValues, index1, length);
    }

    public final void syncAll(DaliSessionListener observer, CBusDaliGateway gateway) throws com.brinono.cgate.sys.expose.ParameterException {
        this.syncRanges(observer, gateway, Arrays.asList(new ImmutablePair<Integer, Integer>(START_EXT_ADDRESS, END_EXT_ADDRESS)));
    }

    /**
     * Runs every step of GlobalConfig synchronously in order until none remain. Each pair gives an
     * address range.
     */
    public final void syncRanges(DaliSessionListener observer, CBusDaliGateway gateway,List<ImmutablePair<Integer, Integer>> ranges) throws com.brinono.cgate.sys.expose.ParameterException {
        // The reader owns the stepping; any exception from runNextStep ends the loop and reaches
        // the caller.
        final ExtParamReader settings = new ExtParamReader(this, observer, gateway, ranges);
        while (settings.hasNextStep()) {
            settings.runNextStep();
        }
    }

    public final  ExtParamReader createSettings(DaliSessionListener observer, CBusDaliGateway gateway) {
        // Returns the reader before any step runs, so the caller decides when to call each step.
        return new ExtParamReader(this, observer, gateway, Arrays.asList(new ImmutablePair<Integer, Integer>(START_EXT_ADDRESS, END_EXT_ADDRESS)));
    }

    public final void writeDirtyChunks(DaliSessionListener observer, CBusDaliGateway gateway) throws CBusCommandException {
        // writes only the dirty chunks

        final DirtyChunkWriter writer = new DirtyChunkWriter(this, observer, gateway);
        // prepareDirtyChunks is called before the loop here, whereas createDirtyChunkWriter
        // returns a writer on which it has not been called.
        writer.prepareDirtyChunks();
        while (writer.hasPendingChunks()) {
            writer.writeNextChunk();
        }
    }

    public final DirtyChunkWriter createDirtyChunkWriter(DaliSessionListener observer, CBusDaliGateway gateway) throws CBusCommandException {
        return new DirtyChunkWriter(this, observer, gateway);
    }



    public final void updateDirtyFlags() {
        // Clearing first means an address that is now in sync or defined loses its earlier dirty
        // mark.
        Arrays.fill(dirty, false);
        // Rerun because defined depends on the current bytes at 521, 523 to 553, 632, 7424 to 7935
        // and the version bytes.
        initFlags();
        for (int i = 0; i < targetValues.length; ++i) {
            int val = values[i];
            int tval = targetValues[i];
            // Example: value 10 with target 12 on an undefined address becomes dirty; target -1,
            // target equal to value, or a defined address stays clean.
            if (defined[i] || val == tval || tval == -1) {
                continue;
            }
            // Dirty because it's not flagged, the target differs from the value, and the target is set.
            dirty[i] = true;
        }
    }

    /**
     * Builds chunks from the dirty array that updateDirtyFlags fills, using a DirtyChunkBuilder
     * given 12 and 4 as its limits, and returns a read-only view of the builder's chunk map.
     */
    @JsonIgnore
    public Map<Integer, List<Integer>> getDirtyWriteChunks() {

        DirtyChunkBuilder builder = new DirtyChunkBuilder(this, 12, 4);
        boolean[] dirty = this.dirty;
        int[] target = this.targetValues;

        for (int i = 0; i < dirty.length; i++) {
            if (dirty[i]) {
                // A dirty entry contributes its target value.
                builder.add(i, target[i]);
            }
            else {
                // bridge a clean entry when a dirty one follows closely
                boolean bridge = false;
                // A clean entry can bridge only when its current byte is known and a chunk is
                // already open, because the bridged value is that unchanged byte.
                if (builder.paramMap.values[i] != -1 && !builder.chunkValues.isEmpty()) {
                    // Looks ahead at most maxGapLength minus 1 entries and stops once the chunk
                    // would reach maxChunkLength.
                    for (int j = 1; j < builder.maxGapLength && j + i < dirty.length && j + builder.chunkValues.size() < builder.maxChunkLength; j++) {
                        if (dirty[j + i]) {
                            bridge = true;
                            break;
                        }
                    }
                }
                // Example: dirty at 5 and 7 with a known value at 6 keeps one chunk 5 to 7 when
                // the limits allow j = 1; if value 6 is -1 the chunk is flushed and 7 starts a new
                // one.
                if (bridge)
                        builder.add(i, builder.paramMap.values[i]);
                else
                    builder.flush();
            }
        }
        // Flushes a chunk still open at the end of the array.
        builder.flush();
        return Collections.unmodifiableMap(builder.chunks);
    }

    public ExtProxy getProxy() {
        return proxy;
    }

    public static int[] valuesOf(DaliGatewayExtParamMap map) {
        // Returns the live array, so writes through it change this map.
        return map.values;
    }

    public static Map setDirtyChunks(DaliGatewayExtParamMap map, Map chunks) {
        map.dirtyChunks = chunks;
        return chunks;
    }

    public static Map dirtyChunksOf(DaliGatewayExtParamMap map) {
        return map.dirtyChunks;
    }

    public static int addressOf(DaliGatewayExtParamMap map, int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index is too low");
        }
        // Same rule as indexToAddress: index equal to the length gives 11376.
        if (index > map.values.length) {
            throw new IndexOutOfBoundsException("index is too high");
        }
        return index + START_EXT_ADDRESS;
    }

    public static int[] listToIntArray(DaliGatewayExtParamMap map, List list) {
        int[] ints = new int[list.size()];
        int i = 0;
        // The map argument is not read; each element is cast to Integer, so other types throw
        // ClassCastException.
        for (Object n : list) { ints[i++] = (Integer) n; }
        return ints;
    }

    public static boolean[] dirtyOf(DaliGatewayExtParamMap map) {
        // Both accessors return the live arrays, not copies.
        return map.dirty;
    }

    public static int[] targetValuesOf(DaliGatewayExtParamMap map) {
        return map.targetValues;
    }
}
