/*
 * Maps UnitsGroup model objects to database records through the shared NetworkMemberMapper logic,
 * passing it the string "UnitsGroup".
 */
package unnamed;

import com.brinono.cgate.tag.model.UnitsGroup;

import java.sql.Connection;

/**
 * Records a UnitsGroup of a network (NetworkMemberMapper).
 */
public class UnitsGroupDtoMapper extends NetworkMemberMapper<UnitsGroup> {

    public UnitsGroupDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection, daoFactory, dtoFactory, "UnitsGroup");
    }
}
