package unnamed;

import com.brinono.cgate.access.AccessControlException;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * This class listens for load change connections, and
 * sends load change events to each permitted client.
 */
public final class LoadChangeServer extends BaseObject implements Runnable
{

	private ServerSocket serverSocket;
	private int port;
	private boolean secure = false;

	public LoadChangeServer( int portNumber, boolean secure )
	{
		port = portNumber;
		this.secure = secure;
	}

	// --------------------------------------------
	// Services incoming connections to the loadchange
	// interface, which carries data about loads that
	// have changed state.
	// --------------------------------------------

	@Override
	public final void run()
	{
		try {

			//
			// Create and bind the server socket
			//
			serverSocket = 
				SocketFactory.createServerSocket( port, secure );

			// 
			// Fetch settings used by all links
			//
			String charset = GlobalConfig.get("command.encoding", "utf-8");
			
			//
			// Enter event handling loop
			//
			Socket conn;
	        AccessContext ac;
	        for (;;) {

	            try {

	                // Block here until a connection from a client is
	                // detected, and process status accordingly
	                conn = serverSocket.accept();
	                InetAddress cfrom = conn.getInetAddress();

	                // Check if the client is allowed to connect;
	                // if not, disconnect it, otherwise setup
	                // an event sink to watch system events and
	                // send them back to the client.
	                try {
	                    // A client whose access cannot be determined gets level 0 and is therefore
	                    // refused.
	                    ac = AccessContext.fromSocket( conn );
	                } catch (AccessControlException e) {
	                    ac = new AccessContext( 0 );
	                }

	                // Level 2 or higher is required to receive load change events.
	                if ( ac.level >= 2 ) {

	                    SysEvent.log( 9, 803, signature,
	                        "Host:" + cfrom.toString() +
	                        " opened load change interface from port: " +
	                        conn.getPort() + " on local port: " + conn.getLocalPort() );

	                    //
	                    // Create an IO channel with the configured encoding
	                    //
	                    BufferedWriter outp =
	                            new BufferedWriter( new OutputStreamWriter(conn.getOutputStream(),
	                                                                       charset ));
	                    // Add an event writer to send events to the client...
	                    TraceLog.addListener( new EventWriter( outp, "LoadChange", "load change",
	                                                 cfrom.toString(), conn.getPort() ));

	                } else {

	                    // A refused client is closed before the refusal is logged.
	                    conn.close();
	                    SysEvent.log( 4, 805, signature,
	                            "Access control refused " + (secure ? "secure " : " " ) +
	                            "load change connection from " + cfrom.toString() );
	                }

	            } catch (IOException e) {
	                if (serverSocket.isClosed())
	                    throw e;
	            }

	        }

		} catch ( Exception e ) {
			// Error if this fails, but don't kill whole system
			SysEvent.log(1, 913, null, "Can't start " + (secure ? "secure " : " " ) + "load change port socket " +
								     "on port: " + port + " (" + e.getMessage() + ")");
			return;
		}

	}

}
