/*
 * Keeps the zones of an access control application in an array indexed by zone address, shared by
 * address resolution, lookup, logging and the Zones property. validateAddress and
 * validateAddressPair turn address text into a match set, creating zones and points on demand.
 * processResponse decodes incoming SAL messages into named commands with zone, point and, for
 * access requests, direction and requester, then logs and traces each one. closeAccessPoint and
 * lockAccessPoint first make sure the zone and point objects exist, then send a command to the
 * network.
 */
package com.brinono.cgate.cbus.app.accesscontrol;

import com.brinono.cgate.cbus.app.CBusBaseApplication;
import com.brinono.cgate.cbus.app.SALParameterRangeException;
import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.CanNotCreateException;
import com.brinono.cgate.sys.SysEvent;
import com.brinono.cgate.sys.expose.MethodException;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.CBusNetVar;
import unnamed.CommandResult;
import unnamed.CommandResultList;
import unnamed.ConfigProperty;
import unnamed.SalCommand;
import unnamed.CGTAppMsgFormatter;
import unnamed.TraceLog;

public class CBusAccessControlApplication extends CBusBaseApplication {
	// class constant definitions
	private static int minZoneAddress = 0;
	/**
	 * Zone addresses run 0 to 254; the zones array has zoneCount+1 = 256 slots, and zoneLimit
	 * (255) bounds the wildcard loops and parsing.
	 */
	static int maxZoneAddress = 0xfe;
	private static int zoneCount = maxZoneAddress+1;
	private static int zoneLimit = 0xff;
	private static byte requestValidCode;
	private static byte requestInvalidCode;
	private static byte closeCode;
	private static byte lockCode = 0;
	/**
	 * Used as the upper bound when parsing the direction field, so a direction must be 0, 1 or 2.
	 */
	private static byte defaultDirection = 2;
		
	private static int getMaxZoneAddress() {
	  return maxZoneAddress;
	}

	/**
	 * A wildcard with create throws CanNotCreateException, and a wildcard without it collects
	 * every existing zone. A single zone is created only when create is set; otherwise a missing
	 * zone gives AddressSyntaxException.
	 */
	@Override
	public final void validateAddress(String addr, AddressMatchSet matches, boolean create, String address3) throws AddressSyntaxException, CanNotCreateException {
		if (addr.equals("*")) {
      if (create) {
        throw new CanNotCreateException();
      } else {
        for (int i=0; i<zoneLimit; ++i) {
          if (zones[i]!=null) {
            matches.add(zones[i]);
          }
        }
      }
		} else {
			try {
				
				int i = AddressResolver.parseInRange(addr, 0, zoneLimit-1);
				
				AccessControlZone zone = zones[i];
				
				if (zone !=null) {
					matches.add(zone);
				} else if (create) {
					zone = new AccessControlZone(i,this);
					zones[i]= zone;
					matches.add(zone);
				} else {
					throw new AddressSyntaxException("Non-existent Access Control Zone address");
				}
			} catch (NumberFormatException e) {
				throw new AddressSyntaxException("Invalid Access Control Zone address");
			} 
		}
	}
	/**
	 * Resolves a zone and point pair. A zone wildcard is rejected when create is set, so points
	 * are never created through it.
	 */
	@Override
	public final void validateAddressPair(String zaddress, String address2, AddressMatchSet matches,
			boolean create) throws AddressSyntaxException {
		if (zaddress.equals("*")) {
			if (create) {
				throw new AddressSyntaxException("wildcard not available in address");
			}
			// -1 stands for a point wildcard and lets the loop below accept every existing zone.
			int point = -1;
			try {
				if (!address2.equals("*")) point = AddressResolver.parseInRange(address2, 0, AccessControlZone.pointLimit-1);
			} catch (NumberFormatException e) {
				throw new AddressSyntaxException("Invalid Access Control Point address");
			}
			for (int i=0; i<zoneLimit; ++i) {
				if (zones[i]!=null && (point < 0 || zones[i].points[point] != null)) {
					// With a zone wildcard, the requested point address is visited in every
					// existing zone that has that point.
					zones[i].visitPoints(address2, matches, create);
				}
			}
		} else {
			// A missing zone is created even when create is false; create then governs only
			// whether visitPoints may add the point.
			try {
			  AccessControlZone zone;
				int i = AddressResolver.parseInRange(zaddress, 0, zoneLimit-1);
				
				if ((zone = zones[i])!=null) {
					zone.visitPoints(address2, matches, create);
				} else {
					zone = new AccessControlZone(i, this);
					zones[i] = zone;
					zone.visitPoints(address2, matches, create);
				}
			} catch (NumberFormatException e) {
				throw new AddressSyntaxException("Invalid Access Control Zone address");
			} 
		}

	}


  public CBusAccessControlApplication(CBusBaseNetwork net, int appType,
			String title, String documentation) {
		super(net, appType, title, documentation);
		// zonesProperty and zones are field initializers, so both exist before this line runs.
		this.attributes.add(zonesProperty);
		// The application starts in its network's current state.
		setState(net.getState());
	}
	AccessControlZone[] zones = new AccessControlZone[zoneCount+1];
	

