/*
 * Maps rows of the downloadlogs table, served through DownloadLogProvider's content URI, to
 * objects recording an app download with its version, size, time span, channel and the tab and
 * menu it came from. Static helpers build the table, insert a row, delete rows and query by
 * package name and version through a ContentResolver, turning cursor rows into instances via
 * getDownloadLogInfo. Each instance keeps its column values in a Bundle. The typed setters check
 * the key against per-type key sets and record only changed values, and commitChange writes those
 * to the row's own URI.
 */
package com.sohu.store.log;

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
import com.sohu.store.util.SQLUtil;

import java.util.HashSet;

public class DownloadLog implements BaseColumns{
	static final String DB_TABLE = "downloadlogs";
	public static final String COLUMN_PACKAGE_NAME = "package_name";
	public static final String COLUMN_APP_NAME = "app_name";
	public static final String COLUMN_PACKAGE_SIZE = "pakage_size";
	public static final String COLUMN_VER_NAME = "app_ver_name";
	public static final String COLUMN_VER_CODE = "app_ver_code";
	public static final String COLUMN_CUR_VER_NAME = "app_cur_ver_name";
	public static final String COLUMN_CUR_VER_CODE = "app_cur_ver_code";
	public static final String COLUMN_DOWNLOAD_CHANNEL = "download_channel";
	public static final String COLUMN_DOWNLOAD_START_TIME = "download_start_time";
	public static final String COLUMN_DOWNLOAD_END_TIME = "download_end_time";
	public static final String COLUMN_ONETABID = "one_tab_id";
	public static final String COLUMN_ONETABNAME = "one_tab_name";
	public static final String COLUMN_TWOTABID = "two_tab_id";
	public static final String COLUMN_TWOTABNAME = "two_tab_name";
	public static final String COLUMN_MENUID = "menu_id";
	public static final String COLUMN_MENUNAME = "menu_name";
	
	/**
	 * Key sets that the typed getters and setters check; a key used with the wrong type throws
	 * UnsupportedOperationException.
	 */
	private static final HashSet<String> sStringKeys = new HashSet<String>();
	private static final HashSet<String> sLongKeys;
	private static final HashSet<String> sIntKeys;

	static {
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
		

		sLongKeys = new HashSet<String>();
		// Listed so _ID can be read through getLong; setLong on it also moves the URI that getUri
		// and commitChange use.
		sLongKeys.add(DownloadLog._ID);
		sLongKeys.add(COLUMN_PACKAGE_SIZE);
		sLongKeys.add(COLUMN_DOWNLOAD_START_TIME);
		sLongKeys.add(COLUMN_DOWNLOAD_END_TIME);

		sIntKeys = new HashSet<String>();
		sIntKeys.add(COLUMN_VER_CODE);
		sIntKeys.add(COLUMN_CUR_VER_CODE);
		sIntKeys.add(COLUMN_DOWNLOAD_CHANNEL);

	}
	
	static final String CONTENT_NAME = "downloadlogs";
    /**
     * Child path of DownloadLogProvider's URI; every query, insert and delete here goes through
     * it, and getUri appends a row id to it.
     */
    public static final Uri CONTENT_URI = Uri.withAppendedPath(DownloadLogProvider.CONTENT_URI, CONTENT_NAME);
    
	/**
	 * MIME types for the whole table and for a single row, built from the application package
	 * name.
	 */
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/"
		+ Constants.PACKAGE_NAME + "." + CONTENT_NAME;

	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
		+ Constants.PACKAGE_NAME + "." + CONTENT_NAME;
	
	/**
	 * Current values of the row, keyed by column name.
	 */
	protected Bundle mValues = new Bundle();
	/**
	 * Holds only the columns changed through setLong, setInt or setString since the last commit;
	 * commitChange sends just these.
	 */
	protected ContentValues mChangedValues = new ContentValues();
	
