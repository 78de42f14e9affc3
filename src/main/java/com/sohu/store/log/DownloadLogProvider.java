package com.sohu.store.log;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.sohu.store.Constants;
import com.sohu.store.provider.TableProvider;

/**
 * The provider of the downloadlogs table (DownloadLog): the download logs that could not be sent
 * to the server yet.
 */
public class DownloadLogProvider extends TableProvider {

    private static final String AUTHORITY = Constants.PACKAGE_NAME + ".log";
    /**
     * The content:// style URL of this provider; DownloadLog.CONTENT_URI adds the table's path.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    public DownloadLogProvider() {
        super(newUriMatcher(AUTHORITY, DownloadLog.CONTENT_NAME), DownloadLog.CONTENT_URI,
                DownloadLog.DB_TABLE, "downloadlogs.db", 1, DownloadLog.CONTENT_TYPE,
                DownloadLog.CONTENT_ITEM_TYPE);
    }

    @Override
    protected void createTable(SQLiteDatabase db) {
        DownloadLog.createTable(db);
    }
}
