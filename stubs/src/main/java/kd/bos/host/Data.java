package kd.bos.host;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Host stand-in: moves DynamicObjects between memory and their tables (load, save, delete) and
 * converts values to the Java type of their property.
 */
public final class Data {
    private static final Map<String, DynamicObjectType> LINK_TYPES = new LinkedHashMap<>();

    private Data() {
    }

    // ---------------------------------------------------------------- values

    public static Object convert(DynamicProperty prop, Object value) {
        if (prop instanceof BasedataProp) {
            if (value instanceof DynamicObject || value == null) {
                return value;
            }
            Object id = convertValue(keyKind(((BasedataProp) prop).getBaseEntityId()), value);
            return id == null || Long.valueOf(0L).equals(id) || "".equals(id) ? null : id;
        }
        if (prop instanceof EntryProp || prop instanceof MulBasedataProp || "object".equals(prop.getKind())) {
            return value;
        }
        return value == null ? prop.getDefaultValue() : convertValue(prop.getKind(), value);
    }

    public static Object convertValue(String kind, Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        switch (kind) {
            case "long":
                return value instanceof Number ? ((Number) value).longValue()
                        : value.toString().trim().isEmpty() ? 0L : Long.parseLong(value.toString().trim());
            case "int":
                return value instanceof Number ? ((Number) value).intValue()
                        : value.toString().trim().isEmpty() ? 0 : Integer.parseInt(value.toString().trim());
            case "decimal":
                return value instanceof BigDecimal ? value
                        : value.toString().trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
            case "bool":
                return value instanceof Boolean ? value
                        : value instanceof Number ? ((Number) value).intValue() != 0
                        : "1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim());
            case "date": case "datetime":
                return toDate(value);
            default:
                return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(value) : value.toString();
        }
    }

