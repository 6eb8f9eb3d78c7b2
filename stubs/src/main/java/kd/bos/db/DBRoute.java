package kd.bos.db;

/** Host platform stand-in: which database a statement goes to (all go to the one H2 database). */
public class DBRoute {
    public static final DBRoute basedata = new DBRoute("basedata");
    public static final DBRoute tmc = new DBRoute("tmc");
    private final String routeKey;

    public DBRoute(String routeKey) {
        this.routeKey = routeKey;
    }

    public static DBRoute of(String routeKey) {
        return new DBRoute(routeKey);
    }

    public String getRouteKey() {
        return routeKey;
    }
}
