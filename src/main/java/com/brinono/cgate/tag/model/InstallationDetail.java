/*
 * Holds descriptive details of an installation: four Installer references for installer,
 * consultant, architect and owner, and seven text values for locations, host, operating system,
 * hardware platform and a maintenance address. Every field starts null, and each setter simply
 * replaces the stored value with no check on format or emptiness.
 */
package com.brinono.cgate.tag.model;

public class InstallationDetail extends OIDType
{
    private Installer _installer;
    private Installer _consultant;
    private Installer _architect;
    private Installer _owner;
    private String _hardwareLocation;
    private String _systemLocation;
    private String _hostname;
    private String _oSName;
    private String _oSVersion;
    private String _hardwarePlatform;
    private String _maintenanceEmail;

    public Installer getInstaller()
    {
        return _installer;
    }

    public void setInstaller(Installer installer)
    {
        this._installer = installer;
    }

    /**
     * Consultant, architect and owner use the same Installer type as the installer, so one
     * Installer object may fill several roles and a change to it shows in each.
     */
    public Installer getConsultant()
    {
        return _consultant;
    }

    public void setConsultant(Installer consultant)
    {
        this._consultant = consultant;
    }

    public Installer getArchitect()
    {
        return _architect;
    }

    public void setArchitect(Installer architect)
    {
        this._architect = architect;
    }

    public Installer getOwner()
    {
        return _owner;
    }

    public void setOwner(Installer owner)
    {
        this._owner = owner;
    }

    public String getHardwareLocation()
    {
        return _hardwareLocation;
    }

    public void setHardwareLocation(String hardwareLocation)
    {
        this._hardwareLocation = hardwareLocation;
    }

    public String getSystemLocation()
    {
        return _systemLocation;
    }

    public void setSystemLocation(String systemLocation)
    {
        this._systemLocation = systemLocation;
    }

    /**
     * The host name is plain text and is neither resolved nor checked here.
     */
    public String getHostname()
    {
        return _hostname;
    }

    public void setHostname(String hostname)
    {
        this._hostname = hostname;
    }

    public String getOSName()
    {
        return _oSName;
    }

    public void setOSName(String oSName)
    {
        this._oSName = oSName;
    }

    public String getOSVersion()
    {
        return _oSVersion;
    }

    public void setOSVersion(String oSVersion)
    {
        this._oSVersion = oSVersion;
    }

    public String getHardwarePlatform()
    {
        return _hardwarePlatform;
    }

    public void setHardwarePlatform(String hardwarePlatform)
    {
        this._hardwarePlatform = hardwarePlatform;
    }

    public String getMaintenanceEmail()
    {
        return _maintenanceEmail;
    }

    /**
     * Stored as given; no address format is checked, and null or an empty string is accepted.
     */
    public void setMaintenanceEmail(String maintenanceEmail)
    {
        this._maintenanceEmail = maintenanceEmail;
    }
}
