package kd.tmc.fbp.common.helper;

import kd.bos.host.Settings;

/**
 * Treasury base library stand-in: app parameters, read from the host settings by parameter name
 * (one value for every app and org). An absent parameter is null, false or 0.
 */
public class TmcParameterHelper {

    public static Object getAppParameter(String appId, Long orgId, String name) {
        return Settings.get(name);
    }

    public static boolean getAppBoolParameter(String appId, Long orgId, String name) {
        return isTrue(Settings.get(name));
    }

    public static int getAppIntParameter(String appId, Long orgId, String name) {
        String value = Settings.get(name);
        return value == null || value.trim().isEmpty() ? 0 : Integer.parseInt(value.trim());
    }

    static boolean isTrue(String value) {
        return "true".equalsIgnoreCase(value) || "1".equals(value);
    }
}
