/*
 * Wraps a field map; the typed getters convert stored values through Data.convertValue.
 */
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.bos.host.Data;

/** Host platform stand-in: a row of a DataSet. */
public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    Map<String, Object> values() {
        return values;
    }

    public Object get(String field) {
        return values.get(field);
    }

    public String getString(String field) {
        Object value = values.get(field);
        return value == null ? null : value.toString();
    }

    public Long getLong(String field) {
        return (Long) Data.convertValue("long", values.get(field));
    }

    public BigDecimal getBigDecimal(String field) {
        return (BigDecimal) Data.convertValue("decimal", values.get(field));
    }

    public Date getDate(String field) {
        return (Date) Data.convertValue("date", values.get(field));
    }
}
