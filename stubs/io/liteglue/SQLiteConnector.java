/*
 * Stand-in (JVM) for the connector of cordova-sqlite-storage's native driver (sqlite-connector.jar,
 * which needs an Android-only .so). Only what io.liteglue.SQLitePlugin calls; the SQL runs in the
 * real SQLite engine of org.xerial:sqlite-jdbc.
 */
package io.liteglue;

import java.sql.SQLException;
import java.util.Properties;

import org.sqlite.JDBC;

public class SQLiteConnector {
    /** Opens (or, with SQLiteOpenFlags.CREATE, creates) the database file at path. */
    public SQLiteConnection newSQLiteConnection(String path, int openFlags) throws SQLException {
        Properties properties = new Properties();
        properties.setProperty("open_mode", String.valueOf(openFlags));
        return new SQLiteConnection(JDBC.createConnection(JDBC.PREFIX + path, properties));
    }
}
