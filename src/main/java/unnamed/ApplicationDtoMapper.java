/*
 * A NetworkMemberMapper for applications: it passes the connection and both factories on, with
 * "Application" as the member kind.
 */
package unnamed;

import com.brinono.cgate.tag.model.Application;

import java.sql.Connection;

/**
 * Records a Application of a network (NetworkMemberMapper).
 */
public class ApplicationDtoMapper extends NetworkMemberMapper<Application> {

    public ApplicationDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection, daoFactory, dtoFactory, "Application");
    }
}
