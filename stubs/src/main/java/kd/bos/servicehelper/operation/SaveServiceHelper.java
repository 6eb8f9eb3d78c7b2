package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Data;

/** Host platform stand-in: writes records straight to their tables, no operation run. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        Data.save(dataEntities);
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        System.arraycopy(dataEntities, 0, objects, 0, objects.length);
        return save(objects);
    }

    public static void update(DynamicObject[] dataEntities) {
        Data.save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        Data.save(new DynamicObject[]{dataEntity});
    }
}
