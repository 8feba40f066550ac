/*
 * Opens a fresh in-memory H2 database, runs setup statements on it, and returns a Connection proxy
 * that renames column type names through a caller-supplied map. The proxy wraps prepared
 * statements, then their result sets, then the metadata, so the rename reaches getColumnTypeName.
 * A helper sets a field on any object by reflection, searching up its class hierarchy.
 */
package dbquery;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;
import java.util.Map;

/**
 * H2 standing in for SQL Server or Oracle behind the licence check: a connection whose result
 * metadata names column types the way the real server's driver does.
 */
class H2Source {

    static Connection open(String mode, Map<String, String> typeNames, String... statements) throws Exception {
        // System.nanoTime makes each database name distinct, so every call gets an empty database;
        // the mode string names both the database and H2's compatibility mode.
        Connection h2 = DriverManager.getConnection(String.format("jdbc:h2:mem:%s%d;MODE=%s;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE",
                mode, System.nanoTime(), mode));
        try (Statement s = h2.createStatement()) {
            for (String sql : statements) {
                // Setup runs on the raw connection, before the proxy exists.
                s.execute(sql);
            }
        }
        return (Connection) wrap(h2, Connection.class, typeNames);
    }

    private static Object wrap(Object target, Class<?> type, Map<String, String> typeNames) {
        return Proxy.newProxyInstance(H2Source.class.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            Object result;
            try {
                result = method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                // The underlying cause, such as an SQLException, is rethrown instead of the
                // reflection wrapper.
                throw ex.getCause();
            }
            if (method.getName().equals("getColumnTypeName")) {
                // Type names missing from the map are returned unchanged.
                return typeNames.getOrDefault((String) result, (String) result);
            } else if (result instanceof PreparedStatement) {
                return wrap(result, PreparedStatement.class, typeNames);
            } else if (result instanceof ResultSet) {
                return wrap(result, ResultSet.class, typeNames);
            } else if (result instanceof ResultSetMetaData) {
                return wrap(result, ResultSetMetaData.class, typeNames);
            }
            return result;
        });
    }

    /** Sets what the server's licence-checked connect would have set. */
    static void set(Object target, String name, Object value) throws Exception {
        // The first field declared with this name, searching from the object's own class upward,
        // is set, private fields included.
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(target, value);
                return;
            } catch (NoSuchFieldException next) {
            }
        }
        throw new NoSuchFieldException(name);
    }
}