	@Override
	public final boolean isEnabled() {
		// Each call resets the state to 3 and reports the application as enabled.
		setState(3);
		return true;
	}
	@Override
	public final void onStart() {
		setState(4);
	}
	@Override
	public final void onStop() {
		setState(2);
	}
	@Override
	public final CBusNetVar findGroup(int address) {
		// Passes create=false, so group lookups never add zones.
		return getZone(address,false);
	}
	/**
	 * Returns null for addresses outside 0 to 254. With create set it fills an empty slot; unlike
	 * createZone it returns an existing zone instead of refusing.
	 */
	private AccessControlZone getZone(int address, boolean create) {
		AccessControlZone zone=null;
		if (address>=0 && address <= maxZoneAddress) {
		  zone = zones[address];
		  if (create && zone==null) {
			zone = new AccessControlZone(address,this);
			zones[address] = zone;
		  }
		}
		return (zone!=null) ? zone : null;
	}
	
	/**
	 * Returns false when the address is out of range or the zone already exists.
	 */
	private synchronized boolean createZone(int address) {
		if (address<0 || address > maxZoneAddress) {
			return false;
		}
		if (zones[address]!=null) {
			return false;
		}
		zones[address] = new AccessControlZone(address,this);
		return true;
	}
	
	@Override
	public final void logState() {
		// Logs the application first, then each existing zone in ascending address order.
		SysEvent.log(3, 701, signature, "state=" + this.getStateName());
		for (int i=0;i<=maxZoneAddress;++i) {
			if (zones[i]!=null) {
				zones[i].logState();
			}
		}
	}
	public final String listZoneAddresses() {
		String a="";
		for (int i=0; i<=maxZoneAddress; ++i) {
			if (zones[i]!=null) {
				a += Integer.toString(i)+",";
			}
		}
		// Zones 0 and 5 give "0,5"; with no zones the result is empty.
		if (a.length()>1) {
			return a.substring(0, a.length()-1);
		}
		return a;
	}

	ConfigProperty zonesProperty = new ConfigProperty(
			"Zones", "List of zones in this application", 2, 8, 
			new ConfigProperty.AccessHandler() {
			
				public String onAccess() {
					return listZoneAddresses();
				}
                public void setValue(String v) {
                }
			},
            ""	
    );
		
	/**
	 * Decodes each SAL message in msg in turn, giving every decoded command a log entry and a
	 * trace record. A parse failure, an unknown command code or most exceptions stop processing
	 * and return false. A parameter range error only logs and moves on to the next message.
	 */
	@Override
	protected final boolean processResponse(String msg, int sourceUnit,
			CommandResult[] m_commandResult) {

		// process the contents, which may hold several messages
		String tmp2 = msg;
		CommandResultList answer = new CommandResultList(m_commandResult);

		// The loop ends once fewer than 4 characters remain; any shorter tail is ignored.
		while (tmp2.length() >= 4) {

			// parse the next sal message
			SalCommand sal = new SalCommand();
			if (!sal.parse(tmp2)) {
				SysEvent.log(4, 824, signature, "bad SAL command: ".concat(tmp2));
				return false;
			}

			// set up the remainder for the next message
			tmp2 = sal.getRemainder();
		
			// collects the decoded parameters as name-value pairs
			CGTAppMsgFormatter params = new CGTAppMsgFormatter();

			try {

				// working variables
				String command;
				boolean isSetting = false;
				
				// process each command, either request or response
				if (sal.isLongForm()) {
					// Long-form codes 1 and 2 are access requests that carry zone, point,
					// direction and requester.
					switch (sal.getCommandCode()) {
					case 1: {
						command = "access_request_valid";
						putDirectionParams(params, sal.getData());
						break;
					}
					case 2: {
						command = "access_request_invalid";
						putDirectionParams(params, sal.getData());
						break;
					}
						
					default: {
						// The whole input msg is logged, not just the current message.
						SysEvent.log(4, 824, signature, "unknown SAL command: ".concat(msg));
						return false;
					}
					}

				} else { // handle requests
					// Short-form codes 0 to 4 and 6 carry only zone and point; only close (0) and
					// lock (1) are flagged as settings for the trace, and code 5 falls to default.
					switch (sal.getCommandCode()) {
		
					case 0: { // close access point 
						isSetting = true;
						command = "close_access_point";
						putAddressParams(params, sal.getData());
						break;
					}
				
					case 1: {
						isSetting = true;
						command = "lock_access_point";
						putAddressParams(params, sal.getData());
						break;
					}
				
					case 2: {
						command = "access_point_left_open";
						putAddressParams(params, sal.getData());
						break;
					}
					
					case 3: {
						command = "access_point_forced_open";
						putAddressParams(params, sal.getData());
						break;
					}
					
					case 4: {
						command = "access_point_closed";
						putAddressParams(params, sal.getData());
						break;
					}
					
					case 6: 
						command = "exit_request";
						putAddressParams(params,sal.getData());
						break;
                    
					default: {
						SysEvent.log(4, 824, signature, "unknown SAL command: ".concat(msg));
						return false;
					}
					}
				}

				// log the decoded command
				String params2 = params.getText();
				// A leading space is added only when there are parameters, so a command without
				// them has no doubled space before sourceUnit.
				if (params2.length() > 0) {
					params2 = " " + params2;
				}
				logInfo(command + params2 + " sourceUnit=" + Integer.toString(sourceUnit) + answer.describe());

				TraceLog.record(isSetting, getLabel(), command, signature, params.getValues(),
						sourceUnit, answer.getResults());

			} catch (NumberFormatException e) {
				SysEvent.log(4, 824, signature, "bad SAL response: ".concat(msg));
				return false;
			} catch (SALParameterRangeException e) {
				SysEvent.log(4, 824, signature,
						"bad SAL parameter: " + msg + " - " + e.getMessage());
			} catch (Exception e) {
				SysEvent.log(4, 824, signature,
						"bad SAL response: " + msg + " - " + e.getMessage());
				return false;
			}
		}

		return true;
	}
	
