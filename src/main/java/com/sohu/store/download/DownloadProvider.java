/*
 * Serves the four SQLite tables of downloads.db through one content authority. query, insert,
 * update and delete each match the URI with sUriMatcher and turn the match code into a table with
 * getTable, which throws for any URI it does not know. For an item URI they narrow the selection
 * by the id in the path through TableProvider, then run the statement on mOpenHelper's database
 * and notify observers of the row and its table. Insert accepts only table URIs, and update and
 * delete reject the headers URI, so the header rows can only be read here. mOpenHelper, set in
 * onCreate, is the state every operation shares.
 */
package com.sohu.store.download;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.sohu.store.provider.TableProvider;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.SQLUtil;

/**
 * The provider behind Downloads.AUTHORITY: the downloads table with the request headers of each
 * download (CONTENT_URI/#/headers), the collected apps (Collects) and the ignored updates
 * (Ignores).
 */
public class DownloadProvider extends ContentProvider {

    /**
     * File name of the database DatabaseHelper opens; with another name, the rows already stored
     * in this file are no longer seen.
     */
    private static final String DATABASE_NAME = "downloads.db";
    /**
     * Raising this runs onUpgrade, which drops every table and discards every stored row.
     */
    private static final int DATABASE_VERSION = 1;

    private static final String DB_TABLE = "downloads";
    /**
     * One row per request header, tied to its download by download_id and read only through
     * downloads/#/headers.
     */
    private static final String HEADERS_TABLE = "request_headers";

    // UriMatcher stuff
    private static final int DOWNLOADS = 1;
    /**
     * DOWNLOADS_ID, COLLECTS_ID and IGNORES_ID are the item codes that isItem recognises; each
     * pairs with the table code just before it.
     */
    private static final int DOWNLOADS_ID = 2;
    private static final int REQUEST_HEADERS = 3;
    private static final int COLLECTS = 4;
    private static final int COLLECTS_ID = 5;
    private static final int IGNORES = 6;
    private static final int IGNORES_ID = 7;

    /**
     * Filled once in the static block; a URI matching no pattern gives UriMatcher.NO_MATCH, which
     * getTable rejects.
     */
    private static final UriMatcher sUriMatcher;

    static {
        // The segments come from each contract's CONTENT_URI, so the patterns follow those URIs:
        // for a segment s, the paths s, s/5 and s/5/headers give DOWNLOADS, DOWNLOADS_ID and
        // REQUEST_HEADERS.
        String downloads = Downloads.CONTENT_URI.getLastPathSegment();
        String collects = Collects.CONTENT_URI.getLastPathSegment();
        String ignores = Ignores.CONTENT_URI.getLastPathSegment();
        sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        sUriMatcher.addURI(Downloads.AUTHORITY, downloads, DOWNLOADS);
        sUriMatcher.addURI(Downloads.AUTHORITY, downloads + "/#", DOWNLOADS_ID);
        // "#" matches only a numeric segment, so a headers path whose id is not a number gives
        // NO_MATCH.
        sUriMatcher.addURI(Downloads.AUTHORITY, downloads + "/#/headers", REQUEST_HEADERS);
        sUriMatcher.addURI(Downloads.AUTHORITY, collects, COLLECTS);
        sUriMatcher.addURI(Downloads.AUTHORITY, collects + "/#", COLLECTS_ID);
        sUriMatcher.addURI(Downloads.AUTHORITY, ignores, IGNORES);
        sUriMatcher.addURI(Downloads.AUTHORITY, ignores + "/#", IGNORES_ID);
    }

    /**
     * The three tables share one pair of MIME types: this one for a table URI, DOWNLOAD_ITEM_TYPE
     * for a single row.
     */
    private static final String DOWNLOAD_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/"
            + Constants.DOWNLOAD_PACKAGE_NAME + ".download";
    private static final String DOWNLOAD_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/"
            + Constants.DOWNLOAD_PACKAGE_NAME + ".download";

    /**
     * The helper does not open the database when it is built; the first getReadableDatabase or
     * getWritableDatabase call opens or creates it.
     */
    private SQLiteOpenHelper mOpenHelper;

