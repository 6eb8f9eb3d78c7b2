/*
 * Fills its value map at construction: entry properties get empty collections, multi-reference
 * properties get typed collections, and the rest get their defaults. A reference held as an id is
 * swapped for the loaded record on its first get. get then tries name_id, which returns the
 * referenced id or 0, and then dotted paths; it throws for unknown names. Equality and hash use
 * entity name and id only when the record is marked as read from the database and has an id.
 * getLong and getInt give 0 for null or blank strings.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.host.Data;

/**
 * Host platform stand-in: a record of an entity type. Values are kept by property name; a
 * reference holds the referenced record (loaded from its id on first use); an entry holds a
 * collection of rows; dotted names walk through references.
 */
public class DynamicObject extends DataEntityBase {
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private DynamicObject parent;
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            if (prop instanceof EntryProp) {
                values.put(prop.getName(), new DynamicObjectCollection(
                        ((EntryProp) prop).getDynamicCollectionItemPropertyType(), this));
            } else if (prop instanceof MulBasedataProp) {
                values.put(prop.getName(), new MulBasedataDynamicObjectCollection(Data.linkType((MulBasedataProp) prop), this));
            } else {
                values.put(prop.getName(), prop.getDefaultValue());
            }
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObject getParent() {
        return parent;
    }

    void setParent(DynamicObject parent) {
        this.parent = parent;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    @Override
    public Object getPkValue() {
        return values.get("id");
    }

    public void setPkValue(Object pk) {
        set("id", pk);
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null;
    }

    public Object get(String name) {
        DynamicProperty prop = (DynamicProperty) type.getProperty(name);
        if (prop != null) {
            return get(prop);
        }
        if (name.endsWith("_id")) {
            DynamicProperty ref = (DynamicProperty) type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof BasedataProp) {
                Object value = values.get(ref.getName());
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : (value == null ? 0L : value);
            }
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(name.substring(dot + 1)) : null;
        }
        throw new IllegalArgumentException("Property " + name + " does not exist on " + type.getName());
    }

    public Object get(IDataEntityProperty property) {
        Object value = values.get(property.getName());
        if (property instanceof BasedataProp && value != null && !(value instanceof DynamicObject)) {
            value = Data.loadReference(((BasedataProp) property).getBaseEntityId(), value);
            values.put(property.getName(), value);
        }
        return value;
    }

    public void set(String name, Object value) {
        DynamicProperty prop = (DynamicProperty) type.getProperty(name);
        if (prop == null && name.endsWith("_id")) {
            prop = (DynamicProperty) type.getProperty(name.substring(0, name.length() - 3));
        }
        if (prop == null) {
            throw new IllegalArgumentException("Property " + name + " does not exist on " + type.getName());
        }
        set(prop, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        values.put(property.getName(), Data.convert((DynamicProperty) property, value));
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty() ? 0L : Long.parseLong(((String) value).trim());
        }
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String name) {
        Object value = get(name);
        if (value instanceof String) {
            return ((String) value).trim().isEmpty() ? 0 : Integer.parseInt(((String) value).trim());
        }
        return value == null ? 0 : ((Number) value).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : (BigDecimal) Data.convertValue("decimal", value);
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        return value != null && (Boolean) Data.convertValue("bool", value);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /** Two copies of one stored record (same entity, same id, read from the database) are equal. */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        return other instanceof DynamicObject && stored() && ((DynamicObject) other).stored()
                && type.getName().equals(((DynamicObject) other).type.getName())
                && getPkValue().equals(((DynamicObject) other).getPkValue());
    }

    @Override
    public int hashCode() {
        return stored() ? (type.getName() + "#" + getPkValue()).hashCode() : System.identityHashCode(this);
    }

    private boolean stored() {
        return dataEntityState.getFromDatabase() && getPkValue() != null;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
