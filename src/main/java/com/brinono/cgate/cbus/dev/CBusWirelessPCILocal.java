/*
 * Represents the local wireless PCI unit. Constructing it records its unit address as the
 * network's PCI address. configureLocal writes three network parameters, choosing 7 or 5 for
 * parameter 66 from the enabled flag. initialize and onParameterChange both reapply that
 * configuration and then sync, while setLocalSal changes the flag through the same parameter.
 */
package com.brinono.cgate.cbus.dev;

import com.brinono.cgate.cbus.core.CBusNetwork;
import com.brinono.cgate.cbus.core.CBusNetworkException;
import com.brinono.cgate.sys.SysEvent;

import unnamed.AccessSession;
import unnamed.Configurable;

public class CBusWirelessPCILocal
  extends CBusWirelessUnit
  implements Configurable
{
  /**
   * Starts true, so the first configureLocal writes 7 to parameter 66.
   */
  private boolean enabled = true;
  
  public CBusWirelessPCILocal(CBusNetwork paramCBusNetwork, int paramInt1, String paramString1, String paramString2, int paramInt2, int paramInt3, int paramInt4)
  {
    super(paramCBusNetwork, paramInt1, paramString1, paramString2, paramInt2, paramInt3, paramInt4);
    paramCBusNetwork.setPciAddress(paramInt1);
  }
  
  private CBusWirelessPCILocal(int paramInt, CBusNetwork paramCBusNetwork)
  {
    super(paramInt, paramCBusNetwork);
    this.network.setPciAddress(paramInt);
  }
  
  @Override
  public final int getUnitKind()
  {
    return 42;
  }
  
  @Override
  public final boolean readFromNetwork(AccessSession paramAccessSession)
  {
    return super.readFromNetwork(paramAccessSession);
  }
  
  /**
   * localControl is set before any write, so it stays true even if a later writeParameter throws.
   */
  @Override
  public final void configureLocal(AccessSession paramAccessSession)
    throws CBusNetworkException
  {
    int i = 5;
    if (this.enabled) {
      i = 7;
    }
    this.network.localControl = true;
    this.network.writeParameter(paramAccessSession, 48, 85);
    this.network.writeParameter(paramAccessSession, 66, i);
    this.network.writeParameter(paramAccessSession, 33, 255);
  }
  
  @Override
  public final void resetState(AccessSession paramAccessSession) {}
  
  @Override
  public final boolean isLocalSal()
  {
    return this.enabled;
  }
  
  /**
   * Write failures are swallowed, so the unit still syncs after a failed reconfiguration.
   */
  @Override
  public final void onParameterChange(AccessSession paramAccessSession)
  {
    setState(2);
    SysEvent.log(3, 853, this.signature, "PCI parameter change detected");
    try
    {
      configureLocal(paramAccessSession);
    }
    catch (CBusNetworkException localCBusNetworkException) {}
    syncUnit(paramAccessSession, 9);
  }
  
  @Override
  public final void initialize(AccessSession paramAccessSession)
  {
    try
    {
      configureLocal(paramAccessSession);
    }
    catch (CBusNetworkException localCBusNetworkException) {}
    syncUnit(paramAccessSession, 9);
  }
  
  /**
   * enabled changes only after the write returns; if writeParameter throws, the flag and
   * isLocalSal keep the old value.
   */
  @Override
  public final void setLocalSal(AccessSession paramAccessSession, boolean paramBoolean)
    throws CBusNetworkException
  {
    int i = 5;
    if (paramBoolean) {
      i = 7;
    }
    this.network.writeParameter(paramAccessSession, 66, i);
    this.enabled = paramBoolean;
  }
}
