/*
 * Walks a tag model object by reflection and writes it as Object rows and ObjectField rows. write
 * inserts an object's Object row first, then reads each public no-argument getter in name order.
 * Getters returning model types or arrays of them recurse with the new row as parent; other
 * non-null values with a matching setter become ObjectField text through toText, which fromText
 * turns back into a value.
 */
package unnamed;

import com.brinono.cgate.tag.model.OIDType;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.time.Instant;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.IdentityHashMap;

/**
 * Writes a tag database object with everything below it into the Object table (one row per
 * object: its element name, class and place under its parent) and the ObjectField table (its
 * simple values as text). Each object is written once; mapping it again gives the row written.
 */
public class ObjectDtoMapper extends TableMapper<OIDType, ObjectDto> {

    private DaoFactory daoFactory;
    /**
     * Keyed by identity, so two equal but distinct objects each get their own rows; entries last
     * as long as this mapper.
     */
    private IdentityHashMap<Object, ObjectDto> written = new IdentityHashMap<Object, ObjectDto>();

    public ObjectDtoMapper(Connection connection, DaoFactory daoFactory, DtoFactory dtoFactory) {
        super(connection);
        this.daoFactory = daoFactory;
    }

    /**
     * A top object gets no parent, its class simple name as element and position 0; mapping the
     * same instance again returns the first DTO without writing.
     */
    @Override
    public final ObjectDto map(OIDType obj) {
        ObjectDto dto = written.get(obj);
        if (dto == null) {
            dto = write(obj, null, obj.getClass().getSimpleName(), 0);
        }
        return dto;
    }

    private ObjectDto write(Object obj, Integer parentId, String element, int position) {
        String oid = (obj instanceof OIDType) ? ((OIDType) obj).getOID() : null;
        ObjectDto dto = new ObjectDto(null, oid, parentId, element, obj.getClass().getSimpleName(), position);
        // The row goes in before any child so that dto.getId() is set when the children name it as
        // parent.
        daoFactory.get(ObjectDao.class).add(dto);
        written.put(obj, dto);
        ObjectFieldDao fieldDao = daoFactory.get(ObjectFieldDao.class);
        for (Method getter : getters(obj.getClass())) {
            // The field name is the getter name without "get": getLastVerified gives
            // "LastVerified".
            String name = getter.getName().substring(3);
            Object value;
            try {
                value = getter.invoke(obj);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException(ex);
            }
            if (value == null) {
                continue;
            }
            Class<?> type = getter.getReturnType();
            if (isModelType(type)) {
                write(value, dto.getId(), name, 0);
            } else if (type.isArray() && isModelType(type.getComponentType())) {
                // Array elements are written in order with their index as position, so the order
                // can be rebuilt.
                Object[] children = (Object[]) value;
                for (int i = 0; i < children.length; i++) {
                    write(children[i], dto.getId(), name, i);
                }
            } else if (!name.equals("OID") && hasSetter(obj.getClass(), name, type)) {
                // OID is skipped because the Object row already holds it; a getter with no public
                // setter taking exactly its return type stores nothing.
                fieldDao.add(new ObjectFieldDto(null, dto.getId(), name, toText(value)));
            }
        }
        return dto;
    }

    /**
     * The no-argument getters of a model class, by name.
     */
    static Method[] getters(Class<?> type) {
        Method[] methods = Arrays.stream(type.getMethods())
                .filter(m -> m.getName().startsWith("get") && m.getName().length() > 3 && m.getParameterCount() == 0 && m.getDeclaringClass() != Object.class)
                .toArray(Method[]::new);
        // Sorting by name fixes the order rows are written in, since getMethods gives no set
        // order.
        Arrays.sort(methods, Comparator.comparing(Method::getName));
        return methods;
    }

    static boolean isModelType(Class<?> type) {
        return OIDType.class.isAssignableFrom(type);
    }

    static boolean hasSetter(Class<?> type, String name, Class<?> valueType) {
        try {
            // getMethod matches the parameter type exactly, so a getter returning int needs a
            // setter taking int, not Integer.
            type.getMethod("set" + name, valueType);
            return true;
        } catch (NoSuchMethodException ex) {
            return false;
        }
    }

    /**
     * A simple value as text: dates as ISO instants, int arrays as comma-separated numbers.
     */
    static String toText(Object value) {
        if (value instanceof Date) {
            // Date text is the Instant's ISO-8601 form in UTC, which fromText reads back with
            // Instant.parse.
            return ((Date) value).toInstant().toString();
        }
        if (value instanceof int[]) {
            int[] a = (int[]) value;
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append(a[i]);
            }
            return sb.toString();
        }
        return value.toString();
    }

    static Object fromText(String text, Class<?> type) {
        if (type == String.class) {
            return text;
        }
        if (type == boolean.class || type == Boolean.class) {
            // Boolean.valueOf yields true only for "true" in any case; other text gives false
            // rather than an error.
            return Boolean.valueOf(text);
        }
        if (type == int.class || type == Integer.class) {
            return Integer.valueOf(text);
        }
        if (type == Date.class) {
            return Date.from(Instant.parse(text));
        }
        if (type == int[].class) {
            // Zero-length text must map to an empty array, because split would give one empty part
            // and parseInt would then fail.
            if (text.isEmpty()) {
                return new int[0];
            }
            String[] parts = text.split(",");
            int[] a = new int[parts.length];
            for (int i = 0; i < parts.length; i++) {
                a[i] = Integer.parseInt(parts[i]);
            }
            return a;
        }
        throw new IllegalArgumentException("Unsupported field type " + type.getName());
    }
}
