/*
 * Wraps one row of the packages table served by PackageInfoProvider, which tracks an app's
 * identifiers, version codes, category tabs, the URI of its row in the download provider and a
 * PackageState. Static helpers insert, query and delete rows through a ContentResolver and turn a
 * cursor row into an instance. Instance setters write to an in-memory Bundle and also queue each
 * real change in a ContentValues, and commitChange pushes that queue to the row's id URI in one
 * update. Nothing reaches the database until commitChange runs. The pause, resume and restart
 * helpers drive DownloadManager first and then persist the new state, and pause and resume also
 * drive the Xunlei client when the download row has tool type 0.
 */
package com.sohu.store.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.sohu.store.Constants;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.Downloads;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.SQLUtil;
import com.sohu.store.xunlei.downloadplatforms.XLDownloadClientUtil;

import java.io.File;
import java.security.InvalidParameterException;
import java.util.HashSet;

/**
 * Holds one packages row in memory and keeps a separate queue of changes, so that an update writes
 * only the columns that actually changed.
 */
public class PackageInfo implements BaseColumns {

    /**
     * Column names of the packages table. The same strings key the Bundle in mValues, the
     * ContentValues queued for updates and the cursor columns read back in getPackageInfo(Cursor).
     */
    public static final String COLUMN_APP_ID = "app_id";
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_APP_NAME = "app_name";
    public static final String COLUMN_PACKAGE_SIZE = "pakage_size";
    public static final String COLUMN_RATING = "rating";
    public static final String COLUMN_VER_CODE = "app_ver_code";
    public static final String COLUMN_VER_NAME = "app_ver_name";
    public static final String COLUMN_CUR_VER_CODE = "app_cur_ver_code";
    public static final String COLUMN_CUR_VER_NAME = "app_cur_ver_name";
    public static final String COLUMN_DOWNLOAD_URI = "download_uri";
    public static final String COLUMN_STATE = "state";
    public static final String COLUMN_QUERY_CHANNEL = "query_channel";
    public static final String COLUMN_DOWNLOAD_START_TIME = "download_start_time";
    public static final String COLUMN_DOWNLOAD_END_TIME = "download_end_time";
    public static final String COLUMN_ONETABID = "one_tab_id";
    public static final String COLUMN_ONETABNAME = "one_tab_name";
    public static final String COLUMN_TWOTABID = "two_tab_id";
    public static final String COLUMN_TWOTABNAME = "two_tab_name";
    public static final String COLUMN_MENUID = "menu_id";
    public static final String COLUMN_MENUNAME = "menu_name";

    static final String DB_TABLE = "packages";
    static final String CONTENT_NAME = "packages";
    /**
     * Base URI for the whole table. getUri appends a row id to it, and commitChange updates
     * through that id URI.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(PackageInfoProvider.CONTENT_URI, CONTENT_NAME);
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + Constants.PACKAGE_NAME + "." + CONTENT_NAME;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + Constants.PACKAGE_NAME + "." + CONTENT_NAME;

    /**
     * Selections for a single column, built once and paired with a one-element argument array at
     * each query.
     */
    private static final String WHERE_PACKAGE_NAME = SQLUtil.getSelection(COLUMN_PACKAGE_NAME);
    private static final String WHERE_DOWNLOAD_URI = SQLUtil.getSelection(COLUMN_DOWNLOAD_URI);

    /**
     * Whitelists for the generic getters and setters. App ID, download URI and state are in none
     * of them, so those values are reached only through their dedicated methods.
     */
    private static final HashSet<String> sStringKeys = new HashSet<String>();
    private static final HashSet<String> sLongKeys = new HashSet<String>();
    private static final HashSet<String> sIntKeys = new HashSet<String>();

    static {
        // _ID is in the long list, so setLong(_ID, ...) is accepted and changes which row getUri
        // and commitChange address.
        sStringKeys.add(COLUMN_PACKAGE_NAME);
        sStringKeys.add(COLUMN_APP_NAME);
        sStringKeys.add(COLUMN_VER_NAME);
        sStringKeys.add(COLUMN_CUR_VER_NAME);
        sStringKeys.add(COLUMN_ONETABID);
        sStringKeys.add(COLUMN_ONETABNAME);
        sStringKeys.add(COLUMN_TWOTABID);
        sStringKeys.add(COLUMN_TWOTABNAME);
        sStringKeys.add(COLUMN_MENUID);
        sStringKeys.add(COLUMN_MENUNAME);
        sLongKeys.add(_ID);
        sLongKeys.add(COLUMN_PACKAGE_SIZE);
        sLongKeys.add(COLUMN_RATING);
        sLongKeys.add(COLUMN_DOWNLOAD_START_TIME);
        sLongKeys.add(COLUMN_DOWNLOAD_END_TIME);
        sIntKeys.add(COLUMN_VER_CODE);
        sIntKeys.add(COLUMN_CUR_VER_CODE);
        sIntKeys.add(COLUMN_QUERY_CHANNEL);
    }

    /**
     * Current values of the row. A key missing from the Bundle reads as 0 through getLong and
     * getInt and as null through getString.
     */
    protected Bundle mValues = new Bundle();
    /**
     * Changes made since the last commitChange, keyed by column, holding the values as they are
     * written to the database: state and download URI as strings.
     */
    protected ContentValues mChangedValues = new ContentValues();

