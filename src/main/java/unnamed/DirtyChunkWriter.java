/*
 * Pushes the changed parts of a gateway parameter map to a DALI gateway, one chunk per call, and
 * reports progress through a listener; it also has static helpers that copy plain, gzip or zip
 * files. The chunk path needs a strict order. First construct it with a listener whose command
 * result yields an access context. Then call prepareDirtyChunks to compute the dirty chunks and
 * store them in the map, and call writeNextChunk while hasPendingChunks is true. Writing the last
 * chunk, or finding none, clears the stored chunks and the iterator.
 */
package unnamed;

import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.dali.model.DaliGatewayExtParamMap;
import com.brinono.cgate.cbus.dev.CBusDaliGateway;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DirtyChunkWriter
{
    private AccessSession commandContext;
    private DaliSessionListener reporter; 
    private CBusDaliGateway gateway;
    /**
     * totalChunks and writtenChunks are reset by each prepareDirtyChunks and drive the progress
     * percentage and remainingChunks.
     */
    public int totalChunks;
    public int writtenChunks;
    /**
     * Iterates the keys of the map's dirty-chunk table; null means nothing is prepared or every
     * chunk has been written.
     */
    private Iterator<Integer> pendingChunks;
    private DaliGatewayExtParamMap paramMap;

    public DirtyChunkWriter(
            DaliGatewayExtParamMap paramMap, DaliSessionListener reporter, CBusDaliGateway gateway)
            throws CBusCommandException
    {
        this.paramMap = paramMap;
        this.totalChunks = 0;
        this.writtenChunks = 0;
        this.pendingChunks = null;
        // The context comes from the listener's command result and is needed to attach each block
        // command, so construction fails without it.
        this.commandContext = ManagedObject.contextFromMessage(reporter.getCommandResult());
        if (commandContext == null)
        {
            throw new CBusCommandException("command context unavailable");
        }
        this.reporter = reporter;
        this.gateway = gateway;
    }

    public final void prepareDirtyChunks()
    {
        // Flags are refreshed before the chunk table is taken, so the table reflects the latest
        // differences.
        paramMap.updateDirtyFlags();
        DaliGatewayExtParamMap.setDirtyChunks(paramMap, paramMap.getDirtyWriteChunks());
        this.totalChunks = DaliGatewayExtParamMap.dirtyChunksOf(paramMap).size();
        this.writtenChunks = 0;

        // With nothing dirty the table is cleared and no iterator is set, so hasPendingChunks
        // reports false at once.
        if (this.totalChunks <= 0)
        {
            reporter.println("no dirty bytes detected");
            clearDirtyState();
            return;
        }

        this.pendingChunks = DaliGatewayExtParamMap.dirtyChunksOf(paramMap).keySet().iterator();
    }

    public final boolean hasPendingChunks()
    {
        // True only when an iterator exists and still has another key.
        return !(pendingChunks == null || !pendingChunks.hasNext());
    }

    public final void writeNextChunk() throws CBusCommandException
    {
        // just jump out if nothing is pending
        if (pendingChunks == null)
        {
            return;
        }

        // Each key is the start index of a chunk in the map's value arrays, and its list holds the
        // bytes to write there.
        Integer index = pendingChunks.next();
        List<Integer> dataValues = (List<Integer>) DaliGatewayExtParamMap.dirtyChunksOf(paramMap).get(index);
        if (dataValues == null)
        {
            throw new CBusCommandException("null dataValues = writeChunks.get()");
        }
        int address = DaliGatewayExtParamMap.addressOf(paramMap, index);
        int[] values = DaliGatewayExtParamMap.listToIntArray(paramMap, dataValues);

        DaliBlockCommand command = new DaliBlockCommand();
        command.attach(this.commandContext, this.gateway.getNetwork());
        command.lock = this.gateway.getLock();
        command.setData(
                this.gateway.getUnitAddress(), address, address, values, values.length);
        // Sending while synchronized on the gateway's lock makes other code that synchronizes on
        // the same object wait until this write is sent.
        synchronized (this.gateway.lock)
        {
            command.send();
        }
        // update regs / flags
        Arrays.fill(DaliGatewayExtParamMap.dirtyOf(paramMap), index, (index + values.length), false);
        for (int i = 0; i < values.length; ++i)
        {
            DaliGatewayExtParamMap.valuesOf(paramMap)[index + i] = values[i];
            DaliGatewayExtParamMap.targetValuesOf(paramMap)[index + i] = -1; // WARNING:magic-value
        }

        writtenChunks++;
        // Multiplying before dividing keeps the integer result meaningful: 3 of 8 chunks gives 300
        // / 8 = 37%.
        int progress = totalChunks > 0 ? (100 * writtenChunks / totalChunks) : 100;
        reporter.println("progress: " + progress + "%");

        // Releasing the table after the last chunk makes the next hasPendingChunks call return
        // false.
        if (!pendingChunks.hasNext())
        {
            clearDirtyState();
        }
    }

    private void clearDirtyState()
    {
        DaliGatewayExtParamMap.setDirtyChunks(paramMap, null);
        pendingChunks = null;
    }

    public final int remainingChunks()
    {
        return totalChunks - writtenChunks;
    }

    /**
     * Leaves every field null or zero, so the chunk methods cannot run on such an instance; the
     * static helpers need no instance.
     */
    public DirtyChunkWriter()
    {
    }

    /**
     * Copies a file, reading from and writing to plain, gzip or zip files
     * according to their extensions. For zip files the named entry is used.
     */
    public static void copyFile(File source, File destination, boolean ignoredFlag, String entryName) throws IOException
    {
        InputStream in;
        if (isZip(source))
        {
            ZipInputStream zipIn = new ZipInputStream(new FileInputStream(source));
            ZipEntry entry;
            // skip to the named entry
            while ((entry = zipIn.getNextEntry()) != null && !entry.getName().equals(entryName))
            {
            }
            if (entry == null)
            {
                throw new IOException("Zip entry " + entryName + " not found");
            }
            in = zipIn;
        }
        else if (isGzip(source))
        {
            in = new GZIPInputStream(new FileInputStream(source));
        }
        else
        {
            in = new FileInputStream(source);
        }
        // An existing destination is never overwritten; the copy fails instead.
        if (destination.exists())
        {
            throw new IOException("Destination file exists");
        }
        OutputStream out;
        if (isZip(destination))
        {
            ZipOutputStream zipOut = new ZipOutputStream(new FileOutputStream(destination, false));
            // A zip destination receives one entry under the same entry name.
            zipOut.putNextEntry(new ZipEntry(entryName));
            out = zipOut;
        }
        else if (isGzip(destination))
        {
            out = new GZIPOutputStream(new FileOutputStream(destination, false));
        }
        else
        {
            out = new FileOutputStream(destination, false);
        }
        byte[] buffer = new byte[10000];
        // Copies in reads of up to 10000 bytes for as long as the input reports bytes available.
        while (in.available() > 0)
        {
            int read = in.read(buffer, 0, 10000);
            if (read > 0)
            {
                out.write(buffer, 0, read);
            }
        }
        in.close();
        out.close();
    }

    public static boolean isZip(File file) throws IOException
    {
        String path = file.getCanonicalPath();
        // Case-insensitive suffix test on the canonical path, so DATA.ZIP matches; a path shorter
        // than the suffix gives a negative offset and no match.
        return path.regionMatches(true, path.length() - 4, ".zip", 0, 4);
    }

    public static boolean isGzip(File file) throws IOException
    {
        String path = file.getCanonicalPath();
        return path.regionMatches(true, path.length() - 3, ".gz", 0, 3);
    }
}