	/**
	 * Reads field 0 as the zone and field 1 as the point through parseBits, each bounded to 0 to
	 * 254; a value outside those bounds raises SALParameterRangeException.
	 */
	private void putAddressParams(CGTAppMsgFormatter params, String msg) throws SALParameterRangeException {
		int zone = parseBits(msg, "Zone", 0, 0, 7, minZoneAddress, maxZoneAddress);
		int point = parseBits(msg, "Access Point", 1, 0, 7, AccessControlZone.minPointAddress, AccessControlZone.maxPointAddress);
		params.add("zone", zone);
		params.add("point", point);
		
	}
	
	private void putDirectionParams(CGTAppMsgFormatter params, String msg) throws SALParameterRangeException {
		putAddressParams(params, msg);
		// Field 2 holds the direction; the requester is everything from character index 6 onward.
		// Data shorter than 6 characters makes substring throw, which the general catch in
		// processResponse turns into a false result.
		int direction = parseBits(msg, "Direction", 2, 0, 7, 0, defaultDirection);
		String requester = msg.substring(6);
		params.add("direction", direction);
		params.add("requester", requester);
		
	}
	
	/**
	 * Accepts zones 0 to 254 and points 0 to pointLimit (255), then gets or creates the zone and
	 * point objects, so sending a command also registers them. A point of 255 passes the range
	 * check, but getPoint returns null for it and the call ends in the "could not access object
	 * for point" error.
	 */
	private void checkAccessPoint(int zone, int point) throws MethodException {
		
		if ((zone < minZoneAddress) || (zone > maxZoneAddress)) {
			throw new MethodException("bad zone number: ".concat(Integer.toString(zone)));
		}
		if ((point < AccessControlZone.minPointAddress) || (point > AccessControlZone.pointLimit)) {
			throw new MethodException("bad access point number:".concat(Integer.toString(point)));
		}  
		
    AccessControlZone zoneObj;
    if ((zoneObj = getZone(zone,true))==null) {
       throw new MethodException("could not access object for zone:"+Integer.toString(zone));
    }

    AccessControlPoint pointObj;
    if ((pointObj = zoneObj.getPoint(point,true))==null) {
       throw new MethodException("could not access object for point:"+Integer.toString(point));
    }
		
	}
	
	/**
	 * Checks the zone and point first, so an invalid address fails before any command is built.
	 * The command is tied to answer and attached to the network before the target is set and it is
	 * sent; a CBusCommandException is reported and then rethrown as MethodException.
	 */
	public final void closeAccessPoint(int zone, int point, CommandResult answer) throws MethodException {
		
		checkAccessPoint(zone,point);
		
		CBusAccessControlCloseAccessPointCommand cmd = new CBusAccessControlCloseAccessPointCommand(answer);

		// set up the network for the command
		cmd.attach(contextFromMessage(answer), network);
		cmd.setTarget(unitAddress, zone, point);

		try {
			cmd.send();
		} catch (CBusCommandException e) {
			e.report();
			throw new MethodException(e.getMessage());
		}		
	}
	/**
	 * Follows the same check, attach, target and send steps as closeAccessPoint, but builds a lock
	 * command.
	 */
	public final void lockAccessPoint(int zone, int point, CommandResult answer) throws MethodException {
		
		checkAccessPoint(zone,point);
		
		CBusAccessControlLockAccessPointCommand cmd = new CBusAccessControlLockAccessPointCommand(answer);

		// set up the network for the command
		cmd.attach(contextFromMessage(answer), network);
		cmd.setTarget(unitAddress, zone, point);

		try {
			cmd.send();
		} catch (CBusCommandException e) {
			e.report();
			throw new MethodException(e.getMessage());
		}		
	}
}
