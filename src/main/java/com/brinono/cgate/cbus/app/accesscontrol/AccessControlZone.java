/*
 * Holds the access points of one zone in an array indexed by point address, creating them on
 * demand. visitPoints resolves address text into a match set, while createPoint and getPoint work
 * from a number in 0 to 254. The Points configuration property reports the occupied addresses as a
 * comma-separated list built by listPointAddresses.
 */
package com.brinono.cgate.cbus.app.accesscontrol;

import com.brinono.cgate.sys.AddressSyntaxException;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.CBusApplication;
import unnamed.CBusNetVar;
import unnamed.ConfigProperty;

public class AccessControlZone extends CBusNetVar {
	public static int minPointAddress = 0;
	public static int maxPointAddress = 0xFE;
	private static int pointCount = maxPointAddress+1;
	public static int pointLimit = 0xFF;
	/**
	 * pointCount is 255, so the array has 256 slots (0 to 255), while createPoint and getPoint
	 * only fill 0 to 254.
	 */
	AccessControlPoint[] points = new AccessControlPoint[pointCount+1];
	
	public AccessControlZone(int address, CBusApplication app) {
		super(address, app);
		this.attributes.add(pointsProperty);
		this.signature.setName(address, app, false);
	}

	public final void visitPoints(String addr, AddressMatchSet matches, boolean create) throws AddressSyntaxException {
		// The wildcard only collects existing points, in address order from 0 up to pointLimit-1,
		// and never creates any, whatever create says.
		if (addr.equals("*")) {
			for (int i = 0; i < pointLimit; ++i) {
				if (points[i] != null) {
					matches.add(points[i]);
				}
			}
		} else {
			try {
				// Non-numeric text surfaces as NumberFormatException and is rethrown below as an
				// AddressSyntaxException.
				int i = AddressResolver.parseInRange(addr, 0, pointLimit-1);
				
				AccessControlPoint point = points[i];
				if (point !=null) {
					matches.add(point);
				} else {
					// A missing point is added only when create is set; otherwise the lookup fails
					// with "Non-existent".
					if (create) {
						point = new AccessControlPoint(this, i);
						points[i]= point;
						matches.add(point);
					} else {
						throw new AddressSyntaxException("Non-existent Access Control Point address");
					}
					
				}
			} catch (NumberFormatException e) {
				throw new AddressSyntaxException("Invalid Access Control Point address");
			} 
		}
				
	}
	
	public final synchronized boolean createPoint(int address) {
		// Out-of-range addresses and already occupied slots both return false, so a second call
		// for the same address leaves the first point in place.
		if ((address<0) || (address>maxPointAddress)) return false;
		if (points[address]!=null) return false;
		points[address] =  new AccessControlPoint(this, address);			
		return true;
	}
	
	/**
	 * Returns the existing point, or creates one when create is set; gives null for an
	 * out-of-range address or for a missing point that is not created.
	 */
	public final AccessControlPoint getPoint(int address, boolean create) {
		AccessControlPoint point = null;
		if (address>=0 && address <= maxPointAddress) {
		  if ((point = points[address])==null) {
			// If createPoint returns false because the slot was filled since the null check, point
			// stays null rather than rereading the slot.
			if (create && createPoint(address)) {
			  point = points[address];
			}
		  }
		}
		return point;
	}
	public final String listPointAddresses() {
		String a="";
		for (int i=0; i<=maxPointAddress; ++i) {
			if (points[i]!=null) {
				a += Integer.toString(i)+",";
			}
		}
		// Drops the trailing comma, so points 3 and 10 give "3,10"; with no points the empty
		// string is returned.
		if (a.length()>1) {
			return a.substring(0, a.length()-1);
		}
		return a;
	}

	
	ConfigProperty pointsProperty = new ConfigProperty(
			"Points", "List of access points in this zone", 2, 8, 
			new ConfigProperty.AccessHandler() {
			
				public String onAccess() {
					return listPointAddresses();
				}
                public void setValue(String v) {
                }
			},
            ""	
    );
}
