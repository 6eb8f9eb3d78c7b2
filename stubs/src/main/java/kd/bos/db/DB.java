package kd.bos.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import kd.bos.host.Database;

/** Host platform stand-in: SQL as written by the code, run on the host's H2 database. */
public class DB {
    public static <T> T query(DBRoute route, String sql, ResultSetHandler<T> handler) {
        return query(route, sql, null, handler);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        synchronized (Database.class) {
            try (PreparedStatement ps = Database.connection().prepareStatement(sql)) {
                Database.bind(ps, params);
                try (ResultSet rs = ps.executeQuery()) {
                    return handler.handle(rs);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e.getMessage() + " in " + sql, e);
            }
        }
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Database.update(sql, params);
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        Database.update(sql, params);
        return true;
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = Database.update(sql, paramsList.get(i));
        }
        return counts;
    }

    public static long genLongId(String table) {
        return Database.nextId();
    }

    public static long genGlobalLongId() {
        return Database.nextId();
    }
}
