/*
 * Writes a Network and the data under it as rows through DAOs taken from the DaoFactory. The
 * network's object row is mapped first, then the network row referring to it and to the project
 * set through setProject. Configs, languages and the optional interface with its properties
 * follow, each joined to the network id by link rows. Applications, units, unit groups and library
 * channel names go to their own mappers after each mapper's network field is set to the new row.
 * Any throwable leaves map unchecked.
 */
package unnamed;

import com.brinono.cgate.project.db.serialisation.SerialisationException;
import com.brinono.cgate.tag.model.Application;
import com.brinono.cgate.tag.model.Config;
import com.brinono.cgate.tag.model.Interface;
import com.brinono.cgate.tag.model.Language;
import com.brinono.cgate.tag.model.LibraryChannelName;
import com.brinono.cgate.tag.model.Network;
import com.brinono.cgate.tag.model.Property;
import com.brinono.cgate.tag.model.Unit;
import com.brinono.cgate.tag.model.UnitsGroup;

import java.sql.Connection;

public class NetworkDtoMapper extends TableMapper<Network, NetworkDto> {

    private DaoFactory daoFactory;
    private DtoFactory dtoFactory;

    /**
     * The parent project must be set through setProject before map is called, or map throws.
     */
    ProjectDto project;

    public NetworkDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
        this.dtoFactory = dtoFactory;
    }

    public final void setProject(ProjectDto project) {
        this.project = project;
    }

    @Override
    public final NetworkDto map(Network obj) {
        try {
            // A missing project is an error. A null network, or a project without an id, quietly
            // yields an empty NetworkDto and writes nothing.
            if (null == project) throw new SerialisationException("parent is null: dtoProject");
            if (null == obj || null == project.getId()) return new NetworkDto();
            // The generic object row is written first, so that its id can be stored as the
            // network's parent.
            ObjectDto parent = dtoFactory.get(ObjectDtoMapper.class).map(obj);
            NetworkDao dao = daoFactory.get(NetworkDao.class);
            // lastVerified is converted with toInstant only when present; a missing value stays
            // null.
            NetworkDto dto = new NetworkDto(null,
                    obj.getOID(),
                    parent.getId(),
                    project.getId(),
                    obj.getNetworkNumber(),
                    obj.getNetworkSignature(),
                    (obj.getLastVerified() != null) ? obj.getLastVerified().toInstant() : null,
                    obj.getExternal());
            dao.add(dto);

            ConfigDtoMapper configDtoMapper = dtoFactory.get(ConfigDtoMapper.class);
            NetworkConfigDao networkConfigDao = daoFactory.get(NetworkConfigDao.class);
            for (Config config : obj.getConfig()) {
                ConfigDto configDto = configDtoMapper.map(config);
                networkConfigDao.add(new NetworkConfigDto(null, configDto.getId(), dto.getId()));
            }
            // With an empty default array, the language loop runs zero times when the network has
            // no languages element.
            Language[] languages = new Language[0];
            if (null != obj.getLanguages()) {
                languages = obj.getLanguages().getLanguage();
            }

            LanguageDao languageDao = daoFactory.get(LanguageDao.class);
            NetworkLanguageDao networkLanguageDao = daoFactory.get(NetworkLanguageDao.class);
            for (Language language : languages) {
                // Languages are inserted directly rather than through a mapper: each gets its own
                // row plus a NetworkLanguageDto link to this network.
                LanguageDto languageDto = new LanguageDto(null, language.getOID(), language.getID(), language.getTagValue());
                languageDao.add(languageDto);
                networkLanguageDao.add(new NetworkLanguageDto(null, dto.getId(), languageDto.getId()));
            }
            Interface networkInterface = obj.getInterface();
            if (null != networkInterface) {
                InterfaceDao interfaceDao = daoFactory.get(InterfaceDao.class);
                // The interface row carries the network id itself, and its properties are linked
                // to the interface id rather than to the network.
                InterfaceDto interfaceDto = new InterfaceDto(null, networkInterface.getOID(), networkInterface.getInterfaceType(), networkInterface.getInterfaceAddress(), dto.getId());
                interfaceDao.add(interfaceDto);

                PropertyDtoMapper interfacePropertyDtoMapper = dtoFactory.get(PropertyDtoMapper.class);
                InterfacePropertyDao interfacePropertyDao = daoFactory.get(InterfacePropertyDao.class);
                for (Property property : networkInterface.getProperty()) {
                    PropertyDto propertyDto = interfacePropertyDtoMapper.map(property);
                    interfacePropertyDao.add(new InterfacePropertyDto(null, propertyDto.getId(), interfaceDto.getId()));
                }

            }
            ApplicationDtoMapper applicationDtoMapper = dtoFactory.get(ApplicationDtoMapper.class);
            // These child mappers read their parent from the network field, so the field is set to
            // this dto before each mapping loop.
            applicationDtoMapper.network = dto;
            for (Application application : obj.getApplication()) {
                applicationDtoMapper.map(application);
            }

            UnitDtoMapper unitDtoMapper = dtoFactory.get(UnitDtoMapper.class);
            unitDtoMapper.network = dto;
            for (Unit unit : obj.getUnit()) {
                unitDtoMapper.map(unit);
            }

            UnitsGroupDtoMapper unitsGroupDtoMapper = dtoFactory.get(UnitsGroupDtoMapper.class);
            unitsGroupDtoMapper.network = dto;
            for (UnitsGroup unitsGroup : obj.getUnitsGroup()) {
                unitsGroupDtoMapper.map(unitsGroup);
            }

            LibraryChannelNameDtoMapper libraryChannelNameDtoMapper = dtoFactory.get(LibraryChannelNameDtoMapper.class);
            libraryChannelNameDtoMapper.network = dto;
            for (LibraryChannelName libraryChannelName : obj.getLibraryChannelName()) {
                libraryChannelNameDtoMapper.map(libraryChannelName);
            }

            return dto;
        } catch (Throwable ex) {
            // Every throwable, including the checked SerialisationException, is rethrown unchanged
            // even though map declares no checked exceptions.
            throw rethrow(ex);
        }
    }

    // rethrows checked exceptions without declaring them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is unchecked and erased, so the original throwable propagates as it is.
        // The RuntimeException return type only lets callers write throw rethrow(ex).
        throw (T) thrown;
    }

}
