package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Host platform stand-in: one field of an entity type. Its kind comes from the metadata file
 * (text, long, int, decimal, date, datetime, bool, basedata, mulbasedata, entry; a
 * query row's columns are of kind object) and fixes its
 * Java type, its default value and its column (f + name; f + name + id for a reference).
 */
public class DynamicProperty implements IDataEntityProperty, java.io.Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final String kind;

    public DynamicProperty(String name, String kind) {
        this.name = name;
        this.kind = kind;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getKind() {
        return kind;
    }

    @Override
    public String getAlias() {
        if ("id".equals(name)) {
            return "fid";
        }
        return "basedata".equals(kind) ? "f" + name + "id" : "f" + name;
    }

    @Override
    public Class<?> getPropertyType() {
        switch (kind) {
            case "long": return Long.class;
            case "int": return Integer.class;
            case "decimal": return BigDecimal.class;
            case "date": case "datetime": return Date.class;
            case "bool": return Boolean.class;
            case "basedata": return DynamicObject.class;
            case "mulbasedata": case "entry": return kd.bos.dataentity.entity.DynamicObjectCollection.class;
            case "object": return Object.class;
            default: return String.class;
        }
    }

    /** The value a new record holds before anything is set. */
    public Object getDefaultValue() {
        switch (kind) {
            case "long": return 0L;
            case "int": return 0;
            case "decimal": return BigDecimal.ZERO;
            case "bool": return Boolean.FALSE;
            case "text": return "";
            default: return null;
        }
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    @Override
    public void setValue(Object dataEntity, Object value) {
        ((DynamicObject) dataEntity).set(this, value);
    }

    @Override
    public String toString() {
        return name;
    }
}