	/**
	 * Fills the Bundle only and writes nothing; times are taken as given, so rows read back carry
	 * milliseconds.
	 */
	protected DownloadLog(long id, String one_tabid, String one_tab_name, String two_tabid, String two_tab_name, String menuId, String menuName,
			String app_pkg_name, String app_name, String app_ver_name,int app_ver_code,String current_app_ver_name,int current_app_ver_code,long size,int download_channel,long starttime,long endtime) {
		mValues.putLong(_ID, id);
		mValues.putString(COLUMN_PACKAGE_NAME, app_pkg_name);
		mValues.putString(COLUMN_APP_NAME, app_name);
		mValues.putLong(COLUMN_PACKAGE_SIZE, size);
		mValues.putInt(COLUMN_VER_CODE, app_ver_code);
		mValues.putString(COLUMN_VER_NAME, app_ver_name);
		mValues.putInt(COLUMN_CUR_VER_CODE, current_app_ver_code);
		mValues.putString(COLUMN_CUR_VER_NAME, current_app_ver_name);
		mValues.putLong(COLUMN_DOWNLOAD_START_TIME, starttime);
		mValues.putLong(COLUMN_DOWNLOAD_END_TIME, endtime);
		mValues.putString(COLUMN_ONETABID, one_tabid);
		mValues.putString(COLUMN_ONETABNAME, one_tab_name);
		mValues.putString(COLUMN_TWOTABID, two_tabid);
		mValues.putString(COLUMN_TWOTABNAME, two_tab_name);
		mValues.putString(COLUMN_MENUID, menuId);
		mValues.putString(COLUMN_MENUNAME, menuName);
		mValues.putInt(COLUMN_DOWNLOAD_CHANNEL, download_channel);
	}
	
	/**
	 * Builds just the column definitions and passes them, with the table name, to
	 * SQLUtil.createTable.
	 */
	static void createTable(SQLiteDatabase db) {
		StringBuilder createTableSql = new StringBuilder();
		createTableSql.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
		// NOT NULL on the package and app names means the table rejects a row lacking either one.
		createTableSql.append(COLUMN_PACKAGE_NAME).append(" TEXT NOT NULL, ");
		createTableSql.append(COLUMN_APP_NAME).append(" TEXT NOT NULL, ");
		createTableSql.append(COLUMN_PACKAGE_SIZE).append(" LONG, ");
		createTableSql.append(COLUMN_DOWNLOAD_CHANNEL).append(" INTEGER, ");
		createTableSql.append(COLUMN_VER_CODE).append(" INTEGER, ");
		createTableSql.append(COLUMN_VER_NAME).append(" TEXT, ");
		createTableSql.append(COLUMN_CUR_VER_CODE).append(" INTEGER, ");
		createTableSql.append(COLUMN_CUR_VER_NAME).append(" TEXT, ");
		createTableSql.append(COLUMN_DOWNLOAD_START_TIME).append(" LONG, ");
		createTableSql.append(COLUMN_DOWNLOAD_END_TIME).append(" LONG, ");
		createTableSql.append(COLUMN_ONETABID).append(" TEXT, ");
		createTableSql.append(COLUMN_ONETABNAME).append(" TEXT, ");
		createTableSql.append(COLUMN_TWOTABID).append(" TEXT, ");
		createTableSql.append(COLUMN_TWOTABNAME).append(" TEXT, ");
		createTableSql.append(COLUMN_MENUID).append(" TEXT, ");
		createTableSql.append(COLUMN_MENUNAME).append(" TEXT ");
		SQLUtil.createTable(db, DB_TABLE, createTableSql.toString());
	}
	
