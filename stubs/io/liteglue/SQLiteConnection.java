/*
 * Stand-in (JVM) for the connector of cordova-sqlite-storage's native driver: one open database,
 * over a sqlite-jdbc connection. Only what io.liteglue.SQLitePlugin calls.
 */
package io.liteglue;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class SQLiteConnection {
    private final Connection connection;

    SQLiteConnection(Connection connection) {
        this.connection = connection;
    }

    public SQLiteStatement prepareStatement(String sql) throws SQLException {
        return new SQLiteStatement(connection.prepareStatement(sql));
    }

    /** Rows changed by every INSERT, UPDATE and DELETE since the database was opened. */
    public long getTotalChanges() throws SQLException {
        return selectLong("SELECT total_changes()");
    }

    public long getLastInsertRowid() throws SQLException {
        return selectLong("SELECT last_insert_rowid()");
    }

    public void dispose() throws SQLException {
        connection.close();
    }

    private long selectLong(String sql) throws SQLException {
        try (Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            return result.getLong(1);
        }
    }
}
