package kd.bos.servicehelper.parameter;

import kd.bos.entity.param.AppParam;
import kd.bos.host.Settings;

/**
 * Host platform stand-in: application parameters, read from the host settings (host_setting) by
 * key; "true"/"false" come back as Boolean, other values as text, an absent one as null.
 */
public class SystemParamServiceHelper {
    public static Object getAppParameter(String appId, String viewType, Long orgId, String key) {
        String value = Settings.get(key);
        return "true".equals(value) || "false".equals(value) ? Boolean.valueOf(value) : value;
    }

    public static Object loadAppParameterFromCache(AppParam appParam, String key) {
        return getAppParameter(appParam.getAppId(), null, appParam.getOrgId(), key);
    }
}