	/**
	 * 新增下载来源信息
	 */
	public static DownloadLog createNew(ContentResolver contentResolver, String one_tabid, String one_tab_name, String two_tabid, String two_tab_name, String menuId, String menuName,
			String app_pkg_name, String app_name, String app_ver_name,int app_ver_code,String current_app_ver_name, int current_app_ver_code,long size,int download_channel,long starttime,long endtime
			) {
		// _ID is left out so the AUTOINCREMENT key assigns it.
		ContentValues values = new ContentValues();
		values.put(COLUMN_PACKAGE_NAME, app_pkg_name);
		values.put(COLUMN_APP_NAME,app_name);
		values.put(COLUMN_PACKAGE_SIZE, size);
		values.put(COLUMN_VER_CODE, app_ver_code);
		values.put(COLUMN_VER_NAME, app_ver_name);
		values.put(COLUMN_CUR_VER_CODE, current_app_ver_code);
		values.put(COLUMN_CUR_VER_NAME, current_app_ver_name);
		values.put(COLUMN_ONETABID, one_tabid);
		values.put(COLUMN_ONETABNAME, one_tab_name);
		values.put(COLUMN_TWOTABID, two_tabid);
		values.put(COLUMN_TWOTABNAME, two_tab_name);
		values.put(COLUMN_MENUID, menuId);
		values.put(COLUMN_MENUNAME, menuName);
		values.put(COLUMN_DOWNLOAD_CHANNEL, download_channel);
		// the times come from a sent log, in seconds; kept in ms, as the log request takes them
		values.put(COLUMN_DOWNLOAD_START_TIME, starttime * 1000);
		values.put(COLUMN_DOWNLOAD_END_TIME, endtime * 1000);
		// The insert result is not used; the new row is looked up again by package and version
		// code, so if several rows share them the first match comes back, and null if none.
		contentResolver.insert(CONTENT_URI, values);
		
		return getDownloadLog(contentResolver, app_pkg_name, app_ver_code);
	}
	
	/**
	 * Shared single-column selection on the package name, built once by SQLUtil.
	 */
	private static final String WHERE_PACKAGE_NAME = SQLUtil.getSelection(COLUMN_PACKAGE_NAME);
	
	public static void deleteDownloadLogInfo(ContentResolver contentResolver,
			String packageName, int versionCode) {
		// Deletes every row matching both package name and version code; the code is passed as a
		// string argument.
		String WHERE = SQLUtil.getSelectionAnd(new String[] {
				COLUMN_PACKAGE_NAME, COLUMN_VER_CODE });
		String[] whereArgs = new String[] { packageName,
				String.valueOf(versionCode) };
		contentResolver.delete(CONTENT_URI, WHERE, whereArgs);
	}
	
	private static final String[] APP_NAME_PROJECTION = new String[] { COLUMN_APP_NAME };
	
	/**
	 * Returns the app name of the first row for the package, or null when there is no row or no
	 * cursor.
	 */
	public static String getPackageAppName(Context context, final String packageName){
		String WHERE = WHERE_PACKAGE_NAME;
		String[] whereArgs = new String[] { packageName };
		Cursor result = context.getContentResolver().query(CONTENT_URI, APP_NAME_PROJECTION, WHERE, whereArgs, null);
		String appName = null;
		if (result != null
				&& result.moveToFirst()) {
			// String.valueOf turns a null column value into the text "null".
			appName = String.valueOf(result.getString(0));
		}
		// Closed whether or not a row was found.
		if (result != null) {
			result.close();
		}
		return appName;
	}

	/**
	 * 获取DownloadLog对象,封装了downloadlogs表中的一行
	 * @param contentResolver
	 * @param packageName 包名
	 * @return
	 */
	public static DownloadLog getDownloadLog(ContentResolver contentResolver,
			final String packageName) {
		// Any version of the package may match, and the first row the provider returns wins.
		String WHERE = WHERE_PACKAGE_NAME;
		String[] whereArgs = new String[] { packageName };
		return getDownloadLog(contentResolver, CONTENT_URI, WHERE, whereArgs);
	}
	
	public static DownloadLog getDownloadLog(ContentResolver contentResolver,
			final String packageName, int versionCode) {
		String WHERE = SQLUtil.getSelectionAnd(new String[] {
				COLUMN_PACKAGE_NAME, COLUMN_VER_CODE });
		String[] whereArgs = new String[] { packageName,
				String.valueOf(versionCode) };
		return getDownloadLog(contentResolver, CONTENT_URI, WHERE, whereArgs);
	}

