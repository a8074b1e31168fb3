package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.dev.CBus3Unit;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.ObjectSignature;
import com.brinono.cgate.sys.SysEvent;

import java.util.StringTokenizer;

/**
 * The SaveToNvmCommand class is used to save all uncommited parameters to the NVM.
 */
public final class SaveToNvmCommand extends Command {

	/**
     * Constructor. Sets up the access level and help text for this
     * command.
     *
     */
    public SaveToNvmCommand() {
        // The numeric argument sets the minimum access level needed to run SAVE_TO_NVM; it is
        // higher than any other command here, so it is the most restricted.
        super();
        accessControl = new AccessLevel(7);
        setHelpText(new String[]{
            "syntax: SAVE_TO_NVM <object-id>",
            "Save the uncommited parameters to NVM",
            "<object-id> is the identifier of a NCC unit"});
    }
    
    /**
     * Run this command (it's been matched).
     *
     * @param ctx       The access context.
     * @param st        The StringTokenizer containing the command arguments.
     * @param r         The Response object to write the response into.
     *
     * @return always false.
     */
    @Override
    protected final boolean runCommand(AccessContext ctx, StringTokenizer st, Response r) {
    	
    	// The sentinel values below are only changed on the single-unit success path; every error
    	// path returns before they are read.
    	AddressResolver resolver = new AddressResolver();
    	CBus3Unit unit = null;
    	CalExecuteCommand calEx = null;
    	CalPollCommand calPl = null;
    	AddressMatchSet unitSet = null;
    	CBusBaseNetwork network = null;
    	byte statusCode = -1;
    	
    	String arg;
        // Get object identifier
        if ((arg = nextArg(st)) == null) {
            syntaxError(r);
            return false;
        }
        // get the set of objects addressed
        try {
            // Resolution is done before any CAL traffic so a bad address is reported with code 401
            // and nothing is sent to the network.
            unitSet = resolver.resolve(ctx.getAddressBase(), arg, false, null);
        }
        catch (AddressParseException e) {
            r.setResponse(401,
                arg + " (" + e.getMessage() + ")");
            return false;
        }

        // Exactly one match is required, because the save is sent to one unit id on one network;
        // zero or several matches are rejected.
        if ((unitSet == null) || (unitSet.matches.size() <= 0)) {
            r.setResponse(401,
                arg + " (No such address)");
            return false;
        } else if (unitSet.matches.size() > 1){
        	r.setResponse(401,
                    arg + "(Address is not unique)");
                return false;
        } else {
        	// get the single entry
        	ManagedObject obj = unitSet.getMatch(0);
        	if (obj instanceof CBus3Unit){
        		unit = (CBus3Unit)obj;
        		// A negative unit id skips network resolution, so network stays null when it is
        		// passed to init below.
        		if (unit.getUnitAddress() >= 0){
        			// resolve network identifier
        			try {
		                network = resolver.resolveNetwork(ctx.getAddressBase(), arg);
		            }
		            catch (AddressParseException e) {
		                r.setResponse(401,
		                        arg + " (" + e.getMessage() + ")");
		                return false;
		            }	
        		}
      
        		// create cal execute command
        	    calEx = new CalExecuteCommand();
        	    // The unit id must be set before init and execute, since the execute command is
        	    // addressed by it.
        	    calEx.sendReset(unit.getUnitAddress());
        	    calEx.attach(ctx.getSession(), network);

        	    // Send command to CBus network
        	    try {
        	    	// The event is logged before execute, so it is recorded even when the send
        	    	// then fails.
        	    	logSysEvent(unit.signature, "Sending CAL EXECUTE command for Save to NVM operation.");
        	        calEx.send();
        	    }
        	    catch (CBusCommandException e) {
        	    	r.setResponse(524, "Operation failed when executing CAL EXECUTE command.");
        	        return false;        	    	
        	    }
        	    
        	    // Check received CAL response
        	    if (!calEx.isComplete() || calEx.isNegativeAck()) {
        	    	// A reply that does not match the request is treated as a failure, and its
        	    	// status is not parsed.
        	    	r.setResponse(524, "Received an unexpected CAL response.");
        	    	return false;
        	    }
        	    
        	    // CAL execute command was successful. Check the returned status.
        	    statusCode = (byte)CalExtendedCommand.firstByte(calEx.getGroupHex());
        	    if (0 == statusCode){
        	    	ok(r);
        	    } else if (2 == statusCode){
        	    	// device is busy
        	    	r.setResponse(522, "The device is busy." );
        	    } else if (1 == statusCode) {
        	    	// create cal poll command
        		    calPl = new CalPollCommand();
        		    // The poll is keyed on the three parameters echoed by the execute reply, each
        		    // decoded from its encoded byte form.
        		    calPl.setTarget(CalExecuteCommand.firstByte(calEx.getTagHex()),
        		    				CalExecuteCommand.firstByte(calEx.getDataHex3()),
        		    				CalExecuteCommand.firstByte(calEx.getDataHex4()));
        		    calPl.attach(ctx.getSession(), network);
        		    try {
        		    	// The poll starts at once and retries every 500 ms for up to 15 s, so it
        		    	// makes about 30 attempts.
        		    	calPl.setInitialDelay(0L);
        		    	calPl.setTimeout(15000L);
        		    	calPl.setPollInterval(500L);
        		    } catch (CBusCommandException e){
        		    	// A configuration failure only records a 500 response; execution still
        		    	// goes on to poll, and a later response can overwrite this one.
        		    	r.setResponse(500, "Invalid configuration of Poll command.");
        		    }
        		    
        		    // Send the CAL poll command to CBus network
        		    try {
        		    	logSysEvent(unit.signature, "Starting CAL POLL command for getting the status of Save to NVM operation.");
        		    	calPl.pollUntilDone();
        		    } catch (CBusCommandException e){
        		    	// A failed poll does not return; the status is still read, and the 524 or
        		    	// ok result that follows replaces this message.
        		    	r.setResponse(500, "Error occurred when getting the status of Save to NVM operation." );
        		    }
        		    // get the status code from the POLL command
        		    String status = calPl.getGroupHex();
        		    // Only a decoded status of 0 counts as success; the raw status string is
        		    // echoed back otherwise.
        		    if (0 == (byte)CalPollCommand.firstByte(status)){
        		    	ok(r);
        		    } else {
        		    	r.setResponse(524, "An unexpected status code is returned from POLL command. Status code: " + status);	
        		    }
        	    } else {
        	    	r.setResponse(524, 
            	    		"An unexpected status code is returned from EXECUTE command." +
            	    		"Status code=" + ByteStringUtil.toHexByte(statusCode & 0xff));
        	    }        	    
        	    // Every outcome of the save path has already written its response; the return
        	    // value is always false.
        	    return false;
        	} else {
           		r.setResponse(401,
                        arg + " (Unsupported unit type.)");
                    return false;        		
        	}
       }
    }
    
    /** Log to the system event log.
    *
    * @param signature the signature of the object to log the event against
    * @param label the actual text of the event to log
    */
	private static void logSysEvent(
	    ObjectSignature signature,
	    String          label) {
	
		// Every event logged here is an INFO-level general event, attached to the given object's
		// signature.
		SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, signature, label);
	}
}
