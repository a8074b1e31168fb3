package unnamed;

import com.brinono.cgate.tag.model.UnitsGroup;

import java.sql.Connection;

/**
 * Records a UnitsGroup of a network: its object rows and a NetworkMember row naming the network.
 */
public class UnitsGroupDtoMapper extends TableMapper<UnitsGroup, NetworkMemberDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;

    public NetworkDto network;

    public UnitsGroupDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
    }

    @Override
    public final NetworkMemberDto map(UnitsGroup obj) {
        ObjectDto object = dtoFactory.get(ObjectDtoMapper.class).map(obj);
        NetworkMemberDto dto = new NetworkMemberDto(null, object.getId(), network.getId(), "UnitsGroup");
        daoFactory.get(NetworkMemberDao.class).add(dto);
        return dto;
    }
}
