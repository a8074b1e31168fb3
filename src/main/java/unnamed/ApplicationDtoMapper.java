package unnamed;

import com.brinono.cgate.tag.model.Application;

import java.sql.Connection;

/**
 * Records a Application of a network: its object rows and a NetworkMember row naming the network.
 */
public class ApplicationDtoMapper extends TableMapper<Application, NetworkMemberDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;

    public NetworkDto network;

    public ApplicationDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
    }

    @Override
    public final NetworkMemberDto map(Application obj) {
        ObjectDto object = dtoFactory.get(ObjectDtoMapper.class).map(obj);
        NetworkMemberDto dto = new NetworkMemberDto(null, object.getId(), network.getId(), "Application");
        daoFactory.get(NetworkMemberDao.class).add(dto);
        return dto;
    }
}