    private static Date toDate(Object value) {
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Not a date: " + text, e);
        }
    }

    /** A value as a column takes it: booleans as '1'/'0', dates as timestamps, records as ids. */
    public static Object toColumn(Object value) {
        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        }
        if (value instanceof Date && !(value instanceof Timestamp)) {
            return new Timestamp(((Date) value).getTime());
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum) {
            return value.toString();
        }
        return value;
    }

    /** The kind of an entity's key: long, or text for records keyed by their number (README). */
    public static String keyKind(String entity) {
        return Metadata.exists(entity) ? Metadata.get(entity).getPrimaryKey().getKind() : "long";
    }

    public static DynamicObjectType linkType(MulBasedataProp prop) {
        return LINK_TYPES.computeIfAbsent(prop.getBaseEntityId() + "." + prop.getName(), k -> {
            DynamicObjectType type = new DynamicObjectType(prop.getName(), null);
            type.registerProperty(new DynamicProperty("id", "long"));
            type.registerProperty(new BasedataProp("fbasedataid", prop.getBaseEntityId()));
            return type;
        });
    }

    // ---------------------------------------------------------------- load

    public static DynamicObject loadReference(String entity, Object id) {
        List<DynamicObject> found = load(EntityMetadataCache.getDataEntityType(entity), Collections.singletonList(id));
        return found.isEmpty() ? null : found.get(0);
    }

    /** Loads the records with these ids, in the order of the ids. */
    public static List<DynamicObject> load(MainEntityType type, Collection<?> ids) {
        List<Object> keys = ids.stream().filter(id -> id != null).map(id -> convertValue(type.getPrimaryKey().getKind(), id))
                .distinct().collect(Collectors.toList());
        if (keys.isEmpty()) {
            return new ArrayList<>();
        }
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        for (DynamicObject obj : read(type, "fid", keys)) {
            byId.put(obj.getPkValue(), obj);
        }
        return keys.stream().map(byId::get).filter(o -> o != null).collect(Collectors.toList());
    }

    public static List<DynamicObject> loadAll(MainEntityType type) {
        return read(type, null, null);
    }

    private static List<DynamicObject> read(DynamicObjectType type, String keyColumn, List<?> keys) {
        boolean entry = type.getParent() != null;
        String sql = "SELECT * FROM " + type.getAlias()
                + (keys == null ? "" : " WHERE " + keyColumn + " IN (" + placeholders(keys.size()) + ")")
                + (entry ? " ORDER BY fid, fseq, fentryid" : " ORDER BY fid");
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> byId = new LinkedHashMap<>();
        synchronized (Database.class) {
            try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
                Database.bind(ps, keys == null ? null : keys.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObject obj = new DynamicObject(type);
                        obj.getDataEntityState().setFromDatabase(true);
                        for (IDataEntityProperty property : type.getProperties()) {
                            DynamicProperty prop = (DynamicProperty) property;
                            if (prop instanceof EntryProp || prop instanceof MulBasedataProp || "object".equals(prop.getKind())) {
                                continue;
                            }
                            String column = "id".equals(prop.getName()) && entry ? "fentryid" : prop.getAlias();
                            Object value = rs.getObject(column);
                            obj.set(prop, " ".equals(value) ? "" : value);
                        }
                        if (entry) {
                            obj.set("id", rs.getLong("fentryid"));
                            parentIds.put(obj, rs.getLong("fid"));
                        }
                        result.add(obj);
                        byId.put(obj.getPkValue(), obj);
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
        if (byId.isEmpty()) {
            return result;
        }
        List<Object> ids = new ArrayList<>(byId.keySet());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                for (DynamicObject row : read(((EntryProp) property).getDynamicCollectionItemPropertyType(), "fid", ids)) {
                    byId.get(parentIds.remove(row)).getDynamicObjectCollection(property.getName()).add(row);
                }
            } else if (property instanceof MulBasedataProp) {
                readLinks(type, (MulBasedataProp) property, byId, ids);
            }
        }
        return result;
    }

    private static final Map<DynamicObject, Long> parentIds = new java.util.IdentityHashMap<>();

    private static void readLinks(DynamicObjectType type, MulBasedataProp prop, Map<Object, DynamicObject> byId, List<Object> ids) {
        String sql = "SELECT fpkid, fid, fbasedataid FROM " + type.getAlias() + "_" + prop.getName()
                + " WHERE fid IN (" + placeholders(ids.size()) + ") ORDER BY fpkid";
        synchronized (Database.class) {
            try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
                Database.bind(ps, ids.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        DynamicObjectCollection links = byId.get(rs.getLong("fid")).getDynamicObjectCollection(prop.getName());
                        DynamicObject link = links.addNew();
                        link.set("id", rs.getLong("fpkid"));
                        link.set("fbasedataid", rs.getLong("fbasedataid"));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
    }

    static String placeholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    // ---------------------------------------------------------------- save and delete

    /** Saves records of main entity types: new ids for those without one, entries rewritten. */
    public static void save(DynamicObject[] objects) {
        for (DynamicObject obj : objects) {
            write(obj.getDynamicObjectType(), obj, null);
        }
    }

    private static void write(DynamicObjectType type, DynamicObject obj, Object parentId) {
        if (obj.getPkValue() == null || Long.valueOf(0L).equals(obj.getPkValue()) || "".equals(obj.getPkValue())) {
            obj.set("id", Database.nextId());
        }
        Object id = obj.getPkValue();
        obj.getDataEntityState().setFromDatabase(true);
        List<String> columns = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        columns.add(parentId == null ? "fid" : "fentryid");
        params.add(id);
        if (parentId != null) {
            columns.add("fid");
            params.add(parentId);
        }
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            if (prop instanceof EntryProp) {
                entries.add((EntryProp) prop);
            } else if (prop instanceof MulBasedataProp) {
                writeLinks(type, prop, obj, id);
            } else if (!"id".equals(prop.getName())) {
                columns.add(prop.getAlias());
                // a reference is stored as the id given, whether or not that record is stored yet
                Object value = prop instanceof BasedataProp ? obj.get(prop.getName() + "_id") : obj.get(prop);
                params.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : "".equals(value) ? " "
                        : prop instanceof BasedataProp && Long.valueOf(0L).equals(value) ? null : value);
            }
        }
        Database.update("MERGE INTO " + type.getAlias() + " (" + String.join(",", columns) + ") KEY ("
                + columns.get(0) + ") VALUES (" + placeholders(columns.size()) + ")", params.toArray());
        for (EntryProp entry : entries) {
            DynamicObjectType itemType = entry.getDynamicCollectionItemPropertyType();
            List<Long> vanished = vanished(itemType, obj.getDynamicObjectCollection(entry.getName()));
            deleteRows(itemType, "fid", Collections.singletonList(id));
            int seq = 1;
            for (DynamicObject row : obj.getDynamicObjectCollection(entry.getName())) {
                if (vanished.contains(row.getLong("id"))) {
                    continue;
                }
                // rows are numbered 1..n in their order, as the platform saves them
                row.set("seq", seq++);
                write(itemType, row, id);
            }
        }
    }

    /** Rows read from the database that are no longer stored (deleted meanwhile, as by SQL): a save leaves them deleted. */
    private static List<Long> vanished(DynamicObjectType type, DynamicObjectCollection rows) {
        List<Long> ids = rows.stream().filter(row -> row.getDataEntityState().getFromDatabase() && row.getLong("id") != 0L)
                .map(row -> row.getLong("id")).collect(Collectors.toList());
        if (ids.isEmpty()) {
            return ids;
        }
        String sql = "SELECT fentryid FROM " + type.getAlias() + " WHERE fentryid IN (" + placeholders(ids.size()) + ")";
        synchronized (Database.class) {
            try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
                Database.bind(ps, ids.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        ids.remove(Long.valueOf(rs.getLong(1)));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
        return ids;
    }

    private static void writeLinks(DynamicObjectType type, DynamicProperty prop, DynamicObject obj, Object id) {
        String table = type.getAlias() + "_" + prop.getName();
        Database.update("DELETE FROM " + table + " WHERE fid = ?", id);
        for (DynamicObject link : obj.getDynamicObjectCollection(prop.getName())) {
            if (link.getLong("id") == 0L) {
                link.set("id", Database.nextId());
            }
            Database.update("INSERT INTO " + table + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)",
                    link.getLong("id"), id, link.getLong("fbasedataid_id"));
        }
    }

    public static void delete(MainEntityType type, Collection<?> ids) {
        List<Object> keys = ids.stream().map(id -> convertValue(type.getPrimaryKey().getKind(), id)).collect(Collectors.toList());
        if (!keys.isEmpty()) {
            deleteRows(type, "fid", keys);
        }
    }

    /** Deletes the rows whose column holds one of the keys, with their entry rows and links. */
    private static void deleteRows(DynamicObjectType type, String column, List<?> keys) {
        String key = type.getParent() != null ? "fentryid" : "fid";
        List<Object> rowIds = new ArrayList<>();
        String sql = "SELECT " + key + " FROM " + type.getAlias() + " WHERE " + column + " IN (" + placeholders(keys.size()) + ")";
        synchronized (Database.class) {
            try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
                Database.bind(ps, keys.toArray());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        rowIds.add(rs.getObject(1));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
        if (rowIds.isEmpty()) {
            return;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp) {
                deleteRows(((EntryProp) property).getDynamicCollectionItemPropertyType(), "fid", rowIds);
            } else if (property instanceof MulBasedataProp) {
                Database.update("DELETE FROM " + type.getAlias() + "_" + property.getName()
                        + " WHERE fid IN (" + placeholders(rowIds.size()) + ")", rowIds.toArray());
            }
        }
        Database.update("DELETE FROM " + type.getAlias() + " WHERE " + key + " IN (" + placeholders(rowIds.size()) + ")",
                rowIds.toArray());
    }
}
