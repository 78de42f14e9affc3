/*
 * Defines the table name, content URI and column names for the favourites table described above.
 * Callers build queries and ContentValues from these constants instead of raw strings. It holds no
 * state and no methods.
 */
package com.sohu.store.download;

import android.net.Uri;

/**
 *  收藏夹的数据库表
 */
public final class Collects {
    public static final String DB_TABLE = "collects";
    /**
     * The URI path segment is "collect" while the table name is "collects", so code that maps this
     * URI to the table must use both strings as written.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + Downloads.AUTHORITY + "/" + "collect");
    
    //应用名
    public static final String COLUMN_TITLE = "title";
    //文件下载路径
    public static final String COLUMN_URI = "uri";
    //应用包名
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    //应用版本号(新版本)
    public static final String COLUMN_VERSION_NAME = "version_name";
    public static final String COLUMN_CATEGORY = "category";
    //应用版本对应号
    public static final String COLUMN_VERSION_CODE = "version_code";
    public static final String COLUMN_ICON_URI = "icon_uri";
    //应用的星级
    public static final String COLUMN_STAR = "star";
    //下载次数
    public static final String COLUMN_DOWNLOADCOUNT = "download_count";
    //下载的状态
    public static final String COLUMN_STATUS = "status";
    
    //文件大小
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
}
