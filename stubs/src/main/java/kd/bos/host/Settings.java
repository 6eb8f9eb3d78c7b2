package kd.bos.host;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Host stand-in: the host's settings (system and app parameters), kept as host_setting records
 * (name, value) that `bin/host load` puts in like any other data.
 */
public final class Settings {
    private Settings() {
    }

    /** The value of the setting, or null when none is set. */
    public static String get(String name) {
        DynamicObject row = QueryServiceHelper.queryOne("host_setting", "value", new QFilter("name", "=", name).toArray());
        return row == null ? null : row.getString("value");
    }
}
