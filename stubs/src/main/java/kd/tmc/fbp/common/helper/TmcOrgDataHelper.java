package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Treasury base library stand-in: org data permissions, taken from the user records (bos_user):
 * a user may work on the data of their own org, and a user without an org on every org's data.
 */
public class TmcOrgDataHelper {

    /** Whether the user holds the permission item on the entity's data of the org. */
    public static boolean hasPermission(String appId, long userId, Long orgId, String entity, String permItemId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,org",
                new QFilter("id", "=", userId).toArray());
        if (user == null) {
            return false;
        }
        long userOrg = user.getLong("org");
        return userOrg == 0L || userOrg == orgId;
    }
}
