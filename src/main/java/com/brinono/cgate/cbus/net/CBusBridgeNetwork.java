/*
 * Represents a C-Bus network that is reached through a bridge unit on another network instead of
 * through a port of its own. Its address is split at the last slash into a routing network address
 * and a bridge unit number. connectBridge resolves the routing network and walks the chain of
 * near-side networks down to a local one. It then confirms the bridge unit with an MMI query,
 * attaches this network to that unit and stores it in bridgeInterface. checkConnection and
 * recheckConnection wrap connectBridge. send connects on demand and hands traffic to the bridge
 * unit's own network, while closePort and resetInterface clear bridgeInterface so the next send
 * reconnects.
 */
package com.brinono.cgate.cbus.net;

import com.brinono.cgate.cbus.core.CBusBaseNetwork;
import com.brinono.cgate.cbus.core.CBusCommandException;
import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkBridgeFarSideWarningException;
import com.brinono.cgate.cbus.core.CBusNetworkBridgeMMIWarningException;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusNetworkMMIIncompleteException;
import com.brinono.cgate.cbus.core.CBusUnit;
import com.brinono.cgate.cbus.dev.CBus1Bridge;
import com.brinono.cgate.project.Project;
import com.brinono.cgate.sys.AddressParseException;
import com.brinono.cgate.sys.AddressSyntaxException;
import com.brinono.cgate.sys.DoesNotExistException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AddressMatchSet;
import unnamed.AddressResolver;
import unnamed.BridgeUnit;
import unnamed.ByteStringUtil;
import unnamed.AccessSession;
import unnamed.MMICommand;
import unnamed.MMIResult;
import unnamed.RoutingBridgeUnit;
import unnamed.ClockFixListener;
import unnamed.ManagedObject;

public class CBusBridgeNetwork extends CBusNetwork {
   
   /**
    * Bridge unit that outgoing traffic is handed to. It is null until connectBridge attaches a
    * unit, and closePort and resetInterface set it back to null, which makes send try to connect
    * again.
    */
   public BridgeUnit bridgeInterface = null;
   
   public CBusBridgeNetwork( Project thisProject, String dsn, String description, String cBusAddress, String localSerialCommand ) {
      
      super(thisProject, dsn, description, cBusAddress, localSerialCommand);

   }
   
   private void connect() 
                throws CBusNetworkException {
      attach((ClockFixListener) null);
   }