    /**
     * Creates the four tables. Every numeric column of downloads is INTEGER, so the app's quoted
     * comparisons such as "status = '192'" compare numbers, and the defaults let a new row run:
     * any network type, roaming allowed, not paused, no worker yet.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Only the column list is built here; SQLUtil.createTable receives it with the table
            // name.
            StringBuilder sql = new StringBuilder();
            sql.append("_id INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sql.append("uri TEXT, ");
            sql.append("no_integrity INTEGER DEFAULT 0, ");
            sql.append("hint TEXT, ");
            sql.append("_data TEXT, ");
            sql.append("mimetype TEXT, ");
            sql.append("destination INTEGER DEFAULT 0, ");
            sql.append("visibility INTEGER DEFAULT 1, ");
            sql.append("status INTEGER DEFAULT 190, ");
            sql.append("is_start_download_thread INTEGER DEFAULT 0, ");
            sql.append("numfailed INTEGER DEFAULT 0, ");
            sql.append("method INTEGER DEFAULT 0, ");
            sql.append("lastmod INTEGER, ");
            sql.append("cookiedata TEXT, ");
            sql.append("useragent TEXT, ");
            sql.append("referer TEXT, ");
            sql.append("total_bytes INTEGER DEFAULT -1, ");
            sql.append("current_bytes INTEGER DEFAULT 0, ");
            sql.append("etag TEXT, ");
            sql.append("deleted INTEGER DEFAULT 0, ");
            sql.append("allowed_network_types INTEGER DEFAULT -1, ");
            sql.append("allow_roaming INTEGER DEFAULT 1, ");
            sql.append("title TEXT, ");
            sql.append("description TEXT, ");
            sql.append("bypass_recommended_size_limit INTEGER DEFAULT 0, ");
            sql.append("download_tool_type INTEGER DEFAULT 1, ");
            sql.append("xunlei_task_id INTEGER DEFAULT 0, ");
            sql.append("control INTEGER DEFAULT 0, ");
            sql.append("is_visible_in_downloads_ui INTEGER DEFAULT 1");
            SQLUtil.createTable(db, DB_TABLE, sql.toString());

            // download_id and header are NOT NULL, so inserting a header row without either fails.
            SQLUtil.createTable(db, HEADERS_TABLE, "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "download_id INTEGER NOT NULL, header TEXT NOT NULL, value TEXT");

            // The total_bytes of a collected app holds its size text.
            SQLUtil.createTable(db, Collects.DB_TABLE, "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Collects.COLUMN_TITLE + " TEXT, "
                    + Collects.COLUMN_URI + " TEXT, "
                    + Collects.COLUMN_PACKAGE_NAME + " TEXT, "
                    + Collects.COLUMN_VERSION_NAME + " TEXT, "
                    + Collects.COLUMN_CATEGORY + " TEXT, "
                    + Collects.COLUMN_VERSION_CODE + " INTEGER, "
                    + Collects.COLUMN_ICON_URI + " TEXT, "
                    + Collects.COLUMN_STAR + " REAL, "
                    + Collects.COLUMN_DOWNLOADCOUNT + " INTEGER, "
                    + Collects.COLUMN_STATUS + " INTEGER, "
                    + Collects.COLUMN_TOTAL_BYTES + " TEXT");

            SQLUtil.createTable(db, Ignores.DB_TABLE, "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + Ignores.COLUMN_URI + " TEXT, "
                    + Ignores.COLUMN_TITLE + " TEXT, "
                    + Ignores.COLUMN_PACKAGE_NAME + " TEXT, "
                    + Ignores.COLUMN_VERSION_NAME + " TEXT, "
                    + Ignores.COLUMN_VERSION_CODE + " INTEGER, "
                    + Ignores.COLUMN_ICON_URI + " TEXT, "
                    + Ignores.COLUMN_DESCRIPTION + " TEXT, "
                    + Ignores.COLUMN_STAR + " REAL, "
                    + Ignores.COLUMN_SIZE_NAME + " TEXT, "
                    + Ignores.COLUMN_TOTAL_BYTES + " INTEGER");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            GlobalUtil.logW("Upgrading downloads database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");
            // The four drops run before onCreate, so the old tables are gone when the same CREATE
            // statements run again.
            db.execSQL("DROP TABLE IF EXISTS " + DB_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + HEADERS_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + Collects.DB_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + Ignores.DB_TABLE);
            // Recreating the schema leaves the database at newVersion with every table empty.
            onCreate(db);
        }
    }

    @Override
    public boolean onCreate() {
        mOpenHelper = new DatabaseHelper(getContext());
        // The database is not opened here, so a failure to create the schema appears at the first
        // query or write, not at provider start.
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // REQUEST_HEADERS falls to default, so a headers URI has no MIME type, the same as an
        // unknown URI.
        switch (sUriMatcher.match(uri)) {
        case DOWNLOADS:
        case COLLECTS:
        case IGNORES:
            return DOWNLOAD_TYPE;
        case DOWNLOADS_ID:
        case COLLECTS_ID:
        case IGNORES_ID:
            return DOWNLOAD_ITEM_TYPE;
        default:
            return null;
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String where, String[] whereArgs,
            String sortOrder) {
        // getTable runs before any other work, so an unknown URI throws before the database is
        // opened.
        int match = sUriMatcher.match(uri);
        String table = getTable(match, uri);
        if (match == REQUEST_HEADERS) {
            where = TableProvider.getWhere("download_id", where);
            // For downloads/7/headers, the 7 from the path becomes the download_id condition,
            // passed to TableProvider together with the caller's own where.
            whereArgs = TableProvider.getWhereArgs(uri, whereArgs);
        } else if (isItem(match)) {
            where = TableProvider.getWhere("_id", where);
            whereArgs = TableProvider.getWhereArgs(uri, whereArgs);
        }

        SQLiteDatabase db = mOpenHelper.getReadableDatabase();
        Cursor c = db.query(table, projection, where, whereArgs, null, null, sortOrder);
        // The cursor's observers hear of changes notified on this URI; notifyChange below also
        // notifies the table URI so cursors over the whole table see row changes.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = sUriMatcher.match(uri);
        String table = getTable(match, uri);
        // New rows get their id from AUTOINCREMENT, so a URI that already names an id, or the
        // headers URI, is refused.
        if (isItem(match) || match == REQUEST_HEADERS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Writing into a copy keeps the added lastmod out of the caller's ContentValues.
        ContentValues values = new ContentValues(initialValues);
        // Only a downloads row is stamped, in milliseconds since the epoch, and only when the
        // caller gave no lastmod.
        if (match == DOWNLOADS && !values.containsKey("lastmod")) {
            values.put("lastmod", System.currentTimeMillis());
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // SQLiteDatabase.insert returns -1 on failure, which the check below turns into a null
        // result.
        long rowId = db.insert(table, null, values);
        if (rowId < 0) {
            GlobalUtil.logW("couldn't insert into " + table);
            return null;
        }
        // A row inserted into collects with id 12 gives Collects.CONTENT_URI/12; both that URI and
        // the table URI are notified.
        Uri baseUri = getBaseUri(match);
        Uri rowUri = ContentUris.withAppendedId(baseUri, rowId);
        notifyChange(rowUri, baseUri);
        return rowUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {
        int match = sUriMatcher.match(uri);
        String table = getTable(match, uri);
        if (match == REQUEST_HEADERS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // On a table URI the caller's where passes through unchanged, so a null where updates
        // every row of the table.
        if (isItem(match)) {
            where = TableProvider.getWhere("_id", where);
            whereArgs = TableProvider.getWhereArgs(uri, whereArgs);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        int count = db.update(table, values, where, whereArgs);
        // Observers are notified only when at least one row changed, so an update that matches
        // nothing stays silent.
        if (count > 0) {
            notifyChange(uri, getBaseUri(match));
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {
        int match = sUriMatcher.match(uri);
        String table = getTable(match, uri);
        if (match == REQUEST_HEADERS) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        if (isItem(match)) {
            where = TableProvider.getWhere("_id", where);
            whereArgs = TableProvider.getWhereArgs(uri, whereArgs);
        }

        SQLiteDatabase db = mOpenHelper.getWritableDatabase();
        // With a table URI and a null where, every row of the table is deleted and their number
        // returned.
        int count = db.delete(table, where, whereArgs);
        if (count > 0) {
            notifyChange(uri, getBaseUri(match));
        }
        return count;
    }

    /**
     * Notifies the changed URI and, when it is a row, its table's URI as well: an observer of a
     * row is not told of a change notified on the table alone, nor the other way round.
     */
    private void notifyChange(Uri uri, Uri baseUri) {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(uri, null);
        // For a table URI the two URIs are equal and one notification is sent; for a row URI both
        // are sent.
        if (!uri.equals(baseUri)) {
            resolver.notifyChange(baseUri, null);
        }
    }

