/*
 * Reads a boolean CAS application parameter for an organization from the parameter cache.
 */
package kd.tmc.bei.common.helper;

import kd.bos.entity.param.AppParam;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.tmc.fbp.common.enums.TmcAppEnum;

/**
 * 出纳应用参数
 */
public class SystemParameterHelper {

    /**
     * 组织的出纳布尔参数，未设置时为false
     */
    public static boolean getParameterBoolean(Long orgId, String key) {
        Object value = SystemParamServiceHelper.loadAppParameterFromCache(
                new AppParam(TmcAppEnum.CAS.getId(), "08", orgId, 0L), key);
        // A Boolean is used as is, and a String counts only when it is exactly true. null, 1 or
        // any other value gives false.
        return value instanceof Boolean ? (Boolean) value : "true".equals(value);
    }
}
