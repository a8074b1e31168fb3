/*
 * Stores a Display as a DisplayDto row holding its OID, then maps each property through the
 * PropertyDtoMapper and adds one DisplayPropertyDto link per property, pairing the property's id
 * with the display's id.
 */
package unnamed;

import com.brinono.cgate.tag.model.Display;
import com.brinono.cgate.tag.model.Property;

import java.sql.Connection;

public class DisplayDtoMapper extends TableMapper<Display, DisplayDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;

    public DisplayDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
    }

    @Override
    public final DisplayDto map(Display obj) {
        // A null display yields an empty DisplayDto and nothing is written.
        if (null == obj) return new DisplayDto();
        DisplayDao dao = daoFactory.get(DisplayDao.class);
        DisplayDto dto = new DisplayDto(null, obj.getOID());
        // This row is added before the loop, because every link row takes dto.getId() as its
        // display side.
        dao.add(dto);
        PropertyDtoMapper propertyDtoDtoMapper = dtoFactory.get(PropertyDtoMapper.class);
        DisplayPropertyDao displayPropertyDao = daoFactory.get(DisplayPropertyDao.class);
        for (Property property : obj.getProperty()) {
            PropertyDto propertyDto = propertyDtoDtoMapper.map(property);
            displayPropertyDao.add(new DisplayPropertyDto(null, propertyDto.getId(), dto.getId()));
        }
        return dto;
    }
}
