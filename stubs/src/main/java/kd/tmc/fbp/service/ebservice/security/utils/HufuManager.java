package kd.tmc.fbp.service.ebservice.security.utils;

import kd.bos.host.Settings;

/**
 * Treasury base library stand-in: the gateway's security service. It holds no key of its own: the
 * value is the host setting "hufu", or null when none is set.
 */
public class HufuManager {
    public static String getValue() {
        return Settings.get("hufu");
    }
}
