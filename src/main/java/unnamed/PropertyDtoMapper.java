/*
 * Turns a model Property into a PropertyDto and stores it at once, so each map call both converts
 * and inserts.
 */
package unnamed;

import com.brinono.cgate.tag.model.Property;

import java.sql.Connection;

public class PropertyDtoMapper extends TableMapper<Property, PropertyDto> {

    private DaoFactory daoFactory;

    public PropertyDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
    }

    @Override
    public final PropertyDto map(Property obj) {
        // The id starts null; PropertyDao.add fills it in from the insert, so the returned dto
        // carries its row id.
        PropertyDto dto = new PropertyDto(null, obj.getOID(), obj.getName(), obj.getValue());
        daoFactory.get(PropertyDao.class).add(dto);
        return dto;
    }
}
