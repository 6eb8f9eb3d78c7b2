package kd.bos.servicehelper.operation;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.Data;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/** Host platform stand-in: deletes records straight from their tables; returns how many. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> ids = Query.find(entityName, filters).stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        Data.delete(EntityMetadataCache.getDataEntityType(entityName), ids);
        return ids.size();
    }

    public static void delete(kd.bos.dataentity.metadata.IDataEntityType type, Object[] pks) {
        Data.delete(EntityMetadataCache.getDataEntityType(type.getName()), Arrays.asList(pks));
    }

    public static void delete(String entityName, Object[] pks) {
        Data.delete(EntityMetadataCache.getDataEntityType(entityName), Arrays.asList(pks));
    }
}
