/*
 * Stand-in (JVM) for the connector of cordova-sqlite-storage's native driver: one prepared
 * statement over sqlite-jdbc. Parameters count from 1, columns from 0, as SQLitePlugin uses them.
 */
package io.liteglue;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class SQLiteStatement {
    private final PreparedStatement statement;
    private boolean executed = false;
    private ResultSet results;

    SQLiteStatement(PreparedStatement statement) {
        this.statement = statement;
    }

    public void bindNull(int index) throws SQLException {
        statement.setObject(index, null);
    }

    public void bindDouble(int index, double value) throws SQLException {
        statement.setDouble(index, value);
    }

    public void bindLong(int index, long value) throws SQLException {
        statement.setLong(index, value);
    }

    public void bindTextNativeString(int index, String value) throws SQLException {
        statement.setString(index, value);
    }

    /** The first call runs the statement; each call returns whether a row is now current. */
    public boolean step() throws SQLException {
        if (!executed) {
            executed = true;
            if (statement.execute()) {
                results = statement.getResultSet();
            }
        }
        return results != null && results.next();
    }

    public int getColumnCount() throws SQLException {
        return results.getMetaData().getColumnCount();
    }

    public String getColumnName(int column) throws SQLException {
        return results.getMetaData().getColumnName(column + 1);
    }

    /** The SQLColumnType of the current row's value, told from the Java type sqlite-jdbc gives it. */
    public int getColumnType(int column) throws SQLException {
        Object value = results.getObject(column + 1);
        if (value == null) {
            return SQLColumnType.NULL;
        } else if (value instanceof Integer || value instanceof Long) {
            return SQLColumnType.INTEGER;
        } else if (value instanceof Float || value instanceof Double) {
            return SQLColumnType.REAL;
        } else if (value instanceof byte[]) {
            return SQLColumnType.BLOB;
        }
        return SQLColumnType.TEXT;
    }

    public double getColumnDouble(int column) throws SQLException {
        return results.getDouble(column + 1);
    }

    public long getColumnLong(int column) throws SQLException {
        return results.getLong(column + 1);
    }

    public String getColumnTextNativeString(int column) throws SQLException {
        return results.getString(column + 1);
    }

    public void dispose() throws SQLException {
        statement.close();
    }
}
