/*
 * Content provider over one SQLite table, cache_content, which records cached files by URL,
 * hashes, expiry, auth level and timestamps, and which also removes those files from disk. A URI
 * names either the whole table or one row by numeric id, and update and delete add that id to the
 * caller's where clause. A query that finds rows stamps access_time through update. An update with
 * an existing new file_path first reads the old row and deletes its file if the path changed, and
 * delete removes each matched row's file before removing the rows.
 */
package com.sohu.store.cache;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * Provides access to a database of cache files.
 * 缓存信息Provider，直接管理客户端缓存文件
 */
public class CacheProvider extends ContentProvider {
    /**
     * authority of this ContentProvider
     */
    private static final String AUTHORITY = CacheConstants.PACKAGE_NAME + ".cache";
    /**
     * The content:// style URL for this table
     */
    final static Uri CONTENT_URI = Uri.parse("content://" +  AUTHORITY);

    // UriMatcher stuff
    private static final int CACHES = 1;
    /**
     * Matches cache_content/<number>. Path segment 1 then holds the row id, because segment 0 is
     * "cache_content".
     */
    private static final int CACHE_ID = 2;

    /**
     * Filled in by the static block at the end of the class.
     */
    private static final UriMatcher sUriMatcher;

    // 数据库基本信息
    private static final String DATABASE_NAME      = "cache.db";
    /**
     * Raising this value sends existing databases through onUpgrade, which drops every row.
     */
    private static final int    DATABASE_VERSION   = 4;
    /**
     * Created in onCreate and released in finalize. Every operation gets its database from this
     * helper.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * This class helps open, create, and upgrade the database file.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            CacheFiles.createTable(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w("SohuCache", "Upgrading database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // Every upgrade drops the table outright and onCreate rebuilds it empty, so no row
            // survives a version change.
            db.execSQL("DROP TABLE IF EXISTS cache_content");
            onCreate(db);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onCreate() {
        // Only builds the helper. SQLiteOpenHelper opens or creates the database file on the first
        // getWritableDatabase call.
        mOpenHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    protected void finalize() throws Throwable {
        // Skips the close when onCreate never ran or the helper was already released.
        if (null != mOpenHelper) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
        super.finalize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("cache_content");
        switch (sUriMatcher.match(uri)) {
        case CACHES:
            break;
        case CACHE_ID:
            // If the incoming URI refers to a single row, adds the _ID value to
            // the where clause of the query
            qb.appendWhere("_id=" + uri.getPathSegments().get(1));
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        Cursor c = qb.query(db, projection, where, whereArgs, null, null, sortOrder);
        
        c.setNotificationUri(getContext().getContentResolver(), uri);
        // Reading counts as an access: when rows match, access_time is set to now with the same
        // where clause. The values hold only access_time, so update takes its no-file branch and
        // does not call back into query.
        if (c != null && c.getCount() > 0) {
            ContentValues values = new ContentValues();
            long now = System.currentTimeMillis();
            values.put("access_time", now);
            update(uri, values, where, whereArgs);
        }
        return c;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        String finalWhere;
        int count;
        switch (sUriMatcher.match(uri)) {
        case CACHES:
            break;
        case CACHE_ID:
            // If the incoming URI refers to a single row, forces the where clause to
            // match the ID in the URI
            String id = uri.getPathSegments().get(1);
            // Example: for cache_content/7 with where "url_hash=?", this gives "_id=7 AND
            // (url_hash=?)". An empty or null where gives just "_id=7".
            finalWhere = "_id=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            where = finalWhere;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Only allowed fields are set
        ContentValues cv = new ContentValues();
        // Keys missing from values leave URL and url_hash unchanged in the row. Any other key,
        // apart from the file fields below, is ignored.
        String suri = values.getAsString("URL");
        if (suri != null) {
            cv.put("URL", suri);
        }
        Integer urlHash = values.getAsInteger("url_hash");
        if (urlHash != null) {
            cv.put("url_hash", urlHash);
        }
        //UPDATE的情况可能不传File
        String filePath = values.getAsString("file_path");
        // 只对有效文件记录update_time
        if (filePath != null) {
            File f = new File(filePath);
            if (!f.exists()) {//文件不存在时按未传文件处理
                filePath = null;
            }
        }
        
        // With a file that exists, the row counts as refreshed: update_time becomes now, and
        // post_hash, expires and auth_level take the given values or 0. An update that omits them
        // therefore clears them.
        if (filePath != null) {
            cv.put("file_path", filePath);
            
            Long updateTime = System.currentTimeMillis();
            cv.put("update_time", updateTime);
            
            Integer postHash = values.getAsInteger("post_hash");
            if (postHash != null) {
                cv.put("post_hash", postHash);
            } else {
                cv.put("post_hash", 0);
            }
            
            Long expires = values.getAsLong("expires");
            if (expires != null) {
                cv.put("expires", expires);
            } else {
                cv.put("expires", 0);
            }
            
            Integer authLevel = values.getAsInteger("auth_level");
            if (authLevel != null) {
                cv.put("auth_level", authLevel);
            } else {
                cv.put("auth_level", 0);
            }
            
            // 删除对应的旧的无效的文件
            Cursor cursor = query(uri, null, where, whereArgs, null);
            // The query reads the row before the update below overwrites file_path, and it also
            // stamps access_time on those rows.
            if (cursor != null) {
                int pathColumn = cursor.getColumnIndex("file_path");
                String oldPath = null;
                try {
                    // The old path comes from the last matched row. With no match, moving to -1
                    // makes getString throw, which is logged and leaves oldPath null.
                    int row = cursor.getCount();
                    cursor.moveToPosition(row - 1);
                    oldPath = cursor.getString(pathColumn);
                } catch (Exception e) {
                    Log.e("SohuCache", "Unknow error:", e);
                } finally {
                    cursor.close();
                }
                if (oldPath != null) {
                    // The old file is kept when the same path is registered again, and deleted
                    // only when the path changes.
                    if (!filePath.equals(oldPath)) {
                        try {
                            File f = new File(oldPath);
                            f.delete();
                        } catch (Exception e) {
                            Log.w("CacheLib", "Meet some error when delete expired file.", e);
                        }
                    }
                }
            }
        }

        Long now = Long.valueOf(System.currentTimeMillis());
        // access_time is refreshed on every update, with or without a file.
        cv.put("access_time", now);
        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        try {
            count = db.update("cache_content", cv, where, whereArgs);
            if (count > 0) {
                // Observers of the given uri are notified only when at least one row changed.
                getContext().getContentResolver().notifyChange(uri, null);
            }
        } catch (SQLiteDiskIOException e) {
            // A disk I/O error gets exactly one retry with the same values. A second failure
            // propagates to the caller.
            count = db.update("cache_content", cv, where, whereArgs);
            if (count > 0) {
                getContext().getContentResolver().notifyChange(uri, null);
            }
            return count;
        }
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        // Validates the incoming URI. Only the full provider URI is allowed for
        // inserts.
        if (sUriMatcher.match(uri) != CACHES) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // A map to hold the new record's values.
        ContentValues values = new ContentValues();

        // 只有文件存在时才记录文件路径
        values.put("URL", initialValues.getAsString("URL"));

        String filePath = initialValues.getAsString("file_path");

        // A null file_path makes the File constructor throw NullPointerException, which is logged.
        // In that case, and when the path points to a missing file, file_path is left out of the
        // row.
        try {
            File f = new File(filePath);
            if (f.exists()) {
                values.put("file_path", filePath);
            }
        } catch (Exception e) {
            Log.e("SohuCache", "Cached File path is null.", e);
        }
        // Absent post_hash, expires, auth_level and url_hash are all stored as 0, and update_time
        // and access_time start at the same instant.
        Integer postHash = initialValues.getAsInteger("post_hash");
        if (postHash == null) {
            values.put("post_hash", 0);
        } else {
            values.put("post_hash", postHash);
        }
        Long expires = initialValues.getAsLong("expires");
        if (expires == null) {
            values.put("expires", 0);
        } else {
            values.put("expires", expires);
        }
        // 系统时间填充
        Long now = Long.valueOf(System.currentTimeMillis());
        values.put("update_time", now);
        values.put("access_time", now);
        
        Integer authLevel = initialValues.getAsInteger("auth_level");
        if (authLevel == null) {
            values.put("auth_level", 0);
        } else {
            values.put("auth_level", authLevel);
        }

        Integer urlHash = initialValues.getAsInteger("url_hash");
        if (urlHash == null) {
            values.put("url_hash", 0);
        } else {
            values.put("url_hash", urlHash);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // Inserts the row into the table
        long rowId = db.insert("cache_content", null, values);
        // If the row was created successfully
        if (rowId > 0) {
            // The returned and notified URI is CacheFiles.CONTENT_URI with the new row id
            // appended.
            Uri cacheUri = ContentUris.withAppendedId(CacheFiles.CONTENT_URI, rowId);
            getContext().getContentResolver().notifyChange(cacheUri, null);
            return cacheUri;
        }
        // If the insert didn't succeed, then the rowID is <= 0
        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        String finalWhere;
        switch (sUriMatcher.match(uri)) {
        case CACHES:
            break;
        case CACHE_ID:
            // Pins the id exactly as update does, e.g. "_id=7 AND (where)".
            String id = uri.getPathSegments().get(1);
            finalWhere = "_id=" + id
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ")" : "");
            where = finalWhere;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        // Files are removed before the rows, because once the rows are gone their file_path values
        // can no longer be read. This query also stamps access_time on rows that are about to be
        // deleted.
        Cursor cursor = query(uri, null, where, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int pathColumn = cursor.getColumnIndex("file_path");
                int row = cursor.getCount();
                for (int i = 0; i < row; i++) {
                    cursor.moveToPosition(i);
                    String oldPath = cursor.getString(pathColumn);
                    // Rows without a file_path have no file to remove. An exception from one
                    // deletion is logged and the loop goes on to the next row.
                    if (oldPath != null) {
                        try {
                            File f = new File(oldPath);
                            f.delete();
                        } catch (Exception e) {
                            Log.w("SohuCache", "Meet some error when delete expired file.", e);
                        }
                    }
                }
            }
        }
        if (null != cursor) {
            cursor.close();
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.delete("cache_content", where, whereArgs);
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getType(Uri uri) {
        // The table URI maps to CacheFiles.CONTENT_TYPE and a row URI to CONTENT_ITEM_TYPE. Any
        // other URI is rejected.
        int match = sUriMatcher.match(uri);
        String type;
        switch (match) {
        case CACHES:
            type = CacheFiles.CONTENT_TYPE;
            break;
        case CACHE_ID:
            type = CacheFiles.CONTENT_ITEM_TYPE;
            break;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return type;
    }

    static {
        // Unmatched URIs yield NO_MATCH, which falls to the default branch of every switch above
        // and throws IllegalArgumentException.
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(AUTHORITY, "cache_content", CACHES);
        // "#" accepts only digits, so cache_content/42 maps to CACHE_ID while cache_content/abc is
        // rejected.
        sUriMatcher.addURI(AUTHORITY, "cache_content/#", CACHE_ID);
    }
}
