/*
 * Accepts command-interface connections on a server socket and hands each accepted client to a
 * CommandSession running on its own thread. A host filter from the configuration can refuse a
 * connection before any session is made. run first tries the configured command port (port 0 for
 * the secure service), then one fallback port. The static connection count is shared with the
 * sessions, which add 1 on start and subtract 1 on close when their access level is 7 or more.
 */
package unnamed;

import com.brinono.cgate.sys.SysEvent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;

/**
 * This is the socket listener object that makes connections
 * for operation of the command interface.
 */

public final class CommandServer extends BaseObject implements Runnable
{
    /**
     * Server socket of the current attempt; the second attempt replaces it.
     */
    private ServerSocket ss = null;
    private boolean secure = false;

    /**
     * Registers the listener under one of two fixed names, chosen by the secure flag.
     */
    public CommandServer(boolean secure)
    {
        super();
        this.secure = secure;
        if (secure)
        {
            String name = "seccmdint";
            signature.setName(name, null, false);
            ComponentRegistry.register(name, this);
        }
        else
        {
            String name = "cmdint";
            signature.setName(name, null, false);
            ComponentRegistry.register(name, this);
        }
    }
    public final void run ( )
    {
        // Get command port
        int portNumber = Integer.parseInt(GlobalConfig.get("command-port", "20023"));
        boolean secure = this.secure;
		
		// Override when we are starting an SSL service
		if (secure)
			portNumber  = 0;
		
		// Pick a second port number depending on whether we run secure or not
        for (int attempt = 0; attempt++ < 2; )
        {
			// The loop header increments before the body runs, so the body sees attempt 1 and then
			// attempt 2. Only attempt 2 picks the fallback port: a plain server that fails on
			// 20023 retries on 20033.
			if (attempt == 2)
			{
				if (secure)
					portNumber = 10;
				else
					portNumber = 20033;
			}
			
            // Open a server connection
            try
            {
                ss = SocketFactory.createServerSocket(portNumber, secure);

                // This loop only ends by an exception, which is logged and leads to the next
                // attempt; after attempt 2 run returns.
                while (true)
                {
                    Socket sock = ss.accept();
                    
                    // are we accepting connections from the group
                    String accept = GlobalConfig.get("accept-connections-from", "all");
                    // "all" in any case admits every host. Otherwise the value is a
                    // space-separated host list, and the client is admitted if any listed entry
                    // resolves to its address.
                    if (!accept.equalsIgnoreCase("all"))
                    {
                        boolean acceptConnection = false;
                        
                        // Parse out the list of hosts
                        StringTokenizer tokens = new StringTokenizer(accept, " ", false);
                        InetAddress incomingAddress = sock.getInetAddress();
                        while (tokens.hasMoreTokens())
                        {
                            // Each listed host is resolved on every connection; a name that cannot
                            // be resolved matches no host.
                            try {
                                InetAddress acceptable = InetAddress.getByName(tokens.nextToken());
                                if (incomingAddress.equals(acceptable))
                                    acceptConnection = true;
                            } catch (UnknownHostException e) {
                            }
                        }
                            
                        // A refused socket is closed and the loop goes back to accept, so one
                        // refusal does not stop the listener.
                        if (!acceptConnection)
                        {
                            SysEvent.log(5, 806, this.signature,
								"Host: " + 
                                incomingAddress.toString() + " " + (secure ? "secure" : "") + 
								" command connection refused.");
                             sock.close();
                             continue;
                        }
                    }

					logCipher(sock);
					
                    CommandSession session = new CommandSession(sock);

                    // Make an instance of the handler
                    Thread t = new Thread(session, 
						"CommandInterface.interpreter");
                    // Each session thread runs at priority 4.
                    t.setPriority(4);
                    t.start();
                }
            }
            catch (Exception ex)
            {
                // Includes the port so the log shows which attempt failed.
                SysEvent.log(1, 912, this.signature,
					"Can't open " + (secure ? "secure" : "") + " command interface server on port: " + Integer.toString(portNumber) + 
					" (" + ex.getMessage() + ")");
            }
        }
    }
		
	/**
	 * Changed only through adjustConnectionCount, with +1 or -1 from each session.
	 */
	private static int connectionCount = 0;
	
	public static void adjustConnectionCount (int count)
	{
		connectionCount += count;
	}
	
	public static int getConnectionCount ()
	{
		return connectionCount;
	}
	
    private static void logCipher (Socket socket)
    {
            // Only connected SSL sockets carry a negotiated cipher suite, so plain sockets are
            // skipped.
            if (socket instanceof SSLSocket && socket.isConnected())
            {
                    String selectedCipher = ((SSLSocket)socket).getSession().getCipherSuite();
                    SysEvent.log(9, 999, null, "Selected client cipher: " + selectedCipher);
            }
    }
}
