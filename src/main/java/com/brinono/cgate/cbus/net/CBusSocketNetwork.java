/*
 * Opens a C-Bus network over TCP. openPort reads address as "host:port", connects a new Socket
 * with a timeout, and exposes its streams through the inherited inputStream and outputStream
 * fields. closePort closes the streams and then the socket, and nulls all three so that the next
 * openPort starts from nothing. closeQuietly and finalize both call closePort and discard any
 * error.
 */
package com.brinono.cgate.cbus.net;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusNetworkNoPortException;
import com.brinono.cgate.cbus.core.CBusNetworkPortFailureException;
import com.brinono.cgate.cbus.core.CBusNetworkStreamFailureException;
import com.brinono.cgate.project.Project;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

public class CBusSocketNetwork extends CBusNetwork
{
    private Socket socket;
    
    /**
     * Timeout in milliseconds for Socket.connect: 20000 is 20 s, and 0 would mean no timeout.
     */
    private int connectTimeout = 20000;
    
    public CBusSocketNetwork(Project project, String name, String nickName, String user, String description)
    {
        super(project, name, nickName, user, description);
    }
    
    @Override
    protected void prepare()
    {
        super.prepare();
    }
    
    @Override
    protected void openPort() throws CBusNetworkException
    {
        // Only the first two tokens are used, so "host:1234:x" ignores ":x".
        StringTokenizer strtok0 = new StringTokenizer(address, ":");
        // An empty address leaves host null, which InetSocketAddress rejects below.
        String host = strtok0.hasMoreTokens() ? strtok0.nextToken() : null;
        int port;
        try
        {
            port = Integer.parseInt(strtok0.nextToken());
        }
        catch (Exception e)
        {
            // A missing or non-numeric port becomes 0, which InetSocketAddress accepts, so the
            // error shows up at connect instead of here.
            port = 0;
        }
        
        InetSocketAddress s0;
        try
        {
            // Throws IllegalArgumentException for a null host or a port outside 0 to 65535, for
            // example "host:70000"; an unknown host name does not throw here but fails at connect.
            s0 = new InetSocketAddress(host, port);
        }
        catch (IllegalArgumentException iae)
        {
            throw new CBusNetworkNoPortException("Bad host or port number");
        }
        
        // Any earlier socket is closed and dropped before a new one is made, and errors from
        // closing it are ignored.
        if (socket != null)
        {
            if (!socket.isClosed())
            {
                try
                {
                    socket.close();
                }
                catch (Exception sce)
                {
                    
                }
            }
            socket = null;
        }
        
        socket = new Socket();
        
        try
        {
            // Each kind of connect failure becomes a port failure that carries the original
            // message.
            socket.connect(s0, connectTimeout);
        }
        catch (IllegalArgumentException iae)
        {
            throw new CBusNetworkPortFailureException(iae.getMessage());
        }
        catch (SocketTimeoutException ste)
        {
            throw new CBusNetworkPortFailureException(ste.getMessage());
        }
        catch (SocketException se0)
        {
            throw new CBusNetworkPortFailureException(se0.getMessage());
        }
        catch (IOException ioe)
        {
            throw new CBusNetworkPortFailureException(ioe.getMessage());
        }
        catch (Exception e)
        {
            throw new CBusNetworkPortFailureException(e.getMessage());
        }
        
        try
        {
            OutputStream os = socket.getOutputStream();
            outputStream = os;
            InputStream is = socket.getInputStream();
            inputStream = is;
        }
        catch (Exception e)
        {
            throw new CBusNetworkStreamFailureException(e.getMessage());
        }
        
    }
    
    @Override
    protected void closePort()
    {
        try
        {
            if (inputStream != null)
            {
                inputStream.close();
            }
        }
        catch (IOException ioe)
        {
            
        }
        
        try
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
        catch (IOException ioe){}
        
        // The socket is closed after its streams, and the isClosed check skips a second close.
        try
        {
            if (socket != null)
            {
                if (!socket.isClosed())
                {
                    socket.close();
                }
            }
            
        }
        catch (Exception e)
        {
            
        }
        
        // Clearing the fields makes a second closePort call skip every close.
        inputStream = null;
        outputStream = null;
        socket = null;
    }
    
    @Override
    protected final void closeQuietly()
    {
        // Any exception from closePort, not only IOException, is swallowed.
        try
        {
            closePort();
        }
        catch (Exception cnpe)
        {
            
        }
    }
    
    @Override
    protected void finalize() throws Throwable
    {
        // Releases the connection if the object is collected while still open, then runs the
        // superclass finalizer.
        closeQuietly();
        super.finalize();
    }
}
