/*
 * Carries one Network row for NetworkDao: the RowDto id plus seven column values, set only through
 * the full constructor and read through getters.
 */
package unnamed;

import java.time.Instant;

/**
 * A row of the Network table.
 */
public final class NetworkDto extends RowDto
{
    private String oid;
    private Integer objectId;
    private Integer projectId;
    private String networkNumber;
    private String networkSignature;
    private Instant lastVerified;
    private String external;

    /**
     * The empty constructor leaves every field null, the id included.
     */
    public NetworkDto()
    {
    }

    /**
     * Arguments follow the Network table's column order, the same order NetworkDao.add binds them
     * in; the id comes first and is handed to RowDto.
     */
    public NetworkDto(Integer id, String oid, Integer objectId, Integer projectId, String networkNumber, String networkSignature, Instant lastVerified, String external)
    {
        setId(id);
        this.oid = oid;
        this.objectId = objectId;
        this.projectId = projectId;
        this.networkNumber = networkNumber;
        this.networkSignature = networkSignature;
        this.lastVerified = lastVerified;
        this.external = external;
    }

    public String getOid()
    {
        return oid;
    }

    public Integer getObjectId()
    {
        return objectId;
    }

    public Integer getProjectId()
    {
        return projectId;
    }

    public String getNetworkNumber()
    {
        return networkNumber;
    }

    public String getNetworkSignature()
    {
        return networkSignature;
    }

    public Instant getLastVerified()
    {
        return lastVerified;
    }

    public String getExternal()
    {
        return external;
    }
}