    /**
     * Only fills mValues and queues no changes, so a freshly read instance has nothing to commit.
     */
    protected PackageInfo(long id, String appId, String packageName, String appName, int versionCode, String versionName,
                          int curVersionCode, String curVersionName, Uri uri, PackageState state, long packageSize,
                          long appRating, long startTime, long endTime, String oneTabId, String oneTabName,
                          String twoTabId, String twoTabName, String menuId, String menuName, int query_channel) {
        mValues.putLong(_ID, id);
        mValues.putString(COLUMN_APP_ID, appId);
        mValues.putString(COLUMN_PACKAGE_NAME, packageName);
        mValues.putString(COLUMN_APP_NAME, appName);
        mValues.putLong(COLUMN_PACKAGE_SIZE, packageSize);
        mValues.putLong(COLUMN_RATING, appRating);
        mValues.putInt(COLUMN_VER_CODE, versionCode);
        mValues.putString(COLUMN_VER_NAME, versionName);
        mValues.putInt(COLUMN_CUR_VER_CODE, curVersionCode);
        mValues.putString(COLUMN_CUR_VER_NAME, curVersionName);
        mValues.putParcelable(COLUMN_DOWNLOAD_URI, uri);
        mValues.putSerializable(COLUMN_STATE, state);
        mValues.putLong(COLUMN_DOWNLOAD_START_TIME, startTime);
        mValues.putLong(COLUMN_DOWNLOAD_END_TIME, endTime);
        mValues.putInt(COLUMN_QUERY_CHANNEL, query_channel);
        mValues.putString(COLUMN_ONETABID, oneTabId);
        mValues.putString(COLUMN_ONETABNAME, oneTabName);
        mValues.putString(COLUMN_TWOTABID, twoTabId);
        mValues.putString(COLUMN_TWOTABNAME, twoTabName);
        mValues.putString(COLUMN_MENUID, menuId);
        mValues.putString(COLUMN_MENUNAME, menuName);
    }

    /**
     * Inserts a new row and reads it back, so the returned object carries the id the provider
     * assigned. The download URI and both timestamps are left unset in the new row.
     */
    public static PackageInfo createNew(ContentResolver resolver, String appId, String pkgName, String appName,
                                        long packageSize, long rating, int versionCode, String versionName,
                                        int curVersionCode, String curVersionName, String oneTabId, String oneTabName,
                                        String twoTabId, String twoTabName, String menuId, String menuName, int query_channel) {

        ContentValues values = new ContentValues();
        values.put(COLUMN_APP_ID, appId);
        values.put(COLUMN_PACKAGE_NAME, pkgName);
        values.put(COLUMN_APP_NAME, appName);
        values.put(COLUMN_PACKAGE_SIZE, packageSize);
        values.put(COLUMN_RATING, rating);
        // Every new row starts in UNKNOW. The state column is NOT NULL, so the insert depends on a
        // state being supplied here.
        values.put(COLUMN_STATE, PackageState.UNKNOW.toString());
        values.put(COLUMN_VER_CODE, versionCode);
        values.put(COLUMN_VER_NAME, versionName);
        values.put(COLUMN_CUR_VER_CODE, curVersionCode);
        values.put(COLUMN_CUR_VER_NAME, curVersionName);
        values.put(COLUMN_ONETABID, oneTabId);
        values.put(COLUMN_ONETABNAME, oneTabName);
        values.put(COLUMN_TWOTABID, twoTabId);
        values.put(COLUMN_TWOTABNAME, twoTabName);
        values.put(COLUMN_MENUID, menuId);
        values.put(COLUMN_MENUNAME, menuName);
        values.put(COLUMN_QUERY_CHANNEL, query_channel);

        resolver.insert(CONTENT_URI, values);

        // Reads the row back by package name and version code rather than by the inserted id. If
        // several rows share that pair, the first one the provider returns is used, and the result
        // is null if the insert produced no matching row.
        return PackageInfo.getPackageInfo(resolver, pkgName, versionCode);
    }

    /**
     * Column definitions are passed to SQLUtil.createTable without an enclosing CREATE statement.
     * Package name, app name and state are the only NOT NULL columns.
     */
    static void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder();

        // The autoincrement _id is the key that getUri and commitChange rely on to address a
        // single row.
        sql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sql.append(COLUMN_APP_ID).append(" TEXT, ");
        sql.append(COLUMN_PACKAGE_NAME).append(" TEXT NOT NULL, ");
        sql.append(COLUMN_APP_NAME).append(" TEXT NOT NULL, ");
        sql.append(COLUMN_PACKAGE_SIZE).append(" LONG, ");
        sql.append(COLUMN_RATING).append(" LONG, ");
        sql.append(COLUMN_VER_CODE).append(" INTEGER, ");
        sql.append(COLUMN_VER_NAME).append(" TEXT, ");
        sql.append(COLUMN_CUR_VER_CODE).append(" INTEGER, ");
        sql.append(COLUMN_CUR_VER_NAME).append(" TEXT, ");
        sql.append(COLUMN_DOWNLOAD_URI).append(" TEXT, ");
        sql.append(COLUMN_STATE).append(" TEXT NOT NULL, ");
        sql.append(COLUMN_DOWNLOAD_START_TIME).append(" LONG, ");
        sql.append(COLUMN_DOWNLOAD_END_TIME).append(" LONG, ");
        sql.append(COLUMN_ONETABID).append(" TEXT, ");
        sql.append(COLUMN_ONETABNAME).append(" TEXT, ");
        sql.append(COLUMN_TWOTABID).append(" TEXT, ");
        sql.append(COLUMN_TWOTABNAME).append(" TEXT, ");
        sql.append(COLUMN_MENUID).append(" TEXT, ");
        sql.append(COLUMN_MENUNAME).append(" TEXT, ");
        sql.append(COLUMN_QUERY_CHANNEL).append(" INTEGER");

