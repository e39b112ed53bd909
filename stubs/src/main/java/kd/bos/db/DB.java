// Stand-in for the host platform: the code's SQL runs on one in-memory H2 database, whose tables come from the
// schema that ships with the main code (schema.sql); new ids come from the store's one sequence.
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
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.host.Store;

public final class DB {

    private static Connection connection;

    private DB() {
    }

    public static long genLongId(String tableName) {
        return Store.nextId();
    }

    public static long[] genLongIds(String tableName, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = Store.nextId();
        }
        return ids;
    }

    public static long genGlobalLongId() {
        return Store.nextId();
    }

    public static long[] genGlobalLongIds(int count) {
        return genLongIds(null, count);
    }

    public static <T> T query(DBRoute route, String sql, Object[] params, ResultSetHandler<T> handler) {
        try (PreparedStatement statement = prepare(sql, params); ResultSet resultSet = statement.executeQuery()) {
            return handler.handle(resultSet);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return query(route, sql, params, resultSet -> new DataSet(rows(resultSet)));
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        try (PreparedStatement statement = prepare(sql, params)) {
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    public static boolean execute(DBRoute route, String sql, Object[] params) {
        update(route, sql, params);
        return true;
    }

    public static boolean execute(DBRoute route, String sql) {
        return execute(route, sql, new Object[0]);
    }

    public static int[] executeBatch(DBRoute route, String sql, List<Object[]> paramsList) {
        int[] counts = new int[paramsList.size()];
        for (int i = 0; i < counts.length; i++) {
            counts[i] = update(route, sql, paramsList.get(i));
        }
        return counts;
    }

    /** Every row of every table, by table name in lower case. */
    public static Map<String, List<Row>> dump() {
        Map<String, List<Row>> tables = new LinkedHashMap<>();
        List<String> names = query(null, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC' ORDER BY TABLE_NAME",
            new Object[0], resultSet -> {
                List<String> list = new ArrayList<>();
                while (resultSet.next()) {
                    list.add(resultSet.getString(1));
                }
                return list;
            });
        for (String name : names) {
            tables.put(name.toLowerCase(), query(null, "SELECT * FROM " + name, new Object[0], DB::rows));
        }
        return tables;
    }

    /** Drops every table and lays the schema anew, for a new run. */
    public static synchronized void reset() {
        try (Statement statement = connection().createStatement()) {
            statement.execute("DROP ALL OBJECTS");
            runSchema(statement);
            connection.commit();
        } catch (SQLException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized Savepoint savepoint() {
        try {
            return connection().setSavepoint();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void rollback(Savepoint savepoint) {
        try {
            connection().rollback(savepoint);
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Row> rows(ResultSet resultSet) throws SQLException {
        List<Row> rows = new ArrayList<>();
        ResultSetMetaData meta = resultSet.getMetaData();
        while (resultSet.next()) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (int i = 1; i <= meta.getColumnCount(); i++) {
                Object value = resultSet.getObject(i);
                values.put(meta.getColumnLabel(i), value instanceof Timestamp ? new Date(((Timestamp) value).getTime()) : value);
            }
            rows.add(new Row(values));
        }
        return rows;
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement statement = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object param = params[i];
            statement.setObject(i + 1, param instanceof Date ? new Timestamp(((Date) param).getTime()) : param);
        }
        return statement;
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:hsas;DB_CLOSE_DELAY=-1");
            connection.setAutoCommit(false);
            try (Statement statement = connection.createStatement()) {
                runSchema(statement);
            } catch (IOException e) {
                throw new SQLException(e);
            }
        }
        return connection;
    }

    private static void runSchema(Statement statement) throws SQLException, IOException {
        try (InputStream in = DB.class.getResourceAsStream("/schema.sql")) {
            if (in == null) {
                return;
            }
            String schema = new String(in.readAllBytes(), StandardCharsets.UTF_8).replaceAll("(?m)^--.*$", "");
            for (String sql : schema.split(";")) {
                if (!sql.trim().isEmpty()) {
                    statement.execute(sql);
                }
            }
        }
    }
}