    /**
     * The match code alone picks the table; the URI is only used for the exception message when
     * the code is unknown.
     */
    private static String getTable(int match, Uri uri) {
        switch (match) {
        case DOWNLOADS:
        case DOWNLOADS_ID:
            return DB_TABLE;
        case REQUEST_HEADERS:
            return HEADERS_TABLE;
        case COLLECTS:
        case COLLECTS_ID:
            return Collects.DB_TABLE;
        case IGNORES:
        case IGNORES_ID:
            return Ignores.DB_TABLE;
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /**
     * Default covers DOWNLOADS, DOWNLOADS_ID and REQUEST_HEADERS; the last never arrives here,
     * because the write methods reject it first.
     */
    private static Uri getBaseUri(int match) {
        switch (match) {
        case COLLECTS:
        case COLLECTS_ID:
            return Collects.CONTENT_URI;
        case IGNORES:
        case IGNORES_ID:
            return Ignores.CONTENT_URI;
        default:
            return Downloads.CONTENT_URI;
        }
    }

    /**
     * REQUEST_HEADERS carries an id too but is left out, because query filters it on download_id,
     * not _id.
     */
    private static boolean isItem(int match) {
        return match == DOWNLOADS_ID || match == COLLECTS_ID || match == IGNORES_ID;
    }
}