        SQLUtil.createTable(db, DB_TABLE, sql.toString());
    }

    /**
     * Removes only the packages rows for this name and version code. The linked download row and
     * any downloaded file stay in place.
     */
    public static void deletePackageInfo(ContentResolver resolver, String pkgName, int versionCode) {
        String where = SQLUtil.getSelectionAnd(new String[] { COLUMN_PACKAGE_NAME, COLUMN_VER_CODE });
        String[] whereArgs = new String[] { pkgName, String.valueOf(versionCode) };

        resolver.delete(CONTENT_URI, where, whereArgs);
    }

    /**
     * Tears down the whole package: the file on disk, the Xunlei task, the download row, then the
     * packages row.
     */
    public void deletePackageInfo(ContentResolver resolver) {
        // The file path, tool type and task id are all read from the download row, so these steps
        // must run before that row is deleted below, or they would find nothing.
        File file = getDownloadedFile(resolver);

        if (file != null) {
            file.delete();
        }

        // getDownloadedToolType falls back to 1 when there is no download URI or no row, so the
        // Xunlei task is touched only when the download row explicitly has tool type 0.
        if (0 == getDownloadedToolType(resolver)) {
            int task_id = getXunleiTaskId(resolver);
            XLDownloadClientUtil.deleteDownloadTask(task_id, true);
        }

        Uri downloadUri = getDownloadUri();

        if (downloadUri != null) {
            resolver.delete(downloadUri, null, null);
        }

        // Deletes by package name and version code rather than by _id, so every row with that pair
        // goes, not only this object's row.
        String where = SQLUtil.getSelectionAnd(new String[] { COLUMN_PACKAGE_NAME, COLUMN_VER_CODE });
        String[] whereArgs = new String[]{getPackageName(), String.valueOf(getVerCode())};

        resolver.delete(CONTENT_URI, where, whereArgs);
    }

    /**
     * Returns the stored state of the first row matching the name and version, or null when no row
     * matches. Reading the state also has a side effect: a row waiting to install whose file has
     * vanished is deleted instead.
     */
    public static PackageState getPackageState(Context context, String pkgName, int versionCode) {
        PackageState result = null;

        String where = SQLUtil.getSelectionAnd(new String[] { COLUMN_PACKAGE_NAME, COLUMN_VER_CODE });
        String[] whereArgs = new String[] { pkgName, String.valueOf(versionCode) };
        // Only the state and download URI are fetched. Column 0 is the state and column 1 is the
        // URI, matching the getString indexes below.
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[]{COLUMN_STATE, COLUMN_DOWNLOAD_URI},
                where, whereArgs, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                // valueOf throws IllegalArgumentException if the stored text is not a PackageState
                // constant name.
                result = PackageState.valueOf(cursor.getString(0));

                String DownloadUri = cursor.getString(1);

                // Only INSTALL_WAIT gets the file check. UPDATE_WAIT and an empty download URI
                // return the stored state unchecked.
                if(result == PackageState.INSTALL_WAIT) {

                    if(!TextUtils.isEmpty(DownloadUri)) {
                       boolean file_is_exist = checkFileIsExist(context, DownloadUri);

                       // A waiting install whose file is gone is dropped from the database.
                       if(!file_is_exist) {
                           deleteDatabaseWhenFileNotEixst(context,DownloadUri, where, whereArgs);
                           cursor.close();
                           return null;
                       }
                    }
                }

            }

            cursor.close();
        }

        return result;
    }

    /**
     * Same as the versioned overload but matches on package name alone, so the state comes from
     * whichever matching row the provider returns first.
     */
    public static PackageState getPackageState(Context context, String pkgName) {
        PackageState result = null;

        String[] whereArgs = new String[] { pkgName };
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { COLUMN_STATE, COLUMN_DOWNLOAD_URI },
                WHERE_PACKAGE_NAME, whereArgs, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                result = PackageState.valueOf(cursor.getString(0));

                String DownloadUri = cursor.getString(1);

                if(result == PackageState.INSTALL_WAIT) {

                    if(!TextUtils.isEmpty(DownloadUri)) {
                        boolean file_is_exist = checkFileIsExist(context, DownloadUri);

                        if(!file_is_exist) {
                            // With only the package name as the filter, this cleanup deletes the
                            // packages rows of every version of the package.
                            deleteDatabaseWhenFileNotEixst(context,DownloadUri, WHERE_PACKAGE_NAME, whereArgs);
                            cursor.close();
                            return null;
                        }
                    }
                }
            }

            cursor.close();
        }

        return result;
    }


    /**
     * Returns true only when the download row exists, has a non-null _data path and that path
     * exists on disk. Returns false for no row, a null path or a missing file.
     */
    public static boolean checkFileIsExist(Context context , String DownloadUri) {
        Uri download_uri = Uri.parse(DownloadUri);
        String[] proj = {"_data"};
        Cursor cursor = context.getContentResolver().query(download_uri, proj, null, null, null);
        String data = null;
        try {
            // A URI that matches no row gives a count of 0 and is treated as a missing file.
            if(cursor.getCount() == 0) {
                return false ;
            }

            int column_index = cursor.getColumnIndexOrThrow("_data");
            if(cursor.moveToFirst()) {
                data = cursor.getString(column_index);
                if(data != null) {
                    File file = new File(data);

                    if(file != null) {

                         if(!file.exists()) {
                             return false;
                         }

                    }
                    else {
                        return false;
                    }
                }
                else {
                    return false;
                }

            }
            else {
                return false;
            }
        }
        finally {
            // Runs on every return path above, so the cursor is closed whether the method answers
            // true or false.
            if(cursor != null) {
                cursor.close();
            }
        }

        return true;
    }



    /**
     * Deletes the whole download row first, then the packages rows that the caller's selection and
     * arguments pick out.
     */
    public static void deleteDatabaseWhenFileNotEixst(Context context, String DownloadUri, String where, String[] pkgwhereArgs) {
        Uri download_uri = Uri.parse(DownloadUri);
        context.getContentResolver().delete(download_uri,null,null );
        context.getContentResolver().delete(CONTENT_URI, where, pkgwhereArgs);
    }


    private static final String[] APP_NAME_PROJECTION = new String[]{
            COLUMN_APP_NAME,
    };

    /**
     * Returns the app name of the first row with this package name, or null when none matches.
     */
    public static String getPackageAppName(Context context, String pkgName) {
        String result = null;

        String[] whereArgs = new String[] { pkgName };
        Cursor cursor = context.getContentResolver().query(CONTENT_URI, APP_NAME_PROJECTION,
                WHERE_PACKAGE_NAME, whereArgs, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // String.valueOf turns a null column into the text "null", so a null result means
                // only that no row was found.
                result = String.valueOf(cursor.getString(0));
            }

            cursor.close();
        }
        return result;
    }

    /**
     * Matches on package name alone. When several versions are stored, the first row the provider
     * returns wins.
     */
    public static PackageInfo getPackageInfo(ContentResolver resolver, String pkgName) {
        return getPackageInfo(resolver, CONTENT_URI, WHERE_PACKAGE_NAME, new String[] { pkgName });
    }

    public static PackageInfo getPackageInfo(ContentResolver resolver, String pkgName, int versionCode) {
        String where = SQLUtil.getSelectionAnd(new String[] { COLUMN_PACKAGE_NAME, COLUMN_VER_CODE });
        String[] whereArgs = new String[] { pkgName, String.valueOf(versionCode) };

        return getPackageInfo(resolver, CONTENT_URI, where, whereArgs);
    }

    /**
     * Shared lookup behind the public overloads. It queries all columns because
     * getPackageInfo(Cursor) needs every one of them, and it builds only the first row returned.
     * Returns null for a null cursor or no rows.
     */
    private static PackageInfo getPackageInfo(ContentResolver resolver, Uri uri, String where, String[] whereArgs) {
        PackageInfo ret = null;

        Cursor cursor = resolver.query(uri, null, where, whereArgs, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ret = getPackageInfo(cursor);
            }

            cursor.close();
        }

        return ret;
    }

    /**
     * Accepts only URIs that PackageInfoProvider's matcher maps to code 1. Any other URI, or null,
     * throws InvalidParameterException instead of returning null.
     */
    public static PackageInfo getPackageInfo(ContentResolver resolver, Uri uri) {
        PackageInfo ret = null;

        // The row is chosen by the URI itself, so no selection is passed.
        if (uri != null && PackageInfoProvider.sUriMatcher.match(uri) == 1) {
            ret = getPackageInfo(resolver, uri, null, null);
        } else {
            throw new InvalidParameterException("The Uri must be a package id uri");
        }

        return ret;
    }

    /**
     * Builds an instance from the cursor's current row and does not move the cursor.
     * getColumnIndexOrThrow throws if a query left out any of these columns.
     */
    private static PackageInfo getPackageInfo(Cursor cursor) {
        long id = cursor.getLong(cursor.getColumnIndexOrThrow(_ID));
        String appId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APP_ID));
        String pkgName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_PACKAGE_NAME));
        String appName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_APP_NAME));
        long packageSize = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_PACKAGE_SIZE));
        long rating = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_RATING));
        int versionCode = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_VER_CODE));
        String versionName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_VER_NAME));
        int curVersionCode = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_CUR_VER_CODE));
        String curVersionName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_CUR_VER_NAME));
        String uriStr = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_URI));
        Uri uri = null;

        // An empty or null stored URI becomes a null Uri, which the download helpers treat as "no
        // download".
        if (!TextUtils.isEmpty(uriStr)) {
            uri = Uri.parse(uriStr);
        }

        // Like getPackageState, this throws if the stored state text is not a PackageState
        // constant name.
        PackageState state = PackageState.valueOf(cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_STATE)));
        long startTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_START_TIME));
        long endTime = cursor.getLong(cursor.getColumnIndexOrThrow(COLUMN_DOWNLOAD_END_TIME));
        String oneTabId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ONETABID));
        String oneTabName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_ONETABNAME));
        String twoTabId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TWOTABID));
        String twoTabName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_TWOTABNAME));
        String menuId = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MENUID));
        String menuName = cursor.getString(cursor.getColumnIndexOrThrow(COLUMN_MENUNAME));
        int query_channel = cursor.getInt(cursor.getColumnIndexOrThrow(COLUMN_QUERY_CHANNEL));

        return new PackageInfo(id, appId, pkgName, appName, versionCode, versionName, curVersionCode, curVersionName,
                uri, state, packageSize, rating, startTime, endTime, oneTabId, oneTabName, twoTabId, twoTabName, menuId, menuName, query_channel);
    }

    /**
     * Finds the package linked to a download by comparing the stored download_uri text with the
     * Uri's string form, so both must be written the same way. A null Uri throws rather than
     * returning null.
     */
    public static PackageInfo getPackageInfoByDownload(ContentResolver resolver, Uri downloadUri) {
        PackageInfo ret = null;

        if (downloadUri != null) {
            // setDownloadUri stores uri.toString(), which is the same form used for the match
            // here.
            String[] whereArgs = new String[] { String.valueOf(downloadUri) };
            ret = getPackageInfo(resolver, CONTENT_URI, WHERE_DOWNLOAD_URI, whereArgs);
        } else {
            throw new InvalidParameterException("The download Uri must be not null");
        }

        return ret;
    }

    /**
     * Returns every row whose state is any of the given states, or every row when states is null
     * or empty. Returns null, not an empty array, when nothing matches.
     */
    public static PackageInfo[] getPackageInfoWithStates(ContentResolver resolver, PackageState[] states) {
        PackageInfo[] ret = null;

        String where = null;
        String[] whereArgs = null;

        // For example, {INSTALL_WAIT, UPDATE_WAIT} gives the state column twice, joined by OR,
        // with the two states' toString values as arguments in the same order.
        if (states != null && states.length > 0) {
            int len = states.length;
            String[] columns = new String[len];

            whereArgs = new String[len];

            for (int i = 0; i < len; i++) {
                columns[i] = COLUMN_STATE;
                whereArgs[i] = states[i].toString();
            }

            where = SQLUtil.getSelectionOr(columns);
        }

        ret = getPackageInfos(resolver, where, whereArgs);

        return ret;
    }

    /**
     * Builds one instance per row, in cursor order. The array length is the cursor's count.
     */
    private static PackageInfo[] getPackageInfos(ContentResolver resolver, String where, String[] whereArgs) {
        PackageInfo[] ret = null;

        Cursor cursor = resolver.query(CONTENT_URI, null, where, whereArgs, null);

        if (cursor != null) {
            // An empty result leaves ret null, so callers must check for null rather than for
            // length 0.
            if (cursor.moveToFirst()) {
                int cnt = cursor.getCount();
                ret = new PackageInfo[cnt];

                for (int i = 0; i < cnt; i++) {
                    cursor.moveToPosition(i);
                    PackageInfo pkgInfo = getPackageInfo(cursor);

                    ret[i] = pkgInfo;
                }
            }

            cursor.close();
        }

        return ret;
    }

    /**
     * Moves a downloading state to its matching failed state. For any other state the target is
     * null and setState ignores it, so nothing changes. Nothing is committed here.
     */
    public void toFailedState() {
        PackageState nextState = getState();

        switch (nextState) {
            case INSTALL_DOWNLOADING:
                nextState = PackageState.INSTALL_DOWNLOAD_FAILED;
                break;
            case UPDATE_DOWNLOADING:
                nextState = PackageState.UPDATE_DOWNLOAD_FAILED;
                break;
            default:
                nextState = null;
                break;
        }

        setState(nextState);
    }

    /**
     * Advances along downloading, then waiting, then installed or updated, and returns the new
     * state. It returns null and leaves the state unchanged for any other starting state. The
     * caller must call commitChange to persist the change.
     */
    public PackageState toNextState() {
        PackageState nextState = getState();

        switch (nextState) {
            case INSTALL_DOWNLOADING:
                nextState = PackageState.INSTALL_WAIT;
                break;
            case UPDATE_DOWNLOADING:
                nextState = PackageState.UPDATE_WAIT;
                break;
            case INSTALL_WAIT:
                nextState = PackageState.INSTALLED;
                break;
            case UPDATE_WAIT:
                nextState = PackageState.UPDATED;
                break;
            default:
                nextState = null;
                break;
        }

        // Entering a waiting state from a downloading one also makes setState stamp the download
        // end time.
        setState(nextState);

        return nextState;
    }

    private static final String[] DOWNLOAD_PROJECTION = new String[] {
            "_data",
    };

    /**
     * Returns the path stored in the download row's _data column as a File, without checking that
     * it exists. Returns null when there is no download URI, no row or an empty path.
     */
    public File getDownloadedFile(ContentResolver resolver) {
        Uri downloadUri = getDownloadUri();
        File file = null;

        if (downloadUri != null) {
            Cursor cursor = resolver.query(downloadUri, DOWNLOAD_PROJECTION, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    String fileName = cursor.getString(0);

                    if (!TextUtils.isEmpty(fileName)) {
                        file = new File(fileName);
                    }
                }

                cursor.close();
            }
        }

        return file;
    }

    private static final String[] DOWNLOAD_TOOL_TYPE = new String[] {
            "download_tool_type",
    };

    /**
     * Reads download_tool_type from the linked download row. 0 is the value the Xunlei branches
     * act on.
     */
    public int getDownloadedToolType(ContentResolver resolver) {
        Uri downloadUri = getDownloadUri();
        // Defaults to 1 so that a package with no download row never takes the Xunlei branch in
        // deletePackageInfo.
        int ret = 1;

        if (downloadUri != null) {
            Cursor cursor = resolver.query(downloadUri, DOWNLOAD_TOOL_TYPE, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndexOrThrow("download_tool_type"));
                }

                cursor.close();
            }
        }

        return ret;
    }

    private static final String[] DOWNLOAD_XUNLEI_TASK_ID = new String[] {
            "xunlei_task_id",
    };

    /**
     * Reads the task id whatever the tool type is. Returns -1 when there is no download URI or no
     * row.
     */
    public int getXunleiTaskId(ContentResolver resolver) {
        Uri downloadUri = getDownloadUri();
        int ret = -1;

        if (downloadUri != null) {
            Cursor cursor = resolver.query(downloadUri, DOWNLOAD_XUNLEI_TASK_ID, null, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndexOrThrow("xunlei_task_id"));
                }

                cursor.close();
            }
        }

        return ret;
    }

    /**
     * Stores the URI as a Uri in mValues and as its string in the change queue.
     */
    public void setDownloadUri(Uri uri) {
        Uri oldValue = (Uri) mValues.getParcelable(COLUMN_DOWNLOAD_URI);

        // A null URI is always queued, even when the old value was already null, so clearing is
        // written on the next commit.
        if (uri == null || !uri.equals(oldValue)) {
            mValues.putParcelable(COLUMN_DOWNLOAD_URI, uri);
            mChangedValues.put(COLUMN_DOWNLOAD_URI, uri == null ? null : uri.toString());
        }
    }

    /**
     * Addresses this row by its _id. commitChange updates through this URI.
     */
    public Uri getUri() {
        return ContentUris.withAppendedId(CONTENT_URI, mValues.getLong(_ID));
    }

    /**
     * Returns null only if no state was ever put in mValues. Instances built from a cursor always
     * carry one.
     */
    public PackageState getState() {
        return (PackageState) mValues.getSerializable(COLUMN_STATE);
    }

    public String getAppId() {
        return mValues.getString(COLUMN_APP_ID);
    }

    /**
     * 0 when the rating key is absent from mValues.
     */
    public long getAppRating() {
        return mValues.getLong(COLUMN_RATING, 0);
    }

    public String getPackageName() {
        return mValues.getString(COLUMN_PACKAGE_NAME);
    }

    public String getAppName() {
        return mValues.getString(COLUMN_APP_NAME);
    }

    public int getQueryChannel() {
        return mValues.getInt(COLUMN_QUERY_CHANNEL);
    }

    public long getDownloadStartTime() {
        return mValues.getLong(COLUMN_DOWNLOAD_START_TIME, 0);
    }

    public long getDownloadEndTime() {
        return mValues.getLong(COLUMN_DOWNLOAD_END_TIME, 0);
    }

    public String getOneTabId() {
        return mValues.getString(COLUMN_ONETABID);
    }

    public String getOneTabName() {
        return mValues.getString(COLUMN_ONETABNAME);
    }

    public String getTwoTabId() {
        return mValues.getString(COLUMN_TWOTABID);
    }

    public String getTwoTabName() {
        return mValues.getString(COLUMN_TWOTABNAME);
    }

    public String getMenuId() {
        return mValues.getString(COLUMN_MENUID);
    }

    public String getMenuName() {
        return mValues.getString(COLUMN_MENUNAME);
    }

    public String getVerName() {
        return mValues.getString(COLUMN_VER_NAME);
    }

    public int getVerCode() {
        return mValues.getInt(COLUMN_VER_CODE);
    }

    /**
     * A null state is ignored. Setting the current state again queues nothing and leaves the
     * timestamps alone.
     */
    public void setState(PackageState state) {
        if (state == null) {
            return;
        }

        PackageState oldValue = (PackageState) mValues.getSerializable(COLUMN_STATE);

        if (!state.equals(oldValue)) {
            mValues.putSerializable(COLUMN_STATE, state);
            mChangedValues.put(COLUMN_STATE, state.toString());

            // For example, a change into INSTALL_DOWNLOADING queues the state text and the current
            // time as download_start_time. A later change into INSTALL_WAIT queues
            // download_end_time. Other states stamp no time.
            switch (state) {
                case INSTALL_DOWNLOADING:
                case UPDATE_DOWNLOADING:
                    setLong(COLUMN_DOWNLOAD_START_TIME, System.currentTimeMillis());
                    break;
                case INSTALL_WAIT:
                case UPDATE_WAIT:
                    setLong(COLUMN_DOWNLOAD_END_TIME, System.currentTimeMillis());
                    break;
            }
        }
    }

    /**
     * The download id is the last path segment of the download URI. parseLong throws
     * NumberFormatException if that segment is not numeric. No download URI means nothing happens.
     */
    public void pauseDownload(Context context) {
        long downloadId = -1;
        Uri downloadUri = getDownloadUri();

        if (downloadUri != null) {
            downloadId = Long.parseLong(downloadUri.getLastPathSegment());
            pauseDownload(context, downloadId);
        }
    }

    /**
     * Ids of 0 or less are ignored. Otherwise DownloadManager pauses first, then the state is
     * moved to its paused form and committed.
     */
    public void pauseDownload(Context context, long downloadId) {
        if (downloadId > 0) {
            DownloadManager dm = DownloadManager.getInstance(context.getApplicationContext());

            dm.pauseDownload(downloadId);

            PackageState state = getState();

            // States other than the two downloading ones keep their value, but commitChange still
            // runs and flushes any other pending changes.
            if (state != null) {
                if (state == PackageState.UPDATE_DOWNLOADING) {
                    setState(PackageState.UPDATE_DOWNLOADING_PAUSED);
                } else if (state == PackageState.INSTALL_DOWNLOADING) {
                    setState(PackageState.INSTALL_DOWNLOADING_PAUSED);
                }

                commitChange(context.getContentResolver());
            }

            // Xunlei DownLoad begin.
            int task_id = getDownloadXunleiTaskId(context, downloadId);

            // getDownloadXunleiTaskId gives -1 unless the download row has tool type 0, so only
            // Xunlei-handled downloads are paused in that client.
            if (-1 != task_id) {
                XLDownloadClientUtil.pauseDownloadTask(task_id);
            }
            // Xunlei DownLoad end.
        }
    }

    public void resumeDownload(Context context) {
        long downloadId = -1;
        Uri downloadUri = getDownloadUri();

        if (downloadUri != null) {
            downloadId = Long.parseLong(downloadUri.getLastPathSegment());
            resumeDownload(context, downloadId);
        }
    }

    /**
     * Resumes in DownloadManager, moves the state back to a downloading state and commits, then
     * resumes the Xunlei task, if any, with the file URL from DownloadManager.
     */
    public void resumeDownload(Context context, long downloadId) {
        if (downloadId > 0) {
            DownloadManager dm = DownloadManager.getInstance(context.getApplicationContext());

            dm.resumeDownload(downloadId);
            PackageState state = getState();

            // Every non-null state other than UPDATE_DOWNLOADING_PAUSED, including any update
            // state, becomes INSTALL_DOWNLOADING. A real state change also restamps the start time
            // through setState.
            if (state != null) {
                if (state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                    setState(PackageState.UPDATE_DOWNLOADING);
                } else {
                    setState(PackageState.INSTALL_DOWNLOADING);
                }

                commitChange(context.getContentResolver());
            }

            // XunLei DownLoad begin.
            int task_id = getDownloadXunleiTaskId(context, downloadId);

            // The Xunlei resume needs the source URL, which getDownloadFileUrl reads from
            // DownloadManager. The URL is null if that lookup fails.
            if (-1 != task_id) {
                String file_url = getDownloadFileUrl(context);
                int result_code = XLDownloadClientUtil.resumeDownloadTask(context, task_id, file_url);

                if (200 != result_code) {
                }
            }
            // XunLei DownLoad end.
        }
    }

    /**
     * Restarts the download in DownloadManager, clears both timestamps, moves the state to a
     * downloading state and commits. Ids of 0 or less are ignored.
     */
    public void restartDownload(Context context, long downloadId) {
        if (downloadId > 0) {
            DownloadManager dm = DownloadManager.getInstance(context.getApplicationContext());

            dm.restartDownload(downloadId);

            PackageState state = getState();

            if (state != null) {
                // The times are zeroed before setState. If the state actually changes, setState
                // then stamps a fresh start time. If the state is already the target, for example
                // INSTALL_DOWNLOADING, it stays unchanged and the start time stays 0.
                setLong(COLUMN_DOWNLOAD_START_TIME, 0);
                setLong(COLUMN_DOWNLOAD_END_TIME, 0);

                if (state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                    setState(PackageState.UPDATE_DOWNLOADING);
                } else {
                    setState(PackageState.INSTALL_DOWNLOADING);
                }

                commitChange(context.getContentResolver());
            }
        }
    }

    /**
     * Deletes the download row, clears the link to it and resets the state to UNKNOW, all in one
     * commit. The packages row stays, and the downloaded file is not deleted here.
     */
    public void deleteDownload(ContentResolver resolver) {
        Uri downloadUri = getDownloadUri();

        if (downloadUri != null) {
            resolver.delete(downloadUri, null, null);
            setDownloadUri(null);
            setState(PackageState.UNKNOW);
            commitChange(resolver);
        }
    }

    /**
     * Rejects columns outside sLongKeys. A change is queued only when the new value differs from
     * the current one, and an absent key counts as 0, so setting 0 on it queues nothing.
     */
    public void setLong(String column, long value) {
        if (!sLongKeys.contains(column)) {
            throw new UnsupportedOperationException("Key not supported: " + column);
        }

        if (mValues.getLong(column) != value) {
            mValues.putLong(column, value);
            mChangedValues.put(column, value);
        }
    }

    public long getLong(String column) {
        if (!sLongKeys.contains(column)) {
            throw new UnsupportedOperationException("Key not supported: " + column);
        }

        return mValues.getLong(column);
    }

    public Uri getDownloadUri() {
        return (Uri) mValues.getParcelable(COLUMN_DOWNLOAD_URI);
    }

    /**
     * Looks up the source URL DownloadManager holds for this package's download. Returns null when
     * there is no download URI, no visible matching download, or on any exception, which is
     * logged.
     */
    public String getDownloadFileUrl(Context context) {
        Cursor cursor = null;

        String download_file_url = null;
        Uri download_uri = getDownloadUri();
        long download_id;

        try {
            if (download_uri != null) {

                // Here the id is taken from path segment index 1, not the last segment as in
                // pauseDownload. For a URI whose path is /x/123 both give 123.
                download_id = Long.parseLong(download_uri.getPathSegments().get(1));

                // Downloads hidden from the downloads UI are filtered out, so for those the method
                // returns null.
                DownloadManager.Query query = new DownloadManager.Query().setFilterById(download_id).setOnlyIncludeVisibleInDownloadsUi(true);

                cursor = DownloadManager.getInstance(context.getApplicationContext()).query(query, new String[]{"uri"});

                if (cursor != null && cursor.moveToFirst()) {
                    download_file_url = cursor.getString(cursor.getColumnIndex("uri"));
                }
            }
        } catch (Exception e) {
            GlobalUtil.logE(e.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return download_file_url;
    }

    /**
     * Returns the xunlei_task_id of the download row with this id only when its download_tool_type
     * is 0, and -1 otherwise or when the row is missing.
     */
    public int getDownloadXunleiTaskId(Context context, long downloadId) {
        Cursor cursor = null;
        int xunlei_task_id = -1;
        // downloadId is a long, so the concatenated selection can hold only digits and a minus
        // sign.
        String where = "_id = '" + downloadId + "'";

        try {
            cursor = context.getContentResolver().query(Downloads.CONTENT_URI, null, where, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int downloadtooltype = cursor.getInt(cursor.getColumnIndexOrThrow("download_tool_type"));

                    // Tool type 0 marks a download handled by Xunlei.
                    if (0 == downloadtooltype) {
                        xunlei_task_id = cursor.getInt(cursor.getColumnIndexOrThrow("xunlei_task_id"));
                    }
                }
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return xunlei_task_id;
    }

    /**
     * Returns the DownloadManager status of this package's visible download, or -1 when there is
     * no download URI, no visible row, or an exception, which is logged.
     */
    public int getDownloadState(Context context) {
        Cursor cursor = null;
        int ret = -1;
        Uri downloadUri = getDownloadUri();

        try {
            if (downloadUri != null) {
                // The id is taken from path segment index 1, the same way as in
                // getDownloadFileUrl.
                long downloadId = Long.parseLong(downloadUri.getPathSegments().get(1));

                DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId).setOnlyIncludeVisibleInDownloadsUi(true);

                cursor = DownloadManager.getInstance(context.getApplicationContext()).query(query, new String[] { "status" });

                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        int status = cursor.getInt(cursor.getColumnIndex("status"));
                        ret = status;
                    }

                    cursor.close();
                }
            }
        } catch (Exception e) {
            GlobalUtil.logE(e.toString(), e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return ret;
    }

    // Integer values begin
    public int getInt(String column) {
        // Only version code, current version code and query channel pass this check. An absent key
        // reads as 0.
        if (!sIntKeys.contains(column)) {
            throw new UnsupportedOperationException("Key not supported: " + column);
        }

        return mValues.getInt(column);
    }

    // Integer values end

    public String getString(String column) {
        // App ID is not in sStringKeys, so getString(COLUMN_APP_ID) throws. Use getAppId instead.
        if (!sStringKeys.contains(column)) {
            throw new UnsupportedOperationException("Key not supported: " + column);
        }

        return mValues.getString(column);
    }

    public void setString(String column, String value) {
        if (!sStringKeys.contains(column)) {
            throw new UnsupportedOperationException("Key not supported: " + column);
        }

        // TextUtils.equals treats two nulls as equal, so writing null over an absent or null value
        // queues nothing.
        if (!TextUtils.equals(mValues.getString(column), value)) {
            mValues.putString(column, value);
            mChangedValues.put(column, value);
        }
    }

    public void setInt(String column, int value) {
        if (!sIntKeys.contains(column)) {
            throw new UnsupportedOperationException("Key not supported: " + column);
        }

        // As with setLong, an absent key counts as 0, so setting 0 on it queues nothing.
        if (mValues.getInt(column) != value) {
            mValues.putInt(column, value);
            mChangedValues.put(column, value);
        }
    }

    /**
     * Sends all queued changes in one update addressed by _id, then empties the queue. With
     * nothing queued it makes no provider call.
     */
    public void commitChange(ContentResolver resolver) {
        if (mChangedValues.size() > 0) {
            // The queue is cleared whatever number of rows the update reports, so changes aimed at
            // a missing row are dropped.
            resolver.update(getUri(), mChangedValues, null, null);
            mChangedValues.clear();
        }
    }

    /**
     * True for every state that is not downloading or waiting, including null and the paused and
     * failed states.
     */
    public static boolean isStatusCanDownload(PackageState state) {
        return (state != PackageState.INSTALL_DOWNLOADING &&
                state != PackageState.INSTALL_WAIT &&
                state != PackageState.UPDATE_DOWNLOADING &&
                state != PackageState.UPDATE_WAIT);
    }

    public static boolean isStatusDownloading(PackageState state) {
        return state == PackageState.INSTALL_DOWNLOADING || state == PackageState.UPDATE_DOWNLOADING;
    }

    public static boolean isStatusDownloadPaused(PackageState state) {
        return state == PackageState.INSTALL_DOWNLOADING_PAUSED || state == PackageState.UPDATE_DOWNLOADING_PAUSED;
    }

    /**
     * True only for the two waiting states, the point at which a finished download is ready to
     * install or update.
     */
    public static boolean isStatusCanInstall(PackageState state) {
        return state != null && (state == PackageState.INSTALL_WAIT || state == PackageState.UPDATE_WAIT);
    }
}
