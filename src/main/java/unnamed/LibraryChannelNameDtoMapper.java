package unnamed;

import com.brinono.cgate.tag.model.LibraryChannelName;

import java.sql.Connection;

/**
 * Records a LibraryChannelName of a network: its object rows and a NetworkMember row naming the network.
 */
public class LibraryChannelNameDtoMapper extends TableMapper<LibraryChannelName, NetworkMemberDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;

    public NetworkDto network;

    public LibraryChannelNameDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
    }

    @Override
    public final NetworkMemberDto map(LibraryChannelName obj) {
        ObjectDto object = dtoFactory.get(ObjectDtoMapper.class).map(obj);
        NetworkMemberDto dto = new NetworkMemberDto(null, object.getId(), network.getId(), "LibraryChannelName");
        daoFactory.get(NetworkMemberDao.class).add(dto);
        return dto;
    }
}
