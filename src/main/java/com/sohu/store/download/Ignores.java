/*
 * Constants naming one table served by the downloads provider: its table name, the URI that
 * reaches it and its column names, shared by the code that reads or writes those rows.
 */
package com.sohu.store.download;

import android.net.Uri;

/**
 * 忽略升级的应用的数据库表
 */
public final class Ignores {
    /**
     * The table name and the URI's last path segment differ: 'ignores' versus 'ignore'.
     */
    public static final String DB_TABLE = "ignores";
    /**
     * Served by the downloads provider, like Collects.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + Downloads.AUTHORITY + "/" + "ignore");

    //应用名
    public static final String COLUMN_TITLE = "title";
    //文件下载路径
    public static final String COLUMN_URI = "uri";
    //应用包名
    public static final String COLUMN_PACKAGE_NAME = "package_name";
    public static final String COLUMN_VERSION_NAME = "version_name";
    public static final String COLUMN_VERSION_CODE = "version_code";
    public static final String COLUMN_ICON_URI = "icon_uri";
    public static final String COLUMN_DESCRIPTION = "description";
    //应用的星级
    public static final String COLUMN_STAR = "star";
    public static final String COLUMN_SIZE_NAME = "size_name";
    //文件大小
    public static final String COLUMN_TOTAL_BYTES = "total_bytes";
}
