/*
 * Builds SQL text by string concatenation. It makes WHERE clauses whose values are bound
 * separately through '?' placeholders, and runs CREATE TABLE and CREATE INDEX statements that do
 * nothing if the object already exists.
 */
package com.sohu.store.util;

import android.database.sqlite.SQLiteDatabase;

/**
 * Builders of selection strings with '?' placeholders, and table creation.
 */
public final class SQLUtil {

    private SQLUtil() {
    }

    public static String getSelection(String column) {
        return column + "=?";
    }

    /**
     * {"a","b"} gives "a=? AND b=?". The selection arguments must follow in the same column order.
     */
    public static String getSelectionAnd(String[] columns) {
        return join(columns, " AND ");
    }

    /**
     * The parentheses keep OR from binding loosely when the clause is ANDed with others: {"a","b"}
     * gives "(a=? OR b=?)". An empty array gives "()", while the AND form gives "".
     */
    public static String getSelectionOr(String[] columns) {
        return "(" + join(columns, " OR ") + ")";
    }

    private static String join(String[] columns, String separator) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                sb.append(separator);
            }
            sb.append(getSelection(columns[i]));
        }
        return sb.toString();
    }

    public static void createTable(SQLiteDatabase db, String table, String columns) {
        db.execSQL("CREATE TABLE IF NOT EXISTS " + table + " (" + columns + ")");
    }

    public static void createTableFiledIndex(SQLiteDatabase db, String table, String indexName,
            String column) {
        db.execSQL("CREATE INDEX IF NOT EXISTS " + indexName + " ON " + table + " (" + column
                + ")");
    }
}
