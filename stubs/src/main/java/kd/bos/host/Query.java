package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;

/**
 * Host stand-in: evaluates QFilters on the stored records of an entity and makes the flat rows
 * of a query, one per entry row (or multi-reference item) when its fields are named (a field of a
 * second entry reads that entry's first row), columns named by path or alias.
 */
public final class Query {
    private Query() {
    }

    /** The main records that the filters match, in id order. */
    public static List<DynamicObject> find(String entity, QFilter[] filters) {
        MainEntityType type = Metadata.get(entity);
        String entry = entryOf(type, filters, new ArrayList<>());
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (Object[] pair : pairs(type, entry)) {
            if (matches(filters, resolver(pair, entry))) {
                found.put(((DynamicObject) pair[0]).getPkValue(), (DynamicObject) pair[0]);
            }
        }
        return new ArrayList<>(found.values());
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy, int top) {
        MainEntityType type = Metadata.get(entity);
        List<String[]> columns = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            // "path as alias" or "path alias"
            String[] words = field.trim().split("\\s+(?:(?i:as)\\s+)?");
            if (!words[0].isEmpty()) {
                columns.add(new String[]{words[0].trim(), words.length > 1 ? words[1].trim() : words[0].trim()});
            }
        }
        List<String> paths = new ArrayList<>();
        columns.forEach(c -> paths.add(c[0]));
        String entry = entryOf(type, filters, paths);
        boolean entrySelected = columns.stream().anyMatch(c -> entry != null && c[0].startsWith(entry + "."));
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        columns.forEach(c -> rowType.registerProperty(new DynamicProperty(c[1], "object")));
        List<Function<String, Object>> matched = new ArrayList<>();
        Map<Object, Boolean> seen = new LinkedHashMap<>();
        for (Object[] pair : pairs(type, entry)) {
            Function<String, Object> resolver = resolver(pair, entry);
            if (matches(filters, resolver)
                    && (entrySelected || seen.put(((DynamicObject) pair[0]).getPkValue(), true) == null)) {
                matched.add(resolver);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Map<String, String> aliases = new LinkedHashMap<>();
            columns.forEach(c -> aliases.put(c[1], c[0]));
            matched.sort(comparator(orderBy, aliases));
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (Function<String, Object> resolver : matched.subList(0, top > 0 ? Math.min(top, matched.size()) : matched.size())) {
            DynamicObject row = new DynamicObject(rowType);
            for (String[] column : columns) {
                Object value = resolver.apply(column[0]);
                row.set(column[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
            }
            rows.add(row);
        }
        return new DynamicObjectCollection(rowType, null, rows);
    }

    /** Orders by paths or column aliases, each optionally followed by asc or desc. */
    private static Comparator<Function<String, Object>> comparator(String orderBy, Map<String, String> paths) {
        Comparator<Function<String, Object>> result = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String path = paths.getOrDefault(words[0], words[0]);
            Comparator<Function<String, Object>> next = (a, b) -> compare(a.apply(path), b.apply(path));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            result = result == null ? next : result.thenComparing(next);
        }
        return result;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        a = a instanceof DynamicObject ? ((DynamicObject) a).getPkValue() : a;
        b = b instanceof DynamicObject ? ((DynamicObject) b).getPkValue() : b;
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return ((Comparable) a).compareTo(b);
    }

    private static boolean matches(QFilter[] filters, Function<String, Object> resolver) {
        return filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(resolver));
    }

    /** The entry or multi-reference that the filters or paths reach into, if any (a record matches when a row does). */
    private static String entryOf(MainEntityType type, QFilter[] filters, List<String> paths) {
        List<String> all = new ArrayList<>(paths);
        if (filters != null) {
            Arrays.stream(filters).filter(f -> f != null).forEach(f -> all.addAll(f.getProperties()));
        }
        for (String path : all) {
            int dot = path.indexOf('.');
            if (dot > 0 && (type.getProperty(path.substring(0, dot)) instanceof EntryProp
                    || type.getProperty(path.substring(0, dot)) instanceof MulBasedataProp)) {
                return path.substring(0, dot);
            }
        }
        return null;
    }

    /** Each record with each of its entry rows (or with none when it has none). */
    private static List<Object[]> pairs(MainEntityType type, String entry) {
        List<Object[]> pairs = new ArrayList<>();
        for (DynamicObject obj : Data.loadAll(type)) {
            DynamicObjectCollection rows = entry == null ? null : obj.getDynamicObjectCollection(entry);
            if (rows == null || rows.isEmpty()) {
                pairs.add(new Object[]{obj, null});
            } else {
                rows.forEach(row -> pairs.add(new Object[]{obj, row}));
            }
        }
        return pairs;
    }

    private static Function<String, Object> resolver(Object[] pair, String entry) {
        return path -> {
            if (entry != null && path.startsWith(entry + ".")) {
                return pair[1] == null ? null : ((DynamicObject) pair[1]).get(path.substring(entry.length() + 1));
            }
            // a field of another entry reads that entry's first row
            int dot = path.indexOf('.');
            DynamicObject obj = (DynamicObject) pair[0];
            if (dot > 0 && obj.getDynamicObjectType().getProperty(path.substring(0, dot)) instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(path.substring(0, dot));
                return rows.isEmpty() ? null : rows.get(0).get(path.substring(dot + 1));
            }
            return obj.get(path);
        };
    }
}
