/*
 * Holds one NetworkMember row as NetworkMemberMapper builds it: the member's Object row id, the
 * network's id and the member's element name, before NetworkMemberDao inserts it.
 */
package unnamed;

/**
 * A row of the NetworkMember table.
 */
public final class NetworkMemberDto extends RowDto
{
    private Integer objectId;
    private Integer networkId;
    private String element;

    public NetworkMemberDto()
    {
    }

    public NetworkMemberDto(Integer id, Integer objectId, Integer networkId, String element)
    {
        setId(id);
        this.objectId = objectId;
        this.networkId = networkId;
        this.element = element;
    }

    public Integer getObjectId()
    {
        return objectId;
    }

    public Integer getNetworkId()
    {
        return networkId;
    }

    public String getElement()
    {
        return element;
    }
}
