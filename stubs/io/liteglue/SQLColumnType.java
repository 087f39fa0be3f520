/*
 * Stand-in (JVM) for the connector of cordova-sqlite-storage's native driver: SQLite's column
 * type codes, as SQLitePlugin switches on them.
 */
package io.liteglue;

public class SQLColumnType {
    public static final int INTEGER = 1;
    public static final int REAL = 2;
    public static final int TEXT = 3;
    public static final int BLOB = 4;
    public static final int NULL = 5;
}
