package kd.tmc.fbp.common.util;

import kd.bos.dataentity.entity.DynamicObject;

/** Treasury base library stand-in: string and key helpers. */
public class StringUtils {

    /** The primary keys of the records, in order. */
    public static Object[] getPks(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < pks.length; i++) {
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }
}
