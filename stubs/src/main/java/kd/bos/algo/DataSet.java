/*
 * Rows sit in a list that may be read once: iterator, distinct, groupBy(...).finish() and
 * join(...).finish() each mark it used, and any later read or copy() throws IllegalStateException.
 * A group's max keeps the greatest non-null value. On a field-name clash, the joined row keeps the
 * left row's value.
 */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Host platform stand-in: rows in memory with grouping, joining and distinct. As the platform's,
 * a data set is read once: iterating, grouping, joining or distinct use it up, and copy() gives
 * a set to read it again.
 */
public class DataSet implements Iterable<Row>, AutoCloseable {
    private final List<Row> rows;
    private boolean used;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    private List<Row> use() {
        if (used) {
            throw new IllegalStateException("DataSet has been read already: copy() it before it is read");
        }
        used = true;
        return rows;
    }

    public DataSet copy() {
        if (used) {
            throw new IllegalStateException("DataSet has been read already: copy() it before it is read");
        }
        return new DataSet(new ArrayList<>(rows));
    }

    @Override
    public Iterator<Row> iterator() {
        return use().iterator();
    }

    public DataSet distinct() {
        return new DataSet(new ArrayList<>(new LinkedHashSet<Map<String, Object>>(values())).stream()
                .map(Row::new).collect(java.util.stream.Collectors.toList()));
    }

    private List<Map<String, Object>> values() {
        List<Map<String, Object>> values = new ArrayList<>();
        use().forEach(r -> values.add(r.values()));
        return values;
    }

    public GroupbyDataSet groupBy(String[] fields) {
        return new GroupbyDataSet(fields);
    }

    public JoinDataSet join(DataSet other) {
        return new JoinDataSet(other);
    }

    @Override
    public void close() {
    }

    /** Rows grouped by fields; max adds the greatest value of a field in each group. */
    public class GroupbyDataSet {
        private final String[] fields;
        private final List<String> maxFields = new ArrayList<>();

        GroupbyDataSet(String[] fields) {
            this.fields = fields;
        }

        public GroupbyDataSet max(String field) {
            maxFields.add(field);
            return this;
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataSet finish() {
            Map<List<Object>, Map<String, Object>> groups = new LinkedHashMap<>();
            for (Row row : use()) {
                List<Object> key = new ArrayList<>();
                Arrays.stream(fields).forEach(f -> key.add(row.get(f)));
                Map<String, Object> group = groups.get(key);
                if (group == null) {
                    group = new LinkedHashMap<>();
                    for (String f : fields) {
                        group.put(f, row.get(f));
                    }
                    groups.put(key, group);
                }
                for (String f : maxFields) {
                    Comparable value = (Comparable) row.get(f);
                    Object held = group.get(f);
                    if (held == null || (value != null && value.compareTo(held) > 0)) {
                        group.put(f, value);
                    }
                }
            }
            List<Row> result = new ArrayList<>();
            groups.values().forEach(g -> result.add(new Row(g)));
            return new DataSet(result);
        }
    }

    /** An inner join on equal fields; select names the fields kept. */
    public class JoinDataSet {
        private final DataSet other;
        private final List<String[]> on = new ArrayList<>();
        private String[] selected;

        JoinDataSet(DataSet other) {
            this.other = other;
        }

        public JoinDataSet on(String left, String right) {
            on.add(new String[]{left, right});
            return this;
        }

        public JoinDataSet select(String[] fields) {
            selected = fields;
            return this;
        }

        public DataSet finish() {
            List<Row> result = new ArrayList<>();
            List<Row> rights = other.use();
            for (Row left : use()) {
                for (Row right : rights) {
                    if (on.stream().allMatch(p -> Objects.equals(left.get(p[0]), right.get(p[1])))) {
                        Map<String, Object> joined = new LinkedHashMap<>(right.values());
                        joined.putAll(left.values());
                        if (selected != null) {
                            joined.keySet().retainAll(Arrays.asList(selected));
                        }
                        result.add(new Row(joined));
                    }
                }
            }
            return new DataSet(result);
        }
    }
}
