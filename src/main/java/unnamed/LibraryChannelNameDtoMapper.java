/*
 * Maps a LibraryChannelName through NetworkMemberMapper, which writes its object rows and a
 * NetworkMember row whose element is "LibraryChannelName".
 */
package unnamed;

import com.brinono.cgate.tag.model.LibraryChannelName;

import java.sql.Connection;

/**
 * Records a LibraryChannelName of a network (NetworkMemberMapper).
 */
public class LibraryChannelNameDtoMapper extends NetworkMemberMapper<LibraryChannelName> {

    public LibraryChannelNameDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection, daoFactory, dtoFactory, "LibraryChannelName");
    }
}
