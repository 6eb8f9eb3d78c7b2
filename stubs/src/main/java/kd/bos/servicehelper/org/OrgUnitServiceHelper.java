package kd.bos.servicehelper.org;

import kd.bos.host.Settings;

/** Host platform stand-in: the organisation tree; the root is the setting rootorg (default 1). */
public class OrgUnitServiceHelper {
    public static long getRootOrgId() {
        String root = Settings.get("rootorg");
        return root == null ? 1L : Long.parseLong(root);
    }
}
