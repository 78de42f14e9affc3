package com.sohu.store.log;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.sohu.store.Constants;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.SQLUtil;

/**
 * The provider of the downloadlogs table (DownloadLog): the download logs that could not be sent
 * to the server yet.
 */
public class DownloadLogProvider extends ContentProvider {

    private static final String AUTHORITY = Constants.PACKAGE_NAME + ".log";
    /**
     * The content:// style URL of this provider; DownloadLog.CONTENT_URI adds the table's path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // UriMatcher stuff
    private static final int DOWNLOAD_LOG_ID = 1;
    private static final int DOWNLOAD_LOGS = 2;

    private static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, DownloadLog.CONTENT_NAME + "/#", DOWNLOAD_LOG_ID);
        sUriMatcher.addURI(AUTHORITY, DownloadLog.CONTENT_NAME, DOWNLOAD_LOGS);
    }

    private static final String DATABASE_NAME = "downloadlogs.db";
    /**
     * Raising this runs onUpgrade, which drops the table and discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private SQLiteOpenHelper mOpenHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            DownloadLog.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            GlobalUtil.logW("Upgrading download log database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + DownloadLog.DB_TABLE);
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
        case DOWNLOAD_LOGS:
            return DownloadLog.CONTENT_TYPE;
        case DOWNLOAD_LOG_ID:
            return DownloadLog.CONTENT_ITEM_TYPE;
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
        if (checkUri(uri) == DOWNLOAD_LOG_ID) {
            where = getWhere(where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(DownloadLog.DB_TABLE, projection, where, whereArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (checkUri(uri) != DOWNLOAD_LOGS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(DownloadLog.DB_TABLE, null, values);
        if (rowId < 0) {
            GlobalUtil.logW("couldn't insert into " + DownloadLog.DB_TABLE);
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(DownloadLog.CONTENT_URI, rowId);
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (checkUri(uri) == DOWNLOAD_LOG_ID) {
            where = getWhere(where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(DownloadLog.DB_TABLE, values, where, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (checkUri(uri) == DOWNLOAD_LOG_ID) {
            where = getWhere(where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(DownloadLog.DB_TABLE, where, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    private static int checkUri(Uri uri) {
        int match = sUriMatcher.match(uri);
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
        if (!uri.equals(DownloadLog.CONTENT_URI)) {
            getContext().getContentResolver().notifyChange(DownloadLog.CONTENT_URI, null);
        }
    }

    /**
     * The row's id (path segment 1) comes first, then the caller's selection.
     */
    private static String getWhere(String where) {
        String idWhere = SQLUtil.getSelection(DownloadLog._ID);
        return TextUtils.isEmpty(where) ? idWhere : idWhere + " AND (" + where + ")";
    }

    private static String[] getWhereArgs(Uri uri, String[] whereArgs) {
        int count = whereArgs == null ? 0 : whereArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getPathSegments().get(1);
        if (count > 0) {
            System.arraycopy(whereArgs, 0, args, 1, count);
        }
        return args;
    }
}
