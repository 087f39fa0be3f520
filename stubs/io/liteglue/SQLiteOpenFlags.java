/*
 * Stand-in (JVM) for the connector of cordova-sqlite-storage's native driver: SQLite's open flags,
 * as SQLitePlugin combines them.
 */
package io.liteglue;

public class SQLiteOpenFlags {
    public static final int READWRITE = 2;
    public static final int CREATE = 4;
}
