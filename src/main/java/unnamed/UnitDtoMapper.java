package unnamed;

import com.brinono.cgate.tag.model.Unit;

import java.sql.Connection;

/**
 * Records a Unit of a network (NetworkMemberMapper).
 */
public class UnitDtoMapper extends NetworkMemberMapper<Unit> {

    public UnitDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        // The kind string "Unit" is passed to NetworkMemberMapper with the connection and
        // factories.
        super(connection, daoFactory, dtoFactory, "Unit");
    }
}
