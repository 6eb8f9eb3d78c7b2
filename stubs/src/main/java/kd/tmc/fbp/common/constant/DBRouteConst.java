package kd.tmc.fbp.common.constant;

import kd.bos.db.DBRoute;

/** Treasury base library stand-in: the database route of the treasury tables. */
public class DBRouteConst {
    public static final DBRoute TMC = DBRoute.of("tmc");
}