   /**
    * Bridge warnings are logged and the method returns normally. An MMI-incomplete warning on the
    * routing network is raised before the unit is attached, so bridgeInterface may still be null
    * afterwards, which send checks a second time.
    */
   @Override
   protected final void checkConnection(AccessSession accessSession) 
                throws CBusNetworkException {
      
      try {
         connectBridge(accessSession);
         
      }
      catch ( CBusNetworkBridgeMMIWarningException e ) {
         SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, new StringBuffer().append("Connection check warning: ").append(e.getMessage()).toString());
      }
      catch (CBusNetworkBridgeFarSideWarningException e) {
         SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, new StringBuffer().append("Connection check warning: ").append(e.getMessage()).toString());
      }
      catch ( AddressParseException e ) {
         throw new CBusNetworkException(e.getMessage());
      }
      
   }

   /**
    * Returns true on success and on either bridge warning, and false when the address cannot be
    * parsed or the network check fails; nothing is thrown.
    */
   @Override
   protected final boolean recheckConnection(AccessSession accessSession) {
      
      try {
         connectBridge(accessSession);
         return true;
      }
      catch ( CBusNetworkBridgeMMIWarningException e) {
         SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, new StringBuffer().append("Connection recheck warning: ").append(e.getMessage()).toString());
         return true;
      }
      catch ( CBusNetworkBridgeFarSideWarningException e) {
         SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, new StringBuffer().append("Connection recheck warning: ").append(e.getMessage()).toString());
         return true;
      }
      catch ( AddressParseException e ) {
         SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, new StringBuffer().append("Connection recheck failed with AddressParseException: ").append(e.toString()).toString());
         return false;
      }
      catch ( CBusNetworkException e ) {
         SysEvent.log(SysEvent.DEFAULT_LEVEL, SysEvent.defaultCode, this.signature, new StringBuffer().append("Connection recheck failed with CBusNetworkException: ").append(e.toString()).toString());
         return false;
      }
   }

   /**
    * Only the reference is dropped, and the next send goes back through checkConnection.
    */
   @Override
   public final void resetInterface() {
      bridgeInterface = null;
   }

   @Override
   protected final void timerTick() {

      Long.valueOf(System.currentTimeMillis());
      baseTimerTick();
   }

   @Override
   protected final void refreshInterface() {
      refreshBaseInterface();
   }

   // A bridged network has no port of its own to open
   @Override
   protected final void openPort() {
   }

   /**
    * A bridged network is neither polled nor scanned here; both methods return at once.
    */
   @Override
   public final void pollNetwork(AccessSession accessSession) {
   }

   @Override
   public final void scanNetwork(AccessSession accessSession) {
   }
   
   @Override
   protected final void closePort() {
      this.bridgeInterface = null;
   }

   /**
    * Performs the same near-side walk as connectBridge without contacting any unit. It throws if
    * any network in the chain is not running, or if the last network reached is not local.
    */
   private void checkNearSideRunning()
      throws CBusNetworkException {
      CBusBaseNetwork network = null;
      CBusBaseNetwork nearNetwork = null;
      CBusBridgeNetwork callingBridge = null;
        
      try {
         nearNetwork = findRoutingNetwork();
      }
      catch ( AddressParseException e ) {
         throw new CBusNetworkException(new StringBuffer().append("No near side network: ").append(e.getLocalizedMessage()).toString());
      }
      if ( nearNetwork == null ) {
         throw new CBusNetworkException("No near side network");
      }
      while ( nearNetwork != null ) {
         network = nearNetwork;
                
         if ( !nearNetwork.interfaceState.equals(STATE_RUNNING )) {
            throw new CBusNetworkException(new StringBuffer().append("Nearside network (").append(network.name).append(") is not running").toString());
         }                
                
         // A bridged near side is followed to its own routing network, so a chain of bridges is
         // traversed until a network without a further step is reached.
         if (( nearNetwork instanceof CBusBridgeNetwork ) )  {
            callingBridge = (CBusBridgeNetwork)nearNetwork;
            try {
               nearNetwork = callingBridge.findRoutingNetwork();
               callingBridge = null;
            }
            catch ( AddressParseException e ) {
               throw new CBusNetworkException(new StringBuffer().append("No near side network: ").append(e.getLocalizedMessage()).toString());
            }
         } else {
            // A non-bridge network steps to its parent; the loop stops when that returns null,
            // leaving network as the last one visited.
            nearNetwork = network.getParentNetwork();
         }
      }
        
      if ( !network.isLocalNetwork()) {
         throw new CBusNetworkException("No local network");
      }
   }
 
   /**
    * Takes everything before the last slash; for an address "254/3" this gives "254", and an
    * address with no slash throws.
    */
   private String getNetworkAddress()
      throws AddressSyntaxException {
        
      int separator = 0;
        
      if (( separator = this.address.lastIndexOf("/")) < 0 ) {
         throw new AddressSyntaxException("Can't extract network from address");
      }
      return this.address.substring(0, separator);
   }

   /**
    * Takes everything after the last slash; for "254/3" this gives "3", which connectBridge parses
    * as the bridge unit number.
    */
   private String getUnitAddress() 
      throws AddressSyntaxException {
        
      int separator = 0;
        
      if (( separator = this.address.lastIndexOf("/")) < 0 ) {
         throw new AddressSyntaxException("Can't extract network from address");
      }
      return this.address.substring(separator + 1);
   }

   /**
    * Resolves the network part of the address against the project's object root and requires
    * exactly one match. Zero matches throw DoesNotExistException, more than one throws
    * AddressSyntaxException, and a match that is not a CBusBaseNetwork also throws.
    */
   private CBusBaseNetwork findRoutingNetwork() 
      throws AddressParseException {
        
      AddressResolver addressResolver = new AddressResolver();
        
      String address = getNetworkAddress();
      AddressMatchSet matches = AddressResolver.resolve(this.project.objectRoot, address, false, null);
      if ( matches.matches.size() <= 0 ) {
         throw new DoesNotExistException("Routing network not found");
      }
      if ( matches.matches.size() > 1 ) {
         throw new AddressSyntaxException("Routing network address is no unique");
      }
        
      ManagedObject match = matches.matches.elements().nextElement();
        
      if ( !(match instanceof CBusBaseNetwork) ) {
         throw new DoesNotExistException("Addresses object is not a bridge");
      }
        
      return (CBusBaseNetwork)match;
   }
    
   /**
    * Builds the connection in a fixed order: it verifies the near-side chain, parses the unit
    * number, confirms the unit by an MMI query on the routing network, and gets or identifies the
    * unit. It then attaches to the unit, and finally queries this network and checks the far-side
    * unit. Failures before the attach throw CBusNetworkException or AddressParseException.
    * Problems after the attach are raised as far-side or MMI warnings, which the callers log
    * instead of failing.
    */
   private void connectBridge(AccessSession accessSession)
      throws CBusNetworkException, AddressParseException {
        
      CBusBaseNetwork depNetwork = null;
      CBusBaseNetwork nearNetwork = null;
      CBusBaseNetwork routingNetwork = null;
      CBusUnit bridgeUnit = null;
      CBusUnit farSideUnit = null;
      int unit = 0;
      int network = 0;
        
      depNetwork = this;
      nearNetwork = this;
      try {
         nearNetwork = findRoutingNetwork();
                
      }
      catch (AddressParseException e) {
         throw new CBusNetworkException(new StringBuffer().append("No near side network: ").append(e.getLocalizedMessage()).toString());
      }
      if ( nearNetwork == null ) {
         throw new CBusNetworkException("No near side network");
      }
      // Follow the chain of near side networks down to the local interface
      while ( nearNetwork != null ) {
         // depNetwork tracks the last network reached so it can be tested for being local once the
         // walk ends.
         depNetwork = nearNetwork;
                
         if ( !nearNetwork.interfaceState.equals(STATE_RUNNING )) {
            throw new CBusNetworkException(new StringBuffer().append("Nearside network (").append(depNetwork.name).append(") is not running").toString());
         }                
                
         if (( nearNetwork instanceof CBusBridgeNetwork ) )  {
                   
            try {
               nearNetwork = ((CBusBridgeNetwork)nearNetwork).findRoutingNetwork();
            }
            catch (AddressParseException e) {
               throw new CBusNetworkException(new StringBuffer().append("No near side network: ").append(e.getLocalizedMessage()).toString());
            }
         } else {
            nearNetwork = nearNetwork.getParentNetwork();
         }
      }
        
      // isLocalNetwork returns false for a bridge network, so a chain that ends on a bridge is
      // rejected here.
      if ( !depNetwork.isLocalNetwork() ) {
         throw new CBusNetworkException("No local network");
      }
        
      routingNetwork = findRoutingNetwork();

      try {
            // The unit must lie in 0 to MAX_UNITS - 1; a non-numeric unit part is reported as
            // AddressSyntaxException.
            unit = AddressResolver.parseInRange(getUnitAddress(), 0, CBusBridgeNetwork.MAX_UNITS - 1);
        }
        catch (NumberFormatException e) {
            throw new AddressSyntaxException("Bridge unit address has bad syntax");
        }

      // The routing network's MMI result must contain an entry for the unit before it is looked
      // up. An incomplete MMI becomes a warning, which stops the connection before anything is
      // attached.
      MMICommand mmiQuery = new MMICommand(routingNetwork);
      try {
         MMIResult mmiResponse = mmiQuery.execute(accessSession, null, false);
         if ( mmiResponse == null ) {
            throw new CBusNetworkException("Routing network MMI failure");
         }
         if ( !mmiResponse.hasEntry(unit) ) {
            throw new AddressParseException("Routing bridge unit not found");
         }
      }
      catch ( CBusNetworkMMIIncompleteException e ) {
         throw new CBusNetworkBridgeMMIWarningException("Routing network MMI incomplete");
      }
        
      // An already known unit is reused; otherwise the unit is identified through the session and
      // looked up again.
      bridgeUnit = routingNetwork.getUnit(unit);
      if ( bridgeUnit  == null ) {
         routingNetwork.identifyUnit(accessSession, unit);
         bridgeUnit = routingNetwork.getUnit(unit);
      }
      if ( bridgeUnit == null ) {
         throw new CBusNetworkException("Unable to create routing bridge unit");
      }
        
      if ( !(bridgeUnit instanceof BridgeUnit )) {
         throw new CBusNetworkException("Proposed routing bridge unit is not a bridge device");
      }
        
        // wirelessPci is true only when the bridge unit is a RoutingBridgeUnit.
        this.wirelessPci = (bridgeUnit instanceof RoutingBridgeUnit);
        
        if ( !bridgeUnit.isState(3)) {
            bridgeUnit.syncUnit(accessSession, 9);
        }
        
        ((BridgeUnit)bridgeUnit).attach(this, true);
        // From here on send can route traffic, so the far-side failures below are warnings rather
        // than errors.
        bridgeInterface = ((BridgeUnit)bridgeUnit);

        // The routing network's name is read as a number and used as the far-side unit address on
        // this network; a routing network named "254" means unit 254 is expected here. A
        // non-numeric name throws NumberFormatException.
        network = Integer.parseInt(routingNetwork.name);
        
        CBus1Bridge bridgeNetwork = new CBus1Bridge(unit, null);
        bridgeNetwork.setParentNetwork(routingNetwork);
        
        // A second MMI query runs on this network itself, through the bridge just attached.
        mmiQuery = new MMICommand(this);
        try {
            MMIResult mmiResponse = mmiQuery.execute(accessSession, null, false);
            if ( mmiResponse == null ) {
                throw new CBusNetworkException("Bridged network MMI failure");
            }
            if ( !mmiResponse.hasEntry(network) ) {
                throw new CBusNetworkBridgeFarSideWarningException(new StringBuffer().append("No unit at the expected far side address: ").append(network).toString());
            }

            // Copies entries 0 to 255 inclusive, which is 256 values, into this network's MMI data
            // before updateUnits refreshes the unit list from it.
            for ( int iLoop = 0; iLoop <= 255; ++iLoop ) {
                setMmiData(iLoop, mmiResponse.data[iLoop]);
            }
            
            updateUnits();
            
        }
        catch ( CBusNetworkMMIIncompleteException e ) {
            throw new CBusNetworkBridgeMMIWarningException("Bridged network MMI incomplete");
        }
        
        // Looks up the far-side unit and identifies it if needed; a missing or non-bridge unit is
        // only a warning because the connection already exists.
        farSideUnit = getUnit(network);
        if ( farSideUnit  == null ) {
            identifyUnit(accessSession, network);
            farSideUnit = getUnit(network);
        }
        if ( farSideUnit == null ) {
            throw new CBusNetworkBridgeFarSideWarningException("Unable to create far side bridge unit");
        }
        
        if ( !(farSideUnit instanceof BridgeUnit )) {
            throw new CBusNetworkBridgeFarSideWarningException("Far side bridge unit is not a bridge device");
        }
  }
    
    /**
     * Connects on demand when no bridge unit is attached. It then rewrites the bytes for the
     * bridge unit's address and passes them to the network that unit belongs to.
     */
    @Override
    public final void send(ByteStringUtil byteStream)
    throws CBusCommandException {
        
        if ( bridgeInterface == null ) {
            try {
                checkConnection(getDefaultSession());
            }
            catch ( CBusNetworkException e) {
                throw new CBusCommandException("unable to connect to network");
            }
        }
        
        // Checked again because checkConnection can return after a logged warning without having
        // attached a unit.
        if ( bridgeInterface != null ) {
            byteStream.rewriteForUnit(bridgeInterface.getUnitAddress());
            CBusBaseNetwork network = ((CBusUnit) bridgeInterface).getNetwork();
            byteStream.setParentNetwork(network);
            // If the bridge unit's network is itself a CBusBridgeNetwork, its send repeats these
            // steps, so a message passes down a chain of bridges.
            network.send(byteStream);
        } else {
            throw new CBusCommandException("unable to connect to network");
        }
    }
    
    /**
     * Returns the same fixed text whatever dsn is given.
     */
    @Override
    protected final String getQueueStatus(String dsn) {
        return "[no queue for bridge interface]";
    }
       
    /**
     * A bridged network is not polled, so it reports -1 and setPollPeriod ignores any value.
     */
    @Override
    public final int getPollPeriod() {
        return -1;
    }
    
    @Override
    public final void setPollPeriod(int period) {
        return;
    }
   
    /**
     * Always false, which makes near-side walks pass through a bridge network to its routing
     * network instead of ending there.
     */
    @Override
    public final boolean isLocalNetwork() {
        return false;
    }
        
    /**
     * Returns null until connectBridge has attached a unit.
     */
    public final BridgeUnit getBridgeUnit() {
       return this.bridgeInterface;
    }

}
