/*
 * Holds six address fields for one object, all as strings: network, application, group and device
 * addresses plus a DALI line and a DALI object identifier. Nothing is parsed or range-checked, so
 * a number such as 56 is stored as the text 56 and any field may stay null.
 */
package com.brinono.cgate.tag.model;

public class NACObject extends OIDType
{
    private String _networkAddress;
    private String _applicationAddress;
    private String _groupAddress;
    private String _deviceAddress;
    private String _daliLine;
    /**
     * Each setter changes only its own field.
     */
    private String _daliObjectId;

    public String getNetworkAddress()
    {
        return _networkAddress;
    }

    public void setNetworkAddress(String networkAddress)
    {
        this._networkAddress = networkAddress;
    }

    public String getApplicationAddress()
    {
        return _applicationAddress;
    }

    public void setApplicationAddress(String applicationAddress)
    {
        this._applicationAddress = applicationAddress;
    }

    public String getGroupAddress()
    {
        return _groupAddress;
    }

    public void setGroupAddress(String groupAddress)
    {
        this._groupAddress = groupAddress;
    }

    public String getDeviceAddress()
    {
        return _deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress)
    {
        this._deviceAddress = deviceAddress;
    }

    public String getDaliLine()
    {
        return _daliLine;
    }

    public void setDaliLine(String daliLine)
    {
        this._daliLine = daliLine;
    }

    public String getDaliObjectId()
    {
        return _daliObjectId;
    }

    public void setDaliObjectId(String daliObjectId)
    {
        this._daliObjectId = daliObjectId;
    }
}
