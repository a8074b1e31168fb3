package unnamed;

import com.brinono.cgate.access.AccessControlException;
import com.brinono.cgate.cmd.CgateSocketIOException;
import com.brinono.cgate.cmd.CommandInterfaceException;
import com.brinono.cgate.cmd.EventManagerException;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.SysEvent;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * A command interface session.
 * <p>
 * A session reads command lines either from a client socket, handed over by
 * CommandServer, or from given console streams. It runs as a thread and
 * processes incoming commands until it is closed.
 */
public final class CommandSession extends ManagedObject implements Runnable
{
	private static int defaultAccessLevel = 5;

	private static boolean verbose = true;
	private static boolean trace = false;

	/** The client socket; null for console sessions. */
	Socket socket = null;

	/**
	 * A simple counter is maintained to issue a name to be assigned to
	 * each session that starts.
	 */
	private static int sessionCount = 0;

	// The CommandRegistry serves as the execution and dispatch point
	// for commands initiated from the session.
	private CommandRegistry dispatcher = null;

	AccessContext accessContext;
	public Hashtable<String, Response> responses = new Hashtable<>();
	public ServerContext output;

	// Input and output streams; given for console sessions, taken from the
	// socket otherwise
	private InputStream input  = null;
	private OutputStream outputStream = null;

	private String initialCommand = null;
	private boolean interactive = true;

	public volatile boolean closeRequested = false;
	public String tag;

	/** The time recorded by recordConnectTime; null until then. */
	Date connectedAt = null;

	private int port;

	public final void setAccessContext(AccessContext    accessContext)
	{
		this.accessContext	=	accessContext;
	}

	public final void resolveAccessContext  ()
	{
		try
		{
			if (socket != null)
				accessContext	=	AccessContext.fromSocket(socket);
			else
				accessContext	=	new AccessContext(5);
		}
		catch (AccessControlException ex)
		{
			accessContext	=	new AccessContext(0);
		}
	}

	private Properties properties;

	/**
	 * This constructor is used to construct "command interface" sessions, which
	 * use a telnet-like command line connection to issue commands and receive
	 * event responses.
	 */
	public CommandSession(Socket s)
	{
		// The same counter also feeds nextSessionId, so each session advances it twice: once here
		// and once when its thread starts.
		sessionCount++;
		tag = null;
		accessContext = null;
		socket = s;
		output = new ServerContext();
		properties = new Properties();
		dispatcher = new CommandRegistry();
		connectedAt = null;
		InetAddress addr = s.getInetAddress();
	}

	/**
	 * This constructor is used to start up communications based on the given
	 * streams rather than a socket connection, for the console. The session
	 * thread is started at once.
	 */
	public CommandSession(InputStream istream, OutputStream	ostream,
						String initialCommand, boolean interactive)
	{
		sessionCount++;
		socket						    =	null;
		accessContext  					=	null;
		input						    =	istream;
		outputStream						=	ostream;
		this.initialCommand		=	initialCommand;
		this.interactive		=	interactive;
		output							=	new ServerContext();
		properties						=	new Properties();
		dispatcher						=	new CommandRegistry();
		Thread t						=	new Thread(this, "CmdSocket.console");
		t.start();
	}

