package kd.bos.servicehelper.user;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Host platform stand-in: users (bos_user) by organisation. */
public class UserServiceHelper {
    public static Set<Long> getAllUsersOfOrg(int type, List<Long> orgIds, boolean includeSub, boolean onlyEnable) {
        Set<Long> users = new LinkedHashSet<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", new QFilter("org", "in", orgIds).toArray())) {
            users.add(user.getLong("id"));
        }
        return users;
    }
}
