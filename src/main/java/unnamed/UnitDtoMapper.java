package unnamed;

import com.brinono.cgate.tag.model.Unit;

import java.sql.Connection;

/**
 * Records a Unit of a network: its object rows and a NetworkMember row naming the network.
 */
public class UnitDtoMapper extends TableMapper<Unit, NetworkMemberDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;

    public NetworkDto network;

    public UnitDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
    }

    @Override
    public final NetworkMemberDto map(Unit obj) {
        ObjectDto object = dtoFactory.get(ObjectDtoMapper.class).map(obj);
        NetworkMemberDto dto = new NetworkMemberDto(null, object.getId(), network.getId(), "Unit");
        daoFactory.get(NetworkMemberDao.class).add(dto);
        return dto;
    }
}
