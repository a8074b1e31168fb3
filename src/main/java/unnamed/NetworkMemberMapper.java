package unnamed;

import com.brinono.cgate.tag.model.OIDType;

import java.sql.Connection;

/**
 * Records a member of a network: its object rows and a NetworkMember row naming the network and
 * the member's element.
 */
abstract class NetworkMemberMapper<T extends OIDType> extends TableMapper<T, NetworkMemberDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;
    private String element;

    /**
     * Must be set before map is called and must already hold its id, because every member row
     * refers to it.
     */
    public NetworkDto network;

    NetworkMemberMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory, String element) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
        this.element = element;
    }

    @Override
    public final NetworkMemberDto map(T obj) {
        // The object rows are written first so their id exists for the member row; ObjectDtoMapper
        // writes a given object only once.
        ObjectDto object = dtoFactory.get(ObjectDtoMapper.class).map(obj);
        NetworkMemberDto dto = new NetworkMemberDto(null, object.getId(), network.getId(), element);
        daoFactory.get(NetworkMemberDao.class).add(dto);
        return dto;
    }
}
