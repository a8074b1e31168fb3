package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.debug.DebugStrings;
import com.brinono.cgate.sys.SysEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds commands that asked for the same result as one already queued, so they are answered from
 * that command's response instead of being sent again.
 */
final class SenderCache implements Debuggable {
	private CommandQueue queue;
	private List<ByteStringUtil> pending;
	private CBusBaseNetwork network2;
	
	public SenderCache(CBusBaseNetwork network, CommandQueue queue) {
		this.network2 = network;
		this.queue = queue;
		this.pending = new ArrayList<ByteStringUtil>();
	}
	
	public final synchronized boolean tryCache(ByteStringUtil command) {
		//command is waiting for a response, if result returned, attach cached command
		ByteStringUtil cached = queue.findForCommand(command);
		if (cached != null) {
			pending.add(command);
			String prefix = "";
			//include the session ID if one is available
			AccessSession session;
			if ((session = command.listener) != null){ //access session from ByteStringUtil, if not null
				prefix = session.getId() + " ";
			}
			CBusBaseNetwork network;
			CBusBaseNetwork commandNetwork;
			SysEvent.log(SysEvent.DEFAULT_LEVEL, 735,
				(network = network2).signature, prefix + "cached command: " + command.getPacket()
				+ (command.getPacket() != command.label ? " (" + (commandNetwork = command.iconNetwork).name + ": " + command.label + command.getPktCode() + ")" : ""));
			return true;
		}
		return false;
	}
	
	/**
	 * Completes every pending entry whose key matches, not just the first, copying the response
	 * before completion.
	 */
	public final synchronized void triggerCached(ByteStringUtil command) {
		if (pending.size() == 0) return;
		for(int i = 0; i < pending.size(); ) {
			ByteStringUtil cached = pending.get(i);
			if (cached.matchesCommand(command)) {
				String prefix = "";
				//include the session ID if one is available
				AccessSession session;
				if ((session = command.listener) != null){ //access session from ByteStringUtil, if not null
					prefix = session.getId() + " ";
				}
				
				CBusBaseNetwork network;
				SysEvent.log(SysEvent.DEFAULT_LEVEL, 735,
					(network = network2).signature, prefix + "triggering cached command: " + cached.getPacket());
				cached.copyFrom(command);
				cached.wake();
				// Removing at index i shifts the rest down, so i is not advanced after a match.
				pending.remove(cached);
				// the next entry has moved into slot i
				continue;
			}
			i++;
		}
	}
	
	/**
	 * Get debug strings describing this cache.
	 * @return A DebugStrings object containing debug strings for the debugged object.
	 */
	@Override
	public final DebugStrings getDebugStrings() {
		DebugStrings debug_strings;
		(debug_strings = new DebugStrings()).add("Sender Cache: ");
		debug_strings.add("Cache contains " + pending.size() + " items.");
		for (ByteStringUtil command : pending) {
			// Every line is labelled with index 0.
			debug_strings.add("  [" + 0 + "] " + command.describe());
		}
		return debug_strings;
	}
}
