/*
 * Holder for one Interface row: the id kept by RowDto, plus oid, type, address and networkId.
 * These are set only through the full constructor and are read by InterfaceDao when inserting.
 */
package unnamed;

/**
 * A row of the Interface table.
 */
public final class InterfaceDto extends RowDto
{
    private String oid;
    private String type;
    private String address;
    private Integer networkId;

    public InterfaceDto()
    {
    }

    public InterfaceDto(Integer id, String oid, String type, String address, Integer networkId)
    {
        setId(id);
        this.oid = oid;
        this.type = type;
        this.address = address;
        this.networkId = networkId;
    }

    public String getOid()
    {
        return oid;
    }

    public String getType()
    {
        return type;
    }

    public String getAddress()
    {
        return address;
    }

    public Integer getNetworkId()
    {
        return networkId;
    }
}
