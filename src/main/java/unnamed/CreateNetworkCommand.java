package unnamed;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusNetworksException;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.project.ProjectException;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.tag.TagAddressException;
import com.brinono.cgate.tag.TagUpdateException;
import com.brinono.cgate.tag.model.Interface;
import com.brinono.cgate.tag.model.Network;
import com.brinono.cgate.tag.model.OIDType;
import com.brinono.cgate.tag.model.Project;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Command that creates a network in the tag database.
 */
public final class CreateNetworkCommand extends Command
{

	public CreateNetworkCommand()
	{
		this.accessControl = new AccessLevel( 4 );
		CommandRegistry.register("dbcreatenet", this);
	}

	// --------------------------------------------
	// Run a command to create a network in a tag
	// database, with an interface object holding
	// the given interface type and address.
	//
	// Syntax:
	// dbcreatenet <address> <TagName or "quoted"> <interface-type> <interface-address>
	//
	// The address must be in the range 0-255 and
	// must not already exist in the database.
	// ---------------------------------------------

	@Override
	public final boolean runCommand( AccessContext ctx,
									 StringTokenizer argv,
									 Response resp )
	{
		String address;
		String tagName;
		String interfaceType;
		String interfaceAddress;

		// Read the cmdline arguments
		try {
			// The address is range-checked as a number from 0 to 255 and then kept as its decimal
			// string, so "007" becomes "7" before being used as a tag address.
			address 			= String.valueOf(argAsInteger(nextArg(argv), resp, "address", 0, 255));
			tagName 			= argsAsDequotedString(argv, resp, "name");
			interfaceType 		= argAsString(nextArg(argv), resp, "type");
			interfaceAddress 	= remainingArgsAsDequotedString(argv, resp, "interface-address", true);
		} catch (Command.ArgException e) {
			// The arg helpers are relied on to have already replied with the error before
			// throwing.
			return false;
		}

		TagDatabase tdb = TagDatabaseService.resolveDatabase( ctx.getProjectName(), null );
		
		if (tdb == null) {
			TagCommandHandler.noDatabaseError(resp);
			return false;
		}

		Vector otems;
		Object project;
		OIDType network;
		OIDType interfaze;

		// Find the single project object in the database
		otems = new Vector();
		try {
			otems = tdb.findObjects( "Installation/Project" ); 
		} catch (TagAddressException e) {
			resp.setResponse(401, e.getMessage() );
			return false;
		}

		// Exactly one project object is required, since the new network is attached beneath it.
		if ( otems.size() <= 0 ) {
			resp.setResponse(401, "No project in database" );
			return false;
		} else if ( otems.size() > 1 ) {
			resp.setResponse(401, "Project address is not unique in database");
			return false;
		}

		// Exactly one entry, so check its type
		project = otems.get(0);
		if ( project instanceof Project == false ) {
			resp.setResponse( 401, "Wrong type for Project object" );
			return false;
		}

		// Check to see if the network address is a duplicate ;-)
		Vector objs = tdb.tryFindObjects(address);

		// tryFindObjects may return null; both null and an empty result mean the address is free.
		if (objs != null && objs.size() > 0)
		{
			resp.setResponse( 401, "Network address already exists in database" );
			return false;
		}

		// If there is already a phantom network object at
		// this address in the project, remove it first.
		com.brinono.cgate.project.Project pp;
		try {
			pp = ProjectManager.getProject( ctx.getProjectName() );
		} catch ( ProjectException e ) {
			resp.setResponse( 408, e.getMessage() );
			return false;
		}
		ConfigSource src = pp.getConfigSource();
		CBusBaseNetwork tip;
		ManagedObject nwk;
		// Only a PseudoNetwork at this address is removed; a real network found in the config is
		// left alone and creation continues.
		if ( (nwk = src.getNetworkByName(address)) instanceof CBusBaseNetwork ) {
			tip = (CBusBaseNetwork) nwk;
			if ( nwk instanceof PhantomNetwork ) {
				SysEvent.log(5, 743, tip.signature, "Removing obsolete Phantom Network object.");
				try {
					src.removeNetwork( tip );
				} catch ( CBusNetworksException e ) {
					resp.setResponse( 401, "Could not delete existing Phantom Network object" );
					return false;
				}
			}
		}

		// Build a new network object with the specified
		// TagName and create an interface with the given type
		// and address in it.
		try {
			// From here on, objects are added without rollback, so a later failure can leave a
			// partly built network in the database.
			network = tdb.addChild( (Project) project, "Network" );
		} catch ( TagUpdateException e ) {
			resp.setResponse(401, "Could not add Network object" );
			return false;
		}

		// These checks follow addChild because it returns a general OIDType and the caller needs
		// the specific model type.
		if ( network instanceof Network == false ) {
			resp.setResponse(401, "Somehow did not create a Network object.  Warning: Hashed OIDs may now be polluted." );
			return false;
		}

		try {
			tdb.setField( network, "NetworkNumber", address );
			tdb.setField( network, "Address", address );
			tdb.setField( network, "TagName", tagName );
		} catch ( TagUpdateException e ) {
			resp.setResponse(401, "Could not update property" );
			return false;
		}

		try {
			interfaze = tdb.addChild( network, "Interface" );
		} catch ( TagUpdateException e ) {
			resp.setResponse(401, "Could not add Interface object" );
			return false;
		}

		if ( interfaze instanceof Interface == false ) {
			resp.setResponse(401, "Somehow did not create an Interface object.  Warning: Hashed OIDs may now be polluted." );
			return false;
		}

		try {
			tdb.setField( interfaze, "InterfaceType", interfaceType );
			tdb.setField( interfaze, "InterfaceAddress", interfaceAddress );
		} catch ( TagUpdateException e ) {
			resp.setResponse(401, "Could not update property" );
			return false;
		}

		// Log the tag change once for the new network
        tdb.logTagChange(address, (String) null, (String) null);

		// Success is reported before indexes are rebuilt, so the client sees the OID even if
		// rebuilding takes a while.
		if ( network instanceof OIDType ) {
			resp.setResponse( 301, "OID=" + network.getOID() );
		} else {
			ok(resp);
		}

		// Rebuild the database indexes
		tdb.rebuildIndexes();

		// The method returns false after a successful create as well as on every failure.
		return false;

	}


}