	/**
	 * 查询第一条匹配的下载记录
	 * @param contentResolver 
	 * @param contentUri 查询的Uri
	 * @param WHERE 查询条件
	 * @param WHERE_PARAM 查询条件参数
	 * @return 没有匹配记录时返回null
	 */
	private static DownloadLog getDownloadLog(ContentResolver contentResolver,
			Uri contentUri, String WHERE,
			String[] WHERE_PARAM) {

		// A null projection fetches every column, which getDownloadLogInfo needs because it looks
		// up each column by name and throws if one is missing.
		Cursor cursor = contentResolver.query(contentUri, null, WHERE,
				WHERE_PARAM, null);
		DownloadLog downloadLog = null;
		if (cursor != null
				&& cursor.moveToFirst()) {
			downloadLog = getDownloadLogInfo(cursor);
		}
		if (cursor != null) {
			cursor.close();
		}
		return downloadLog;
	}
	
	/**
	 * Reads the cursor's current row, which callers must already have positioned; columns are
	 * found by name, so their order in the table does not matter.
	 */
	private static DownloadLog getDownloadLogInfo(final Cursor cursor) {
		long _id = cursor
				.getLong(cursor.getColumnIndexOrThrow(_ID));
		String app_pkg_name = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_PACKAGE_NAME));
		String app_name = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_APP_NAME));
		long size = cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_PACKAGE_SIZE));
		int app_ver_code = cursor.getInt(cursor
				.getColumnIndexOrThrow(COLUMN_VER_CODE));
		String app_ver_name = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_VER_NAME));
		int current_app_ver_code = cursor.getInt(cursor
				.getColumnIndexOrThrow(COLUMN_CUR_VER_CODE));
		String current_app_ver_name = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_CUR_VER_NAME));
		long downloadStartTime = cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_DOWNLOAD_START_TIME));
		long downloadEndTime = cursor.getLong(cursor
				.getColumnIndexOrThrow(COLUMN_DOWNLOAD_END_TIME));
		String one_tabid = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_ONETABID));
		String one_tab_name = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_ONETABNAME));
		String two_tabid = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_TWOTABID));
		String two_tab_name = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_TWOTABNAME));
		String menu_id = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_MENUID));
		String menu_name = cursor.getString(cursor
				.getColumnIndexOrThrow(COLUMN_MENUNAME));
		int download_channel = cursor.getInt(cursor
				.getColumnIndexOrThrow(COLUMN_DOWNLOAD_CHANNEL));
		// The argument order differs from the read order above and must match the constructor's
		// parameter list.
		DownloadLog downloadLog = new DownloadLog(_id, one_tabid,one_tab_name,two_tabid, two_tab_name,menu_id,menu_name,
				app_pkg_name, app_name, app_ver_name, app_ver_code,
				current_app_ver_name,current_app_ver_code,size,download_channel,downloadStartTime,downloadEndTime);
		return downloadLog;
	}

	/**
	 * Returns every matching row, or null rather than an empty array when nothing matches or no
	 * cursor comes back; a null WHERE selects all rows.
	 */
	public static DownloadLog[] getDownloadLogs(ContentResolver contentResolver, String WHERE,
			String[] WHERE_PARAM) {
		Cursor cursor = contentResolver.query(CONTENT_URI, null, WHERE,
				WHERE_PARAM, null);
		DownloadLog[] logs = null;
		if (cursor != null
				&& cursor.moveToFirst()) {
			// getCount is read after moveToFirst, and moveToPosition walks rows 0 to count-1; with
			// 3 rows, indices 0, 1 and 2 fill the array.
			final int count = cursor.getCount();
			logs= new DownloadLog[count];
			for (int i = 0; i < count; i++) {
				cursor.moveToPosition(i);
				logs[i] = getDownloadLogInfo(cursor);
			}
		}
		if (cursor != null) {
			cursor.close();
		}
		return logs;
	}
	
	public Uri getUri() {
        // Row URI built from the stored _ID, so id 7 gives CONTENT_URI/7; commitChange updates
        // through it.
        return ContentUris.withAppendedId(CONTENT_URI, mValues.getLong(_ID));
    }
	
	/**
	 * Plain reads of the Bundle, so values changed through the setters show up here even before
	 * commit.
	 */
	public String getPackageName() {
		return mValues.getString(COLUMN_PACKAGE_NAME);
	}
	
	public String getAppName() {
		return mValues.getString(COLUMN_APP_NAME);
	}

	public long getDownloadStartTime() {
		// Falls back to 0 if the key is absent, though the constructor always sets it.
		return mValues.getLong(COLUMN_DOWNLOAD_START_TIME,0);
	}
	
	public long getDownloadEndTime() {
		return mValues.getLong(COLUMN_DOWNLOAD_END_TIME,0);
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
	
	public String getCurVerName() {
		return mValues.getString(COLUMN_CUR_VER_NAME);
	}
	
	public int getCurVerCode() {
		return mValues.getInt(COLUMN_CUR_VER_CODE);
	}
	
	public long getPackageSize() {
		return mValues.getLong(COLUMN_PACKAGE_SIZE);
	}
	
	public int getDownloadChannel() {
		return mValues.getInt(COLUMN_DOWNLOAD_CHANNEL);
	}
	
	/**
	 * Stores and records the value only when it differs from the current one, so setting the same
	 * value leaves nothing to commit.
	 */
	public void setLong(String key, long val) {
		if (!sLongKeys.contains(key)) {
			throw new UnsupportedOperationException("Key not supported: " + key);
		}
		if (mValues.getLong(key) != val) {
			mValues.putLong(key, val);
			mChangedValues.put(key, val);
		}
	}
	
	/**
	 * Reads one of the long keys, for example the download start time in milliseconds.
	 */
	public long getLong(String key) {
		if (!sLongKeys.contains(key)) {
			throw new UnsupportedOperationException("Key not supported: " + key);
		}
		return mValues.getLong(key);
	}

	public int getInt(String key) {
		if (!sIntKeys.contains(key)) {
			throw new UnsupportedOperationException("Key not supported: " + key);
		}
		return mValues.getInt(key);
	}
	
	/**
	 * Same change tracking as setLong, limited to the int keys: the two version codes and the
	 * download channel.
	 */
	public void setInt(String key, int val) {
		if (!sIntKeys.contains(key)) {
			throw new UnsupportedOperationException("Key not supported: " + key);
		}
		if (mValues.getInt(key) != val) {
			mValues.putInt(key, val);
			mChangedValues.put(key, val);
		}
	}

	/**
	 * Bundle.getString yields null for a key stored as null, such as an absent tab or menu field.
	 */
	public String getString(String key) {
		if (!sStringKeys.contains(key)) {
			throw new UnsupportedOperationException("Key not supported: " + key);
		}
		return mValues.getString(key);
	}

	public void setString(String key, String val) {
		if (!sStringKeys.contains(key)) {
			throw new UnsupportedOperationException("Key not supported: " + key);
		}
		// TextUtils.equals treats two nulls as equal, so writing null over null records no change.
		if (!TextUtils.equals(mValues.getString(key), val)) {
			mValues.putString(key, val);
			mChangedValues.put(key, val);
		}
	}
	
	public void commitChange(final ContentResolver contentResolver) {
		// Does nothing when nothing changed; otherwise it updates only the changed columns of this
		// row and clears the change set, so a second call writes nothing.
		if (mChangedValues.size() > 0) {
			contentResolver.update(getUri(), mChangedValues, null, null);
			// Cleared only after update returns, so if update throws the changes stay queued for
			// another commit.
			mChangedValues.clear();
		}
	}

}
