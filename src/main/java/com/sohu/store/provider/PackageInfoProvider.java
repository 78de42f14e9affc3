package com.sohu.store.provider;

import android.content.UriMatcher;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sohu.store.Constants;

/**
 * The provider of the packages table (PackageInfo): one row per app and version that the store
 * downloads, with its state.
 */
public class PackageInfoProvider extends TableProvider {

    private static final String AUTHORITY = Constants.PACKAGE_NAME + ".provider";
    /**
     * The content:// style URL of this provider; PackageInfo.CONTENT_URI adds the table's path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    static final UriMatcher sUriMatcher = newUriMatcher(AUTHORITY, PackageInfo.CONTENT_NAME);

    public PackageInfoProvider() {
        super(sUriMatcher, PackageInfo.CONTENT_URI, PackageInfo.DB_TABLE, "packages.db",
                Constants.STORE_DB_VERSION, PackageInfo.CONTENT_TYPE, PackageInfo.CONTENT_ITEM_TYPE);
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        PackageInfo.createTable(db);
    }
}
