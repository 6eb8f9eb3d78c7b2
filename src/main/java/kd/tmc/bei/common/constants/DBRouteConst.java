package kd.tmc.bei.common.constants;

import kd.bos.db.DBRoute;

/**
 * 数据库路由
 */
public class DBRouteConst {
    /** 资金云库 */
    public static final DBRoute TMC = DBRoute.tmc;
}
