/*
 * Plain holder of installation-wide values: two version strings, a modification Date and
 * references to an InstallationDetail and a Project; every field starts null.
 */
package com.brinono.cgate.tag.model;

import java.util.Date;

public class Installation extends OIDType
{
    private String _dBVersion;
    private String _version;
    private Date _modified;
    private InstallationDetail _installationDetail;
    private Project _project;

    public String getDBVersion()
    {
        return _dBVersion;
    }

    public void setDBVersion(String dBVersion)
    {
        this._dBVersion = dBVersion;
    }

    public String getVersion()
    {
        return _version;
    }

    public void setVersion(String version)
    {
        this._version = version;
    }

    /**
     * Returns the held Date itself, so a caller that changes it changes this installation's value.
     */
    public Date getModified()
    {
        return _modified;
    }

    /**
     * Keeps the given Date object, not a copy, so later changes to it show through getModified.
     */
    public void setModified(Date modified)
    {
        this._modified = modified;
    }

    public InstallationDetail getInstallationDetail()
    {
        return _installationDetail;
    }

    public void setInstallationDetail(InstallationDetail installationDetail)
    {
        this._installationDetail = installationDetail;
    }

    public Project getProject()
    {
        return _project;
    }

    public void setProject(Project project)
    {
        this._project = project;
    }
}
