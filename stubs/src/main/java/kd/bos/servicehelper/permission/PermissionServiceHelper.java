package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** Host platform stand-in: users (bos_user) by role. */
public class PermissionServiceHelper {
    public static List<Long> getUsersByRoleID(String roleId) {
        List<Long> users = new ArrayList<>();
        for (DynamicObject user : QueryServiceHelper.query("bos_user", "id", new QFilter("role", "=", roleId).toArray())) {
            users.add(user.getLong("id"));
        }
        return users;
    }
}