	public final void run ()
	{
		// Session names come from the shared counter, so the name and the "#n" suffix in the
		// access description can differ for one session.
		String sessionId		=	"cmd" + nextSessionId();
		this.signature.setName(sessionId, null, false);
		ComponentRegistry.register(sessionId, this);
		properties.setProperty("name",  this.signature.getName());
		InetAddress host = null;

		// Determine the remote host (if any)
		if (socket != null)
			host	=	socket.getInetAddress();

		// Get the text encoding
		String encoding	=	GlobalConfig.get("command.encoding", "utf-8");

		BufferedReader bis = null;

		try
		{
			// Take the streams from the socket
			if (socket != null)
			{
				input		=	socket.getInputStream();
				outputStream		=	socket.getOutputStream();
			}
			bis					=	new BufferedReader(new InputStreamReader
				(input, encoding));
			BufferedWriter bwriter	=	new BufferedWriter(new OutputStreamWriter
				(outputStream, encoding));
			output.writer = bwriter;
			PrintWriter os		=	new PrintWriter(bwriter);

			// A console session may be given a command to apply on startup
            if (initialCommand != null)
            {
                try
                {
                    output.applyCommand(initialCommand);
                }
                catch (EventManagerException e) {}
            }

            // Notify connection/command session is starting
            // create banner and log event
            String ackBanner;
            try {
				InetAddress localhost	=	InetAddress.getLocalHost();
				ackBanner					=	localhost.getHostName();
            }
			catch (UnknownHostException e)
			{
				ackBanner			 = " ";
			}
			if (socket != null)
			{
				port	=	socket.getPort();

				//-----------------------------------------------------
				// Perform access control check
				//-----------------------------------------------------

				resolveAccessContext();

				// If the check fails, then we notify the user and drop
				// the connection immediately.
				//
                Response res;
                // A level of 0 or below refuses the connection; resolveAccessContext yields 0 when
                // the access check throws.
                if (accessContext.level <= 0)
				{
					res		=	new Response(os, this);
					res.setResponse(421, null);
					res.finishCommand();
					socket.close();
					// The refusal is logged only after the 421 reply is written and the socket is
					// closed, so the client always gets the reply first.
					SysEvent.log(4, 805, this.signature,
							"Access control refused connection from "
							+  host.toString());
					ComponentRegistry.unregister(this);
					return;
				}

                // Otherwise record a new connection
				// if we are using a normal connection priority
                //
                if (accessContext.level >= 7)
					CommandServer.adjustConnectionCount(1);

				ConsoleRegistry.register(this);
				recordConnectTime            ();

                SysEvent.log(5, 803, this.signature,
                    "Host:" + host.toString() + " opened command interface" +
                    " from port: "  + port);

                ackBanner = GlobalConfig.get("cgate-name", "Home Gateway")
							+ " Version: "+ AppInfo.getVersion();
                CommandSyntax cSyntax = CommandSyntaxRegistry.get("cmd-syntax");
                if (cSyntax != null)
                    ackBanner += " #" + cSyntax.describe(false);

				accessContext.setDescription(host + "#" + Integer.toString(sessionCount));
			}
			else
			{
				// A console session always runs at level 5, replacing any context set earlier.
				accessContext	=	new AccessContext(5);
				accessContext.setDescription("console" + "#" +
						Integer.toString(sessionCount));
			}
			// The session properties, including its name, travel with the access context to the
			// commands that run under it.
			accessContext.properties  =   properties;
			if (socket != null)
			{
				Response res     =   new Response(os, this);
				res.setResponse(201, ackBanner);
				res.finishCommand();
			}

			// The loop ends on a close request, on a command that returns true, or on end of
			// input, which is thrown as an IOException so all three paths share the cleanup.
			while (true)
			{
				// If somebody likes to close us, then we shall
				if (closeRequested)
				{
					if (host != null)
					{
						ConsoleRegistry.remove(this);
						SysEvent.log(5, 804, this.signature,
						"Host:" + host.toString() +
							" closed command interface" +
							" from port: "  + port);
					}
					output.close();
					if (socket != null)
						socket.close();
					break;
				}

				// A client that disconnects makes readLine return null; this is turned into an
				// IOException so the catch below does the cleanup.
				String command = bis.readLine();
				if (command == null)
					throw new IOException();

                // When not interactive, lines are read and discarded; only the initial command is
                // applied.
                if (interactive)
                { 
					// Apply backspaces, then run the command; a true result
					// closes the session
					String cmd = stripBackspaces(command);
					Response res	=	new Response(os, this);
					if (processCommand(accessContext, cmd, res, bis))
					{
						if (host != null)
						{
							ConsoleRegistry.remove(this);
							SysEvent.log(5, 804, this.signature,
								"Host:" + host.toString() +
								" closed command interface" +
								" from port: "  + port);
						}
						output.close();
						// The last response is finished after output.close, so the reply to a
						// closing command is still written.
						res.finishCommand();
						if (socket != null)
							socket.close();
						break;
					}
					res.finishCommand();
					try
					{
						os.flush();
					}
					catch (Exception e)
					{
						throw new CgateSocketIOException("CmdSocket: ERROR ENCOUNTERED WHILE WRITING: " + e.getMessage());
					}
                }
             }
         }
         catch (IOException ex)
         {
            if (host != null)
            {
				ConsoleRegistry.remove(this);
				SysEvent.log(5, 804, this.signature,
					"Host:" + host.toString() + " closed command interface" +
					" from port: "  + port);
            }
			output.close();

        }
		// Record the termination of our connection
        if (accessContext.level >= 7)
			CommandServer.adjustConnectionCount(-1);
		accessContext.closed = true;
		AccessSession closedSession = accessContext.getSession();
		synchronized(AccessSession.class)
		{
			CommandContextRegistry.getInstance().contexts.remove(closedSession);
		}
		ComponentRegistry.unregister(this);
    }

	/**
	 * This method returns the next session number, used to name the session.
	 */
	private synchronized String nextSessionId ()
	{
		// Returns the value before incrementing; this shares the counter bumped in both
		// constructors.
		return Integer.toString(sessionCount++);
	}

