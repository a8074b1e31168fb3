/*
 * Attribute getter whose value is the IP address reported by the static CGateManager.getIpAddress.
 */
package unnamed;

import com.brinono.cgate.CGateManager;

public final class IpAddressGetter implements AttributeGetter
{

    public IpAddressGetter(CGateManager cgatemanager)
    {
        manager = cgatemanager;
    }

    public String get()
    {
        return CGateManager.getIpAddress();
    }

    private CGateManager manager;
}
