package kd.bos.host;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * Host stand-in: the H2 database under the data services. In memory unless the system property
 * host.db names another JDBC URL (the launcher keeps a file under target/). One table per entity
 * type (its alias), created from the metadata; nested transactions are savepoints of one
 * connection, the outermost commits.
 */
public final class Database {
    private static Connection connection;
    private static final Deque<Savepoint> savepoints = new ArrayDeque<>();
    private static int depth;

    private Database() {
    }

    public static synchronized Connection connection() {
        if (connection == null) {
            try {
                connection = DriverManager.getConnection(
                        System.getProperty("host.db", "jdbc:h2:mem:host;DB_CLOSE_DELAY=-1"), "sa", "");
                try (Statement st = connection.createStatement()) {
                    st.execute("CREATE SEQUENCE IF NOT EXISTS host_id_seq START WITH 1000000");
                    for (DynamicObjectType type : Metadata.types()) {
                        createTable(st, type, "fid");
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return connection;
    }

    private static void createTable(Statement st, DynamicObjectType type, String key) throws SQLException {
        String table = type.getAlias();
        st.execute("CREATE TABLE IF NOT EXISTS " + table + " (" + key + ("text".equals(type.getPrimaryKey().getKind())
                ? " VARCHAR" : " BIGINT") + " PRIMARY KEY)");
        if (!"fid".equals(key)) {
            st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS fid BIGINT");
        }
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty prop = (DynamicProperty) property;
            if (prop instanceof EntryProp) {
                createTable(st, ((EntryProp) prop).getDynamicCollectionItemPropertyType(), "fentryid");
            } else if (prop instanceof MulBasedataProp) {
                st.execute("CREATE TABLE IF NOT EXISTS " + table + "_" + prop.getName()
                        + " (fpkid BIGINT PRIMARY KEY, fid BIGINT, fbasedataid BIGINT)");
            } else if (!"id".equals(prop.getName())) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + prop.getAlias() + " " + columnType(prop));
            }
        }
    }

    private static String columnType(DynamicProperty prop) {
        switch (prop.getKind()) {
            case "long": return "BIGINT DEFAULT 0";
            case "basedata": return "text".equals(Data.keyKind(((BasedataProp) prop).getBaseEntityId())) ? "VARCHAR" : "BIGINT DEFAULT 0";
            case "int": return "INT DEFAULT 0";
            case "decimal": return "DECIMAL(28,10) DEFAULT 0";
            case "date": case "datetime": return "TIMESTAMP";
            case "bool": return "CHAR(1) DEFAULT '0'";
            default: return "VARCHAR DEFAULT ' '";
        }
    }

    public static long nextId() {
        try (Statement st = connection().createStatement();
             ResultSet rs = st.executeQuery("SELECT NEXT VALUE FOR host_id_seq")) {
            rs.next();
            return rs.getLong(1);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an update with parameters; returns the count of rows it changed. */
    public static synchronized int update(String sql, Object... params) {
        try (PreparedStatement ps = connection().prepareStatement(sql)) {
            bind(ps, params);
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " in " + sql, e);
        }
    }

    public static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        if (params == null) {
            return;
        }
        for (int i = 0; i < params.length; i++) {
            ps.setObject(i + 1, Data.toColumn(params[i]));
        }
    }

    public static synchronized void begin() {
        try {
            Connection conn = connection();
            if (depth == 0) {
                conn.setAutoCommit(false);
            } else {
                savepoints.push(conn.setSavepoint());
            }
            depth++;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void end(boolean rollback) {
        try {
            depth--;
            if (depth == 0) {
                if (rollback) {
                    connection.rollback();
                } else {
                    connection.commit();
                }
                connection.setAutoCommit(true);
            } else {
                Savepoint savepoint = savepoints.pop();
                if (rollback) {
                    connection.rollback(savepoint);
                }
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
