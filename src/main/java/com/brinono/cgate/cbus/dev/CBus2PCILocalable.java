/*
 * Extends the PCI with local SAL and flow-control configuration. The constructors read
 * allow-v3-pci (default yes) and pci-flow-control (default no) from the network settings.
 * configureLocal reads pci.local-sal, refreshes V3 detection and writes three PCI parameters.
 * initialize and onParameterChange both reconfigure, discarding any CBusNetworkException, and then
 * run syncUnit with 9.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.cbus.core.CBusUnitSpecification;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.Configurable;

// A localised PCI, from which we can send SAL directly.
public class CBus2PCILocalable extends CBus2PCI implements Configurable {

    public CBus2PCILocalable(CBusNetwork baseNetwork, int unitNumber, String unitType, String className,
            int onCycleDelayTime, int updatePollingInterval, int downPollingInterval) {

        super(baseNetwork, unitNumber, unitType, className, onCycleDelayTime,
                updatePollingInterval, downPollingInterval);

        allowV3Pci =
                baseNetwork.getSetting("allow-v3-pci", "yes").equalsIgnoreCase("yes");

        flowControlEnabled =
                baseNetwork.getSetting("pci-flow-control", "no").equalsIgnoreCase("yes");
    }

    public CBus2PCILocalable(int unitNumber, CBusNetwork baseNetwork) {
        super(unitNumber, baseNetwork);

        allowV3Pci =
                baseNetwork.getSetting("allow-v3-pci", "yes").equalsIgnoreCase("yes");

        flowControlEnabled =
                baseNetwork.getSetting("pci-flow-control", "no").equalsIgnoreCase("yes");
    }

    @Override
    public void setLocalSal(AccessSession aSession, boolean enabled) throws CBusNetworkException {
        // Writes the same values configureLocal uses for parameter 66: 7 when enabled and 5 when
        // disabled. The flag is updated only after the write returns, so a throwing write leaves
        // it unchanged.
        network.writeParameter(aSession, 66, (enabled ? 7 : 5));
        localSalEnabled = enabled;
    }

    @Override
    public void configureLocal(AccessSession aSession) throws CBusNetworkException {

        // The defaults are 0x11 and 0x05. Flow control raises confBits to 0x55 only when a V3 PCI
        // was also detected.
        int confBits = 0x11;
        int confByte = 0x05;

        localSalEnabled =
                network.getSetting("pci.local-sal", "yes").equalsIgnoreCase("yes");

        // Must run before the flow-control test because it refreshes v3Detected. When allowV3Pci
        // is false, v3Detected keeps the value found at construction.
        detectV3Pci(aSession);

        if(flowControlEnabled && v3Detected){ confBits = 0x55; }

        if(localSalEnabled){ confByte = 0x07; }

        // If an earlier parameter write throws, the later writes are skipped.
        network.writeParameter(aSession, 48, confBits);
        network.writeParameter(aSession, 66, confByte);
        network.writeParameter(aSession, 33, 0xff);
    }

    @Override
    public void resetState(AccessSession aSession) { }

    @Override
    public boolean isLocalSal() { return localSalEnabled; }

    /**
     * Same steps as the base validation plus V3 detection. The non-short-circuit & runs every step
     * even after one fails; detectV3Pci always contributes true.
     */
    @Override
    public boolean validateAll(AccessSession session, int password) {

        boolean result = false;

        result = true;
        result = result & readApplications(session);
        result = result & checkNetworkLevel(session, password);
        result = result & detectV3Pci(session);
        result = result & checkVersion(session, password);

        return result;
    }

    @Override
    public void initialize(AccessSession session) {
        try{ configureLocal(session); }catch(CBusNetworkException exc){  }

        this.syncUnit(session, 9);
    }

    @Override
    public void onParameterChange(AccessSession session) {

        // Marks the unit with state 2 and logs before reconfiguring; syncUnit then moves it to its
        // final state.
        setState(2);

        SysEvent.log(3, 853, signature, "PCI parameter change detected");

        try{ configureLocal(session); }catch(CBusNetworkException exc){ }

        this.syncUnit(session, 9);
    }

    protected final boolean detectV3Pci(AccessSession session) {

        // With allowV3Pci false, neither the status bytes nor network.v3PciPresent are touched.
        if(allowV3Pci){
            readStatusBytes(session);
            if(detectV3(session)){
                SysEvent.log(8, 763, network.signature,
                        "C-Bus PCI V3 or later detected at unit: " + Integer.toString(unitAddress));
                network.v3PciPresent = true;
            }else{
                network.v3PciPresent = false;
            }
        }

        return true;
    }

    public final boolean isVersion54OrLater(AccessSession session) {

        readVersionString(session);

        if(versionString == null){ return false; }

        // Uses CBusUnitSpecification.compareVersions, so "5.4" or anything it orders later returns
        // true, and a null version string returns false.
        if(CBusUnitSpecification.compareVersions(versionString, "5.4") >= 0){ return true; }
        else{ return false; }
    }

    private int localPriority;
    private boolean allowV3Pci = false;

    boolean flowControlEnabled = false;
    boolean localSalEnabled = false;
}
