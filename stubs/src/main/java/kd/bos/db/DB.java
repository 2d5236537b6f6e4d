// Part of the plain stand-in of the platform's kd.bos API in stubs/ (not the platform itself); see README.md.
package kd.bos.db;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.db.tx.TX;

/**
 * Stand-in of the platform's kd.bos.db.DB (not the platform itself): one in-memory H2 database for
 * every route. On first use it runs host-schema.sql (the other apps' tables) and then
 * mpdm-schema.sql (this app's tables) from the classpath. A Boolean binds as '1'/'0' and a Date as
 * a timestamp. Ids come from one counter, shared with ORM.
 */
public final class DB {
    private static final String URL = "jdbc:h2:mem:mpdm;DB_CLOSE_DELAY=-1";
    private static final AtomicLong IDS = new AtomicLong(1_000_000_000_000L);
    private static boolean initialized;

    private DB() {
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql) {
        return queryDataSet(algoKey, route, sql, new Object[0]);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params); ResultSet rs = ps.executeQuery()) {
                ResultSetMetaData md = rs.getMetaData();
                String[] names = new String[md.getColumnCount()];
                for (int i = 0; i < names.length; i++) {
                    names[i] = md.getColumnLabel(i + 1);
                }
                RowMeta meta = new RowMeta(names);
                List<Row> rows = new ArrayList<>();
                while (rs.next()) {
                    Object[] values = new Object[names.length];
                    for (int i = 0; i < names.length; i++) {
                        values[i] = rs.getObject(i + 1);
                    }
                    rows.add(new Row(meta, values));
                }
                return new DataSet(meta, rows);
            }
        });
    }

    public static void execute(DBRoute route, String sql) {
        execute(route, sql, new Object[0]);
    }

    public static void execute(DBRoute route, String sql, Object[] params) {
        run(connection -> {
            try (PreparedStatement ps = prepare(connection, sql, params)) {
                return ps.executeUpdate();
            }
        });
    }

    public static void executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        run(connection -> {
            try (PreparedStatement ps = connection.prepareStatement(sql)) {
                for (Object[] params : paramsList) {
                    bind(ps, params);
                    ps.addBatch();
                }
                return ps.executeBatch();
            }
        });
    }

    public static long genLongId(String tableName) {
        return IDS.incrementAndGet();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = IDS.incrementAndGet();
        }
        return ids;
    }

    public static String genStringId(String tableName) {
        return String.valueOf(IDS.incrementAndGet());
    }

    public static String[] genStringIds(String tableName, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            ids[i] = String.valueOf(IDS.incrementAndGet());
        }
        return ids;
    }

    /**
     * A new connection to the stand-in's database, its schemas created on first use.
     */
    public static synchronized Connection openConnection() throws SQLException {
        Connection connection = DriverManager.getConnection(URL, "sa", "");
        if (!initialized) {
            try (Statement st = connection.createStatement()) {
                for (String script : new String[]{"host-schema.sql", "mpdm-schema.sql"}) {
                    for (String ddl : readScript(script).split(";")) {
                        if (!ddl.isBlank()) {
                            st.execute(ddl);
                        }
                    }
                }
            }
            initialized = true;
        }
        return connection;
    }

    private interface SqlWork<T> {
        T apply(Connection connection) throws SQLException;
    }

    private static <T> T run(SqlWork<T> work) {
        try {
            Connection tx = TX.currentConnection();
            if (tx != null) {
                return work.apply(tx);
            }
            try (Connection connection = openConnection()) {
                return work.apply(connection);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private static PreparedStatement prepare(Connection connection, String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        bind(ps, params);
        return ps;
    }

    private static void bind(PreparedStatement ps, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Boolean) {
                value = (Boolean) value ? "1" : "0";
            } else if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            ps.setObject(i + 1, value);
        }
    }

    private static String readScript(String name) {
        try (InputStream in = DB.class.getClassLoader().getResourceAsStream(name)) {
            if (in == null) {
                throw new IllegalStateException(name + " is not on the classpath");
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
