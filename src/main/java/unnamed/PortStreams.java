/*
 * Pairs one port's input and output streams in public fields that the constructor sets but callers
 * can still replace.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;

public class PortStreams
{

    public PortStreams(InputStream inputstream, OutputStream outputstream)
    {
        inputStream = inputstream;
        outputStream = outputstream;
    }

    public InputStream inputStream;
    public OutputStream outputStream;
}