	/**
	 * Parses and executes one command line. Returns true when the session
	 * is to be closed.
	 */
	private boolean processCommand (AccessContext access, String command, Response res,
										BufferedReader bis)
	{
		int     startOffset             = 0;
		boolean multiThreaded           = false;
		Response localHandle            = null;
		int     priority                = 4;
		String  context                 = null;
		boolean commandInspection       = false;
		if (command == null)
			return false;
		String cmd = command.trim();
		// Empty lines and comment lines are only logged
		if (cmd == null ||
			cmd.length() <= 0 ||
			cmd.startsWith("//") || cmd.startsWith("#"))
		{
			SysEvent.log(9, 761, this.signature,
				"Command: " + command);
			return false;
		}

		// Remove comments
		int commentStart	=	cmd.indexOf('#');
		// A '#' at position 0 was already handled as a comment line, so only a later '#' outside
		// double quotes cuts the line, e.g. say "a#b" # note keeps "a#b".
		if (commentStart > 0)
			if (!isInsideQuotes(cmd, commentStart))
				cmd				=	cmd.substring(0, commentStart).trim();

		// If we have a leading * then this is a command to inspect the parsing
		// for a command
		//
		if (cmd.charAt(0) == '*')
		{
			commandInspection = true;
			startOffset++;
		}
		if (startOffset < cmd.length() && cmd.charAt(startOffset) == '&')
		{
			// If the command begins with the & sign, then we are to run this command
			// in the background mode.
			//
			startOffset++;
			if (cmd.length() > startOffset)
			{
				// Check for a priority setting, whose syntax is: &<priority>
				// allowed settings are in the range: 0-9
				//
				char c	=	cmd.charAt(startOffset);
				if (c >= '0' && c <= '9')
				{
					// A priority digit 0 to 9 becomes a thread priority of 1 to 10 (see
					// setPriority below), which is the range Java allows.
					priority	=	c - '0';
					startOffset++;
				}
				else
					if (cmd.length() <= startOffset)
					{
						res.setResponse(400, null);
						return false;
					}
					else if (cmd.length() > startOffset + 1)
					{
						char c2		 =	cmd.charAt(startOffset + 1);
						if (c2 == '[')
						{
							res.setResponse(400, null);
							return false;
						}
					}
			}
			multiThreaded = true;
		}
		if (startOffset < cmd.length())
		{
			// Check to see if there is a client-assigned tag
			// for this command.
			//
			char c		=	cmd.charAt(startOffset);
			if (c == '[')
			{
				// The first ']' in the line ends the tag, and the tag must hold at least one
				// character. "[]cmd" gives 400.
				int endTokenPos	=	cmd.indexOf(']');
				if (endTokenPos <= 0 || startOffset >= endTokenPos - 1)
				{
					res.setResponse(400, null);
					return false;
				}
				context	=	cmd.substring(startOffset + 1, endTokenPos);
				startOffset	=	endTokenPos + 1;
			}

			// A tag with no command after it is rejected.
			if (startOffset >= cmd.length())
			{
				res.setResponse(400, null);
				return false;
			}
		}
		else
		{
			res.setResponse(400, null);
			return false;
		}

		// Some commands are followed by a block of text, whose end
		// marker is given after "<<"
		StringBuffer block 		= null;
		int blockStartPos		= 0;

		// Take the rest of the line, from the command onwards
		String args =
			cmd.substring(startOffset, cmd.length()).trim();
		// "=x" is rewritten to "= x" so that '=' tokenizes as a command on its own.
		if (args.length() >= 2 && args.charAt(0) == '=')
			if (!Character.isWhitespace(args.charAt(1)))
				args = "= " + args.substring(1);

		// Only commands containing DBSETXML, FILE UPLOAD or CGL IMPORT read a block. The
		// "<<marker" text stays in args, so the tokenizer still sees it.
		if ((blockStartPos = args.indexOf("<<")) > 0 &&
			((args.toUpperCase().indexOf("DBSETXML") >= 0) ||
			 (args.toUpperCase().indexOf("FILE UPLOAD") >= 0) ||
                         (args.toUpperCase().indexOf("CGL IMPORT") >= 0)))
		{
			String marker = "";
			int blockMarkerPosn = 0;
			if (blockStartPos + "<<".length() < args.length())
			{
				blockMarkerPosn = blockStartPos + 2;
				marker = args.substring(blockMarkerPosn).trim();
			}
			else
			{
				res.setResponse(400, null);
				return false;
			}
			if (marker.length() <= 0)
			{
				res.setResponse(400, null);
				return false;
			}

			// Read the following lines up to the marker line
			block = readBlock(bis, marker);
		}

		StringTokenizer args2 = new StringTokenizer(args);
		if (!args2.hasMoreTokens())
		{
			res.setResponse(400, null);
			return false;
		}

		String command2= args2.nextToken();
		String label	=	null;
		if (context != null)
			label	=	new String(context);
		if (command2 != null)
		{
			command2 = new String(command2);
		}
		else
			return false;
		localHandle =
			new Response(res.writer, label, block, this);
		if (commandInspection)
		{
			localHandle.debugEnabled = true;
		}
		// Background commands run on their own thread and never close the session; their reply is
		// written through the shared writer.
		if (multiThreaded)
		{
			localHandle.suspended	=	true;
			localHandle.executor	=	dispatcher;
			localHandle.accessContext = access;
			localHandle.commandText = command2;
			localHandle.cmdLine = args2;
			localHandle.session = this;
			localHandle.username  =   command;
			localHandle.signature =   this.signature;

			Thread t		  =	new Thread(localHandle, "CmdSocket.background");
			// A priority of 0 to 9 maps to Java thread priority 1 to 10; the default of 4 gives 5.
			t.setPriority(priority + 1);
			t.start();
			return false;
		}
		localHandle.suspended = false;
		localHandle.accessContext = access;
	   	boolean status =
			dispatcher.execute(access, command2, args2, localHandle, false,
				this, command, this.signature);
		localHandle.finishCommand();
		return status;
	}

