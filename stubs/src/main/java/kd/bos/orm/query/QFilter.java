package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Data;

/**
 * Host platform stand-in: a condition on a property path, joined to others with and/or (which
 * change this filter and return it, as the code relies on). The data services evaluate it on
 * the stored records.
 */
public class QFilter implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** Supports "1=1" and expressions of the form "property op ?" with one parameter. */
    public static QFilter of(String expression, Object... params) {
        String text = expression.trim();
        if (text.replace(" ", "").equals("1=1")) {
            return new QFilter("1", "=", 1);
        }
        String[] words = text.split("\\s+", 2);
        String op = words[1].replace("?", "").trim();
        return new QFilter(words[0], op, params.length > 0 ? params[0] : null);
    }

    public static QFilter isNull(String property) {
        return new QFilter(property, QCP.is_null, null);
    }

    /** A null filter adds no condition. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public String getProperty() {
        return property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    /** Every property path this filter and its nested filters name. */
    public List<String> getProperties() {
        List<String> all = new ArrayList<>();
        all.add(property);
        for (Object[] nest : nests) {
            all.addAll(((QFilter) nest[1]).getProperties());
        }
        return all;
    }

    /** Evaluates the filter; the resolver gives the value of a property path on the row tested. */
    public boolean test(Function<String, Object> resolver) {
        // Each row is tested in memory here, whereas on the platform the filter becomes SQL run by
        // the database.
        boolean result = "1".equals(property) || compare(norm(resolver.apply(property)));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(resolver);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=": return same(actual, value);
            case "!=": case "<>": return !same(actual, value);
            case "in": return values().stream().anyMatch(v -> same(actual, v));
            case "not in": return values().stream().noneMatch(v -> same(actual, v));
            case "is null": return isNull(actual);
            case "is not null": return !isNull(actual);
            case ">": return order(actual, value) > 0;
            case ">=": return order(actual, value) >= 0;
            case "<": return order(actual, value) < 0;
            case "<=": return order(actual, value) <= 0;
            case "like": return actual != null && actual.toString().matches(
                    "(?s)" + value.toString().replace(".", "\\.").replace("%", ".*").replace("_", "."));
            default: throw new IllegalArgumentException("QFilter operator not supported: " + cp);
        }
    }

    private List<Object> values() {
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Arrays.asList(value);
    }

    private static boolean isNull(Object actual) {
        return actual == null || actual.toString().trim().isEmpty();
    }

    private static Object norm(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? "1" : "0";
        }
        if (v instanceof Enum || v instanceof Character) {
            return v.toString();
        }
        return v;
    }

    private static boolean same(Object actual, Object expected) {
        Object b = norm(expected);
        if (actual == null || b == null) {
            return isNull(actual) && isNull(b);
        }
        BigDecimal x = number(actual);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        if (actual instanceof Date || b instanceof Date) {
            return order(actual, b) == 0;
        }
        return Objects.equals(actual.toString().trim(), b.toString().trim());
    }

    private static int order(Object actual, Object expected) {
        Object b = norm(expected);
        if (actual == null || b == null) {
            return actual == null ? (b == null ? 0 : -1) : 1;
        }
        if (actual instanceof Date || b instanceof Date) {
            return ((Date) Data.convertValue("date", actual)).compareTo((Date) Data.convertValue("date", b));
        }
        BigDecimal x = number(actual);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return actual.toString().compareTo(b.toString());
    }

    private static BigDecimal number(Object v) {
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] nest : nests) {
            text.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return text.toString();
    }
}
