/*
 * Tracks downloaded cache files in a content-provider table, with each row keyed by a hash of the
 * request URI, a hash of its GET or POST values, and the auth level. Every lookup rebuilds that
 * key triple from a RequestInfo. getCacheFile refreshes the access time on a fresh hit and deletes
 * the row when it has expired or its file is gone. insertCache updates an existing row or inserts
 * a new one. removeExpiredEntries purges expired rows with their files and then trims the table to
 * MAX_CACHES. createTable defines the schema and the url_hash index.
 */
package com.sohu.store.cache;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.sohu.store.util.SQLUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class CacheFiles implements BaseColumns {

    static final String TABLE_NAME = "cache_content";
    /**
     * This index on url_hash is created in createTable and serves the WHERE_URLHASH lookups.
     */
    static final String TABLE_INDEX_NAME = "url_hash_index";

    public static final Uri CONTENT_URI = Uri.withAppendedPath(
            CacheProvider.CONTENT_URI, TABLE_NAME);

    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/" + CacheConstants.PACKAGE_NAME + ".cache";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + CacheConstants.PACKAGE_NAME + ".cache";

    public static final String URL = "URL";
    public static final String FILE_PATH = "file_path";
    public static final String UPDATE_TIME = "update_time";
    public static final String ACCESS_TIME = "access_time";
    /**
     * equals to update_time+EXPIRES means reload.
     */
    public static final String EXPIRES = "expires";
    public static final String AUTHLEVEL = "auth_level";
    public static final String POSTHASH = "post_hash";
    public static final String URLHASH = "url_hash";

    private static final String WHERE = SQLUtil.getSelectionAnd(
            new String[]{URL, POSTHASH, AUTHLEVEL});

    /**
     * Every lookup uses this selection; its arguments are, in order, the URI hash, the GET/POST
     * value hash and the auth level, as filled into whereArgs.
     */
    private static final String WHERE_URLHASH = SQLUtil.getSelectionAnd(
            new String[]{URLHASH, POSTHASH, AUTHLEVEL});

    /**
     * Selects a single row by primary key and is used when pruning.
     */
    private static final String WHERE_ID = SQLUtil.getSelectionAnd(
            new String[]{_ID});


    public static File getCacheFile(Context context, CacheManager manager, RequestInfo info){
        // The key triple is built the same way here, in getCacheImageFile and in insertCache. A
        // change in one place must be made in all three, or stored rows stop matching.
        String[] whereArgs = new String[3];
        whereArgs[0] = String.valueOf(info.mUri.hashCode());
        // GET requests hash mGetValues and other methods hash mPostValues. Absent values become
        // "0", which also equals the column's default.
        if(info.mResMethod == ResMethod.get){
            if(info.mGetValues == null){
                whereArgs[1] = "0";
            }else{
                whereArgs[1] = String.valueOf(info.mGetValues.hashCode());
            }
        }else{
            if(info.mPostValues == null){
                whereArgs[1] = "0";
            }else{
                whereArgs[1] = String.valueOf(info.mPostValues.hashCode());
            }
        }
        whereArgs[2] = String.valueOf(info.mAuthLevel);

        File file = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, null, WHERE_URLHASH, whereArgs, null);
        if(null != cursor){
            try{
                // Only the first matching row is read.
                if(cursor.moveToFirst()){
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(CacheFiles.FILE_PATH));
                    long expires = cursor.getLong(cursor.getColumnIndexOrThrow(CacheFiles.EXPIRES));
                    long updateTime = cursor.getLong(cursor.getColumnIndexOrThrow(CacheFiles.UPDATE_TIME));
                    file = new File(filePath);
                    if(file.exists()){
                        long currentTime = System.currentTimeMillis();
                        // The entry is fresh while now is no later than updateTime + expires. For
                        // example, with updateTime 1,000,000, expires 1,800,000 and now 2,500,000,
                        // the difference is -300,000, so the access time is bumped; the size cap
                        // in removeExpiredEntries sorts on that access time.
                        if( (currentTime - (expires + updateTime)) <= 0 ){
                            ContentValues values = new ContentValues();
                            values.put(ACCESS_TIME, currentTime);
                            resolver.update(CONTENT_URI, values, WHERE_URLHASH, whereArgs);
                        }else{
                            // An expired entry, or one whose file no longer exists, has its row
                            // removed.
                            resolver.delete(CONTENT_URI, WHERE_URLHASH, whereArgs);
                        }
                    }else{
                        resolver.delete(CONTENT_URI, WHERE_URLHASH, whereArgs);
                    }
                }
            }catch(Exception e){
                // Failures such as a missing column are logged and swallowed, and the finally
                // block still closes the cursor.
                Log.w(CacheConstants.TAG,e.getLocalizedMessage(),e);
            }finally{
                try{
                    if(!cursor.isClosed()){
                        cursor.close();
                    }
                }catch(Exception e){}
            }
        }
        return file;
    }


    /**
     * Uses the same key lookup as getCacheFile but makes no expiry check and no access-time
     * update. It returns null when no row matches or when the file can't be decoded into a
     * Drawable.
     */
    public static Drawable getCacheImageFile(Context context, CacheManager manager, RequestInfo info){
        String[] whereArgs = new String[3];
        whereArgs[0] = String.valueOf(info.mUri.hashCode());
        if(info.mResMethod == ResMethod.get){
            if(info.mGetValues == null){
                whereArgs[1] = "0";
            }else{
                whereArgs[1] = String.valueOf(info.mGetValues.hashCode());
            }
        }else{
            if(info.mPostValues == null){
                whereArgs[1] = "0";
            }else{
                whereArgs[1] = String.valueOf(info.mPostValues.hashCode());
            }
        }
        whereArgs[2] = String.valueOf(info.mAuthLevel);

        Drawable dr = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(CONTENT_URI, null, WHERE_URLHASH, whereArgs, null);
        if(null != cursor){
            try{
                if(cursor.moveToFirst()){
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(CacheFiles.FILE_PATH));
                    dr = Drawable.createFromPath(filePath);
                }
            }catch(Exception e){
                Log.w(CacheConstants.TAG,e.getLocalizedMessage(),e);
            }finally{
                try{
                    if(!cursor.isClosed()){
                        cursor.close();
                    }
                }catch(Exception e){}
            }
        }
        return dr;
    }


    /**
     * Stores or refreshes the row for this request's key triple and points it at file. The URI and
     * both hashes are saved so later lookups can rebuild identical whereArgs.
     */
    static void insertCache(Context context, RequestInfo info, File file){
        String[] whereArgs = new String[3];
        whereArgs[0] = String.valueOf(info.mUri.hashCode());
        if(info.mResMethod == ResMethod.get){
            if(info.mGetValues == null){
                whereArgs[1] = "0";
            }else{
                whereArgs[1] = String.valueOf(info.mGetValues.hashCode());
            }
        }else{
            if(info.mPostValues == null){
                whereArgs[1] = "0";
            }else{
                whereArgs[1] = String.valueOf(info.mPostValues.hashCode());
            }
        }
        whereArgs[2] = String.valueOf(info.mAuthLevel);

        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put(CacheFiles.URL, info.mUri);
        values.put(CacheFiles.FILE_PATH, file.getAbsolutePath());
        values.put(CacheFiles.EXPIRES, info.mExpires);
        values.put(CacheFiles.POSTHASH, whereArgs[1]);
        values.put(CacheFiles.AUTHLEVEL, info.mAuthLevel);
        values.put(CacheFiles.URLHASH, whereArgs[0]);

        Cursor cursor = resolver.query(CONTENT_URI, null, WHERE_URLHASH, whereArgs, null);
        // A row that already has the same triple is updated in place, so no duplicate is added.
        if(null != cursor && cursor.moveToFirst()){
            // update
            resolver.update(CONTENT_URI, values, WHERE_URLHASH, whereArgs);
        }else{
            // insert
            resolver.insert(CONTENT_URI, values);
        }
        if(null != cursor){
            cursor.close();
        }
    }




    /**
     * Deletes rows matching a selection and arguments supplied by the caller.
     */
    static void removeCache(Context context, String where, String[] args){
        ContentResolver resolver = context.getContentResolver();
        resolver.delete(CacheFiles.CONTENT_URI, where, args);
    }

    static void removeExpiredEntries(Context context) {
        // Locking on the class stops two concurrent purges in this process from deleting the same
        // rows and files.
        synchronized (CacheFiles.class) {
            String[] projection = { _ID, FILE_PATH, UPDATE_TIME, ACCESS_TIME, EXPIRES};
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(CONTENT_URI, projection, null, null, null);
            if (null == cursor) {
                return;
            }

            // 将所有已经过期的数据清理输出
            int size = cursor.getCount();
            // All rows are first copied into CacheInfo objects, so the cursor can be closed before
            // the deletions change the table.
            ArrayList<CacheInfo> list = new ArrayList<CacheInfo>(size);
            for (int i = 0; i < size; i++) {
                cursor.moveToPosition(i);
                CacheInfo cacheInfo = new CacheInfo();
                cacheInfo.id = cursor.getInt(cursor.getColumnIndex(_ID));
                cacheInfo.filePath = cursor.getString(cursor.getColumnIndex(FILE_PATH));
                cacheInfo.updateTime = cursor.getLong(cursor.getColumnIndex(UPDATE_TIME));
                cacheInfo.accessTime = cursor.getLong(cursor.getColumnIndex(ACCESS_TIME));
                cacheInfo.expires = cursor.getLong(cursor.getColumnIndex(EXPIRES));
                list.add(cacheInfo);
            }

            cursor.close();

            // The loop below stops at the first entry that hasn't expired, so it relies on this
            // comparator placing expired entries ahead of live ones. Entries after that point are
            // not checked.
            Collections.sort(list, new ListSortor.CacheExpiredSortor());
            long currentTime = System.currentTimeMillis();
            for (Iterator<CacheInfo> it = list.iterator(); it.hasNext();) {
                CacheInfo cacheInfo = it.next();
                // An entry has expired when updateTime + expires is at or before now. Its file is
                // deleted first, then its row by _ID.
                if(cacheInfo.updateTime + cacheInfo.expires <= currentTime){
                    // seems like expired.
                    if (!TextUtils.isEmpty(cacheInfo.filePath)) {
                        File file = new File(cacheInfo.filePath);
                        file.delete();
                    }
                    resolver.delete(CONTENT_URI, WHERE_ID,
                            new String[] { String.valueOf(cacheInfo.id) });
                    // Purged entries are dropped from the list, so only survivors count toward the
                    // cap.
                    it.remove();
                    continue;
                }
                break;
            }

            // 剩下的只保留不超过MAX_CACHES项，按访问时间排序后删除多出的项
            if(list.size() > CacheConstants.MAX_CACHES){
                Collections.sort(list, new ListSortor.CacheAccessSortor());
                // Walking backwards means list.remove(i) never shifts an index still to be
                // visited. For example, 1,003 survivors lose indices 1002, 1001 and 1000, leaving
                // 1,000, in the order set by CacheAccessSortor.
                for(int i = list.size() - 1; i>=CacheConstants.MAX_CACHES; i--){
                    CacheInfo cacheInfo = list.get(i);
                    if (!TextUtils.isEmpty(cacheInfo.filePath)) {
                        File file = new File(cacheInfo.filePath);
                        file.delete();
                    }
                    resolver.delete(CONTENT_URI, WHERE_ID,
                            new String[] { String.valueOf(cacheInfo.id) });
                    list.remove(i);
                }
            }
        }
    }

    /**
     * Builds the column list passed to SQLUtil.createTable. The hash and auth-level columns
     * default to 0, and the url_hash index serves the WHERE_URLHASH queries.
     */
    final static void createTable(SQLiteDatabase db) {
        StringBuilder subsql = new StringBuilder();

        subsql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        subsql.append(URL).append(" TEXT NOT NULL, ");

        subsql.append(FILE_PATH).append(" TEXT NOT NULL, ");
        subsql.append(UPDATE_TIME).append(" LONG NOT NULL, ");
        subsql.append(EXPIRES).append(" LONG NOT NULL, ");
        subsql.append(ACCESS_TIME).append(" LONG NOT NULL, ");

        subsql.append(POSTHASH).append(" INTEGER NOT NULL DEFAULT 0, ");
        subsql.append(AUTHLEVEL).append(" INTEGER NOT NULL DEFAULT 0,");
        subsql.append(URLHASH).append(" INTEGER NOT NULL DEFAULT 0");

        SQLUtil.createTable(db, TABLE_NAME, subsql.toString());
        SQLUtil.createTableFiledIndex(db, TABLE_NAME, TABLE_INDEX_NAME, URLHASH);
    }

}