	/**
	 * This utility method applies the backspace and delete characters in a
	 * line, each removing the character before it.
     */
	private static String stripBackspaces (String text)
	{
		char c;
		// Output can never be longer than the input, so one array of input length is enough, e.g.
		// "ab\bc" becomes "ac".
		char[] backspaced = new char[text.length()];
		int textPos = 0;
		for (int i=0; i<text.length(); i++)
		{
			c = text.charAt(i);
			if ((c == (char) 8) || (c == (char) 127))
			{
				// A backspace at the start of the line is ignored.
				if (textPos > 0)
					textPos--;
			}
			else
			{
				backspaced[textPos] = c;
				textPos++;
			}
		}
		return new String(backspaced, 0, textPos);
	}

	/**
	 * This utility method looks for data blocks that are surrounded by
	 * marker lines. The lines are compared to the marker string.
	 */
	private static StringBuffer readBlock (BufferedReader input, String marker)
	{
		StringBuffer block 		=	new StringBuffer();
		boolean foundBlock 		= 	false;
		String s;
		while (!foundBlock)
		{
			try
			{
				s = input.readLine();
				if (s != null)
				{
					// The marker line must match exactly, with no trimming; it ends the block and
					// is not part of it.
					if (s.equals(marker))
					{
						foundBlock = true;
					}
					else
						block.append(s + "\n");
				}
				else
					return null;
			}
			catch (IOException e)
			{
				return null;
			}
		}
		if (block.length() == 0)
			return null;
		return block;
	}

	   // Asks the command registered under the given id to stop.
	public final void cancelCommand (String commID) throws CommandInterfaceException
	{
		if (commID == null)
			throw new CommandInterfaceException("No command Id given");
		Response targetHandle =	responses.get(commID);
		if (targetHandle == null)
			throw new CommandInterfaceException("Bad ID, or no command found");
		targetHandle.stopRequested = true;
	}

	   // Registers a command's response under its id, so it can be cancelled.
	public final void registerResponse (String cmdID, Response r)
	{
		responses.put(cmdID, r);
	}

	   /** Removes a registered response. */
	public final void unregisterResponse (String cmdID)
	{
		responses.remove(cmdID);
	}

	public final ServerContext getOutput ()
	{
		return output;
	}

	/**
	 * This utility method determines whether the character at the passed
	 * position is inside a pair of quotes
	 */
	private static boolean isInsideQuotes(String text, int offset)
	{
		String t;
		boolean isInsideQuote = false;
		// Counts the double quotes before the offset; an odd count means the position is inside
		// quotes. Escaped quotes are not recognised.
		for (int i = 0; i < offset; i++)
		{
			t = text.substring(i, i+1);
			if (t.equals("\""))
				isInsideQuote = !isInsideQuote;
		}
		return isInsideQuote;
	}

	public final void recordConnectTime ()
	{
		connectedAt = new Date();
	}

	public final String getTag ()
	{
		return tag;
	}

	public final void setTag (String tag)
	{
		this.tag = tag;
	}

	public final void requestClose ()
	{
		this.closeRequested = true;
	}

	public final String getSessionId()
	{
		return this.signature.getName();
	}

	public final String describeSession ()
	{
		String description = "sessionID=" + getSessionId();
		if (socket != null)
			description += " origin=" + socket.getInetAddress() + ":" + socket.getPort();
		else
			description += " origin=internal";

		if (connectedAt != null)
		{
			DateFormat format = new SimpleDateFormat("yyyyMMdd-HHmmss");
			description += " from=" + format.format(connectedAt);
		}
		if (tag != null)
			description += " tag=" + tag;
		return description;
	}
}
