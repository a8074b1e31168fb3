/*
 * Stores a Config as a ConfigDto row, then maps each of its properties through the
 * PropertyDtoMapper and adds one ConfigPropertyDto link per property, joining the property's id to
 * the config's id.
 */
package unnamed;

import com.brinono.cgate.tag.model.Config;
import com.brinono.cgate.tag.model.Property;

import java.sql.Connection;

public class ConfigDtoMapper extends TableMapper<Config, ConfigDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;

    public ConfigDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
    }

    @Override
    public final ConfigDto map(Config obj) {
        // A null config yields an empty ConfigDto and writes nothing.
        if (null == obj) return new ConfigDto();
        ConfigDao dao = daoFactory.get(ConfigDao.class);
        ConfigDto dto = new ConfigDto(null, obj.getOID(), obj.getApplication());
        // This row is added before the property loop, because each link row reads dto.getId() as
        // its config side.
        dao.add(dto);
        PropertyDtoMapper propertyDtoMapper = dtoFactory.get(PropertyDtoMapper.class);
        ConfigPropertyDao configPropertyDao = daoFactory.get(ConfigPropertyDao.class);
        for (Property property : obj.getProperty()) {
            PropertyDto propertyDto = propertyDtoMapper.map(property);
            configPropertyDao.add(new ConfigPropertyDto(null, propertyDto.getId(), dto.getId()));
        }
        return dto;
    }

}
