/*
 * Serves one SQLite table through a content provider; each subclass supplies the matcher, URIs,
 * database name and version, MIME types and the table's creation. onCreate only builds the open
 * helper, and every query or write opens the database through it, so the file is created or
 * upgraded on first use. A row URI (table/#) becomes an id condition plus the caller's selection
 * via getWhere and getWhereArgs, and each write that changes rows notifies the touched URI and the
 * table URI.
 */
package com.sohu.store.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.SQLUtil;

/**
 * A provider of one table in a database of its own: the table's URI and its rows' URIs
 * (table/#), with a notification on both for every change.
 */
public abstract class TableProvider extends ContentProvider {

    /**
     * Codes returned by the matcher; anything else is NO_MATCH, which checkUri rejects.
     */
    private static final int ROW = 1;
    private static final int ROWS = 2;

    private final Uri mContentUri;
    private final String mTable;
    private final String mDatabaseName;
    private final int mDatabaseVersion;
    private final String mDirType;
    private final String mItemType;
    private final UriMatcher mUriMatcher;

    /**
     * Set in onCreate, which the platform runs before any query or write reaches this provider.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Raising databaseVersion runs onUpgrade, which drops the table and discards every stored
     * row.
     */
    protected TableProvider(UriMatcher uriMatcher, Uri contentUri, String table,
            String databaseName, int databaseVersion, String dirType, String itemType) {
        mUriMatcher = uriMatcher;
        mContentUri = contentUri;
        mTable = table;
        mDatabaseName = databaseName;
        mDatabaseVersion = databaseVersion;
        mDirType = dirType;
        mItemType = itemType;
    }

    /**
     * A matcher of the table's URI (2) and its rows' URIs (1).
     */
    protected static UriMatcher newUriMatcher(String authority, String table) {
        UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
        matcher.addURI(authority, table + "/#", ROW);
        matcher.addURI(authority, table, ROWS);
        return matcher;
    }

    /**
     * Creates the table in a new database.
     */
    protected abstract void createTable(SQLiteDatabase db);

    @Override
    public boolean onCreate() {
        // Building the helper opens nothing; the first getReadableDatabase or getWritableDatabase
        // call does, running onCreate for a new file or onUpgrade when the stored version is lower
        // than mDatabaseVersion.
        mOpenHelper = new SQLiteOpenHelper(getContext(), mDatabaseName, null, mDatabaseVersion) {

            @Override
            public void onCreate(SQLiteDatabase db) {
                createTable(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                GlobalUtil.logW("Upgrading " + mDatabaseName + " from version " + oldVersion
                        + " to " + newVersion + ", which will destroy all old data");
                db.execSQL("DROP TABLE IF EXISTS " + mTable);
                // This is the helper's own onCreate, so the subclass's createTable rebuilds the
                // emptied table after the drop.
                onCreate(db);
            }
        };
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // An unknown URI gives null here, not the exception the other methods throw.
        switch (mUriMatcher.match(uri)) {
        case ROWS:
            return mDirType;
        case ROW:
            return mItemType;
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
        // For table/5 with where "state=?" and args {"2"}, the query runs with the id condition
        // AND (state=?) and args {"5","2"}; a table URI passes both through unchanged.
        if (checkUri(uri) == ROW) {
            where = getWhere("_id", where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(mTable, projection, where, whereArgs, null, null, sortOrder);
        // A cursor on the table URI also hears of writes made through row URIs, because
        // notifyChange fires the table URI as well.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Inserts accept only the table URI; a row URI throws too.
        if (checkUri(uri) != ROWS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(mTable, null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets null and nothing is
        // notified.
        if (rowId < 0) {
            GlobalUtil.logW("couldn't insert into " + mTable);
            return null;
        }
        // The row URI is built from mContentUri, not the caller's URI.
        Uri rowUri = ContentUris.withAppendedId(mContentUri, rowId);
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (checkUri(uri) == ROW) {
            where = getWhere("_id", where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(mTable, values, where, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (checkUri(uri) == ROW) {
            where = getWhere("_id", where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(mTable, where, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /**
     * Shared guard of query, insert, update and delete.
     */
    private int checkUri(Uri uri) {
        int match = mUriMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /**
     * Notifies the changed URI and, for a row, the table's URI too.
     */
    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        // A change on the table URI itself notifies once; a row URI notifies the row, then the
        // table.
        if (!uri.equals(mContentUri)) {
            getContext().getContentResolver().notifyChange(mContentUri, null);
        }
    }

    /**
     * The row's id (path segment 1) in idColumn comes first, then the caller's selection.
     */
    public static String getWhere(String idColumn, String where) {
        String idWhere = SQLUtil.getSelection(idColumn);
        return TextUtils.isEmpty(where) ? idWhere : idWhere + " AND (" + where + ")";
    }

    /**
     * Puts the id from segment 1 of a table/# URI at index 0, then the caller's arguments, lining
     * it up with the condition getWhere puts first; table/7 with {"a"} gives {"7","a"}, and null
     * or empty args give {"7"}.
     */
    public static String[] getWhereArgs(Uri uri, String[] whereArgs) {
        int count = whereArgs == null ? 0 : whereArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getPathSegments().get(1);
        if (count > 0) {
            System.arraycopy(whereArgs, 0, args, 1, count);
        }
        return args;
    }
}
