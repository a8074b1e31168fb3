package unnamed;

import com.brinono.cgate.cbus.dev.CBusDeviceException;
import com.brinono.cgate.cmd.Command;
import com.brinono.cgate.cmd.Response;
import com.brinono.cgate.sys.AccessContext;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.expose.ParameterException;
import com.brinono.cgate.sys.expose.ParameterNotFoundException;
import com.brinono.cgate.sys.expose.ParameterOperationFailedException;
import com.brinono.cgate.sys.expose.ParameterSecurityException;

import java.util.Enumeration;
import java.util.StringTokenizer;

/**
 * The GetCommand class is used to extract the value of a parameter from an
 * object in cgate (eg. Network-254/g255.label)
 */
public final class GetCommand extends Command {

	/**
	 * Constructor. Sets up the access level and help text for this command.
	 * 
	 */
	public GetCommand() {
		super();
		// Level 2 is the lowest shown here, since GET only reads values.
		accessControl = new AccessLevel(2);
		setHelpText(new String[] { "syntax: GET <object-id> <param-name>",
				"or:     SHOW  <object-id> <param-name>",
				"Show the parameter given in <param-name> for the object",
				"given in <object-id>.",
				"<object-id> is a network, group, unit, application, terminal or system entity",
				"<param-name> is a named parameter or '*' to show all parameters, ",
				"'?' to get a list of parameters, or '??' to get a list of parameters with",
				"descriptions." });
	}

	/**
	 * Run this command (it's been matched).
	 * 
	 * @param ctx
	 *            The access context.
	 * @param st
	 *            The StringTokenizer containing the command arguments.
	 * @param r
	 *            The Response object to write the response into.
	 * 
	 * @return always false.
	 */
	@Override
	protected final boolean runCommand(AccessContext ctx, StringTokenizer st,
			Response r) {
		// Need to determine whether the object specified is a global system
		// object, or an object in the tree hierarchy.
		AddressResolver resolver = new AddressResolver();

		// Grab first argument
		String arg = null;
		String parameter = null;
		if ((arg = nextArg(st)) == null) {
			syntaxError(r);
			return false;
		}

		// Grab second argument
		if ((parameter = nextArg(st)) == null) {
			syntaxError(r);
			return false;
		}

		AddressMatchSet entries;

		// Find objects addressed
		try {
			// Unlike SET, every parse failure here is final, and no placeholder object is created.
			entries = resolver.resolve(ctx.getAddressBase(), arg, false, null);
		} catch (AddressSyntaxException e) {
			r.setResponse(400, e.getMessage());
			return false;
		} catch (DoesNotExistException e) {
			r.setResponse(401, arg + " ("
					+ e.getMessage() + ")");
			return false;
		} catch (AddressParseException e) {
			r.setResponse(401, arg + " ("
					+ e.getMessage() + ")");
			return false;
		}

		// entries is not null-checked, unlike in SET and SEND; an empty set gives the 401
		// response.
		if (entries.matches.size() > 0) {
			for (Enumeration e = entries.matches.elements(); e.hasMoreElements();) {
				ManagedObject obj = (ManagedObject) e.nextElement();
				String s;
				String[] descs;

				if (parameter.equals("?")) {
					// List all parameters for this object
					r.setResponseWithSignature(300, obj.signature, "Parameters="+obj.attributes.getNames());
				} else if (parameter.equals("??")) {
					// List all parameters with descriptions for this object
					descs = obj.attributes.getDescriptions();

					for (int i = 0; i < descs.length; i++) {
						// Each description is sent as its own 102 line, prefixed with the object
						// address.
						r.setResponse(102, obj.signature.getAddress() + ": " + descs[i]);
					}
				} else if (parameter.equals("*")) {
                    // With "*", a failure on one parameter is reported and the loop moves on to
                    // the rest.
                    Enumeration nameList = obj.attributes.getKeyEnumeration();
                    while (nameList.hasMoreElements()){
                        String name = (String)nameList.nextElement();
                        try {
                            // Reading through the object with the context applies per-parameter
                            // access checks.
                            s = obj.getAttribute(name, ctx);
                            r.setResponseWithSignature(300, obj.signature, name+"="+s);
                        }catch(ParameterSecurityException ex) {
                            r.setResponse(420, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                        } catch (ParameterNotFoundException ex) {
                            r.setResponse(402, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                        } catch (ParameterOperationFailedException ex) {
                            r.setResponse(408, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                        } catch (ParameterException ex) {
                            r.setResponse(402, obj.signature.getAddress() + " ("+ex.getMessage()+")");
                        } catch (CBusDeviceException cbe) {
                            // there was a problem accessing the device's attributes
                            r.setResponse(500, obj.signature.getAddress() + " ("+cbe.getMessage()+")");
                        }
					}
				} else {
					try {
						s = obj.getAttribute(parameter, ctx);
						r.setResponseWithSignature(
								300,
								obj.signature, parameter + "=" + s);
					}catch(ParameterSecurityException ex) {
						r.setResponse(420, obj.signature.getAddress() + " ("+ex.getMessage()+")");
					} catch (ParameterNotFoundException ex) {
						r.setResponse(402, obj.signature.getAddress() + " ("+ex.getMessage()+")");
					} catch (ParameterOperationFailedException ex) {
						r.setResponse(408, obj.signature.getAddress() + " ("+ex.getMessage()+")");
					} catch (ParameterException ex) {
						r.setResponse(402, obj.signature.getAddress() + " ("+ex.getMessage()+")");
					} catch (CBusDeviceException cbe) {
						// there was a problem accessing the device's attributes
						r.setResponse(500, obj.signature.getAddress() + " ("+cbe.getMessage()+")");
					}
				}
			}
		} else {
			// Error : object(s) not found.
			r.setResponse(401, null);
		}

		return false;
	}
}
