package kd.tmc.fbp.common.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Treasury base library stand-in: the data services, delegating to the host's. */
public class TmcDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return BusinessDataServiceHelper.newDynamicObject(entityName);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return BusinessDataServiceHelper.loadSingle(pk, entityName, selectProperties);
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, selectProperties, filters);
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingle(entityName, null, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entityName, selectProperties, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.loadFromCache(entityName, selectProperties, filters);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return QueryServiceHelper.exists(entityName, filters);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        return SaveServiceHelper.save(dataEntities);
    }

    /** Runs the SQL with its parameters (null for none). */
    public static boolean execute(DBRoute route, String sql, Object[] params) {
        return DB.execute(route, sql, params);
    }

    /** A new multi-reference value of the record's property holding the given records. */
    public static DynamicObjectCollection generateMultiPropValue(DynamicObject dataEntity, String propName,
                                                                 DynamicObject[] values) {
        DynamicObjectCollection current = dataEntity.getDynamicObjectCollection(propName);
        DynamicObjectCollection result = new MulBasedataDynamicObjectCollection(current.getDynamicObjectType(), dataEntity);
        for (DynamicObject value : values) {
            result.addNew().set("fbasedataid", value);
        }
        return result;
    }

    /** A copy of the record as a new one: the same values and entry rows, no ids. */
    public static DynamicObject clone(DynamicObject source) {
        DynamicObject copy = new DynamicObject(source.getDynamicObjectType());
        copyValues(source, copy);
        return copy;
    }

    private static void copyValues(DynamicObject source, DynamicObject target) {
        for (IDataEntityProperty prop : source.getDynamicObjectType().getProperties()) {
            Object value = source.get(prop);
            if ("id".equals(prop.getName())) {
                continue;
            }
            if (value instanceof DynamicObjectCollection && prop instanceof EntryProp) {
                DynamicObjectCollection rows = target.getDynamicObjectCollection(prop.getName());
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    copyValues(row, rows.addNew());
                }
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection links = target.getDynamicObjectCollection(prop.getName());
                for (DynamicObject link : (DynamicObjectCollection) value) {
                    links.addNew().set("fbasedataid", link.get("fbasedataid"));
                }
            } else {
                target.set(prop, value);
            }
        }
    }
}
