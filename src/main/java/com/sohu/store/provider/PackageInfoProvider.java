package com.sohu.store.provider;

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
 * The provider of the packages table (PackageInfo): one row per app and version that the store
 * downloads, with its state.
 */
public class PackageInfoProvider extends ContentProvider {

    private static final String AUTHORITY = Constants.PACKAGE_NAME + ".provider";
    /**
     * The content:// style URL of this provider; PackageInfo.CONTENT_URI adds the table's path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // UriMatcher stuff
    static final int PACKAGE_ID = 1;
    static final int PACKAGES = 2;

    static final UriMatcher sUriMatcher;

    static {
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, PackageInfo.CONTENT_NAME + "/#", PACKAGE_ID);
        sUriMatcher.addURI(AUTHORITY, PackageInfo.CONTENT_NAME, PACKAGES);
    }

    private static final String DATABASE_NAME = "packages.db";

    private SQLiteOpenHelper mOpenHelper;

    /**
     * Raising Constants.STORE_DB_VERSION runs onUpgrade, which drops the table and discards every
     * stored row.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, Constants.STORE_DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            PackageInfo.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            GlobalUtil.logW("Upgrading packages database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS " + PackageInfo.DB_TABLE);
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
        case PACKAGES:
            return PackageInfo.CONTENT_TYPE;
        case PACKAGE_ID:
            return PackageInfo.CONTENT_ITEM_TYPE;
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
        if (checkUri(uri) == PACKAGE_ID) {
            where = getWhere(where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(PackageInfo.DB_TABLE, projection, where, whereArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (checkUri(uri) != PACKAGES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        long rowId = db.insert(PackageInfo.DB_TABLE, null, values);
        if (rowId < 0) {
            GlobalUtil.logW("couldn't insert into " + PackageInfo.DB_TABLE);
            return null;
        }
        Uri rowUri = ContentUris.withAppendedId(PackageInfo.CONTENT_URI, rowId);
        notifyChange(rowUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (checkUri(uri) == PACKAGE_ID) {
            where = getWhere(where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(PackageInfo.DB_TABLE, values, where, whereArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        if (checkUri(uri) == PACKAGE_ID) {
            where = getWhere(where);
            whereArgs = getWhereArgs(uri, whereArgs);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete(PackageInfo.DB_TABLE, where, whereArgs);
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
        if (!uri.equals(PackageInfo.CONTENT_URI)) {
            getContext().getContentResolver().notifyChange(PackageInfo.CONTENT_URI, null);
        }
    }

    /**
     * The row's id (path segment 1) comes first, then the caller's selection.
     */
    private static String getWhere(String where) {
        String idWhere = SQLUtil.getSelection(PackageInfo._ID);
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
