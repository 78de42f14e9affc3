package com.sohu.store.download;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import com.sohu.store.R;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.AbsEnhanceActivity;
import com.sohu.store.ui.dialog.SelectChoiceDialog;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's entry to its downloads: starts a download of an app (a downloads row plus the
 * package's row), pauses, resumes and restarts it, and queries the downloads through a
 * CursorTranslator.
 *
 * Statuses come in two encodings. The downloads table holds the raw codes (190 pending, 192
 * running, 193 paused, 194 to 197 waiting, 198 queued, 2xx success, 4xx/5xx failed); query()
 * translates them to 1 pending, 2 running, 4 paused, 8 successful, 16 failed, 32 queued. The
 * isDownload* predicates accept both, as their ranges do not overlap.
 */
public class DownloadManager {

    /**
     * The translated statuses, also the flags of Query.setFilterByStatus.
     */
    private static final int STATUS_PENDING = 1;
    private static final int STATUS_RUNNING = 2;
    private static final int STATUS_PAUSED = 4;
    private static final int STATUS_SUCCESSFUL = 8;
    private static final int STATUS_FAILED = 16;
    private static final int STATUS_QUEUED = 32;

    private static DownloadManager sInstance;

    private final Context mContext;
    private final ContentResolver mResolver;

    private DownloadManager(Context context) {
        mContext = context;
        mResolver = context.getContentResolver();
    }

    /**
     * One instance per application context.
     */
    public static synchronized DownloadManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new DownloadManager(appContext);
        }
        return sInstance;
    }

    public static boolean isDownloadRunning(int status) {
        return status == STATUS_RUNNING || status == 192;
    }

    public static boolean isDownloadQueue(int status) {
        return status == STATUS_PENDING || status == STATUS_QUEUED
                || translateStatus(status) == STATUS_PENDING || translateStatus(status) == STATUS_QUEUED;
    }

    public static boolean isDownloadPause(int status) {
        return status == STATUS_PAUSED || translateStatus(status) == STATUS_PAUSED;
    }

    public static boolean isDownloadError(int status) {
        return status == STATUS_FAILED || translateStatus(status) == STATUS_FAILED;
    }

    /**
     * Translates a raw status of the downloads table; any other value gives 0.
     */
    private static int translateStatus(int status) {
        if (status == 0 || status == 190) {
            return STATUS_PENDING;
        }
        if (status == 192) {
            return STATUS_RUNNING;
        }
        if (status >= 193 && status <= 196) {
            return STATUS_PAUSED;
        }
        if (status == 197 || status == 198) {
            return STATUS_QUEUED;
        }
        if (Downloads.isStatusSuccess(status)) {
            return STATUS_SUCCESSFUL;
        }
        if (status >= 400 && status < 600) {
            return STATUS_FAILED;
        }
        return 0;
    }

    /**
     * Checks the free space of the download folder (the SD card or the phone, by the setting)
     * against size. When it is short, an Activity shows a dialog and any other context a toast.
     * Without a mounted SD card there is nothing to measure: the download waits for the card.
     */
    public boolean isHasEnoughSpaceDownload(Context ctx, long size) {
        boolean onSdcard = StringUtil.equals(SettingManager.SETTING_VALUE_DOWNLOAD_PATH_SDCARD,
                SettingManager.getInstance(mContext).getDownloadPath());
        File root;
        if (onSdcard) {
            if (!Helpers.isExternalMediaMounted()) {
                return true;
            }
            root = Environment.getExternalStorageDirectory();
        } else {
            root = mContext.getFilesDir();
        }
        if (size <= Helpers.getAvailableBytes(root)) {
            return true;
        }

        int messageId = onSdcard ? R.string.dialog_download_sdcard_not_enough_space_message
                : R.string.dialog_phone_no_space;
        if (ctx instanceof Activity) {
            WarnDialog dialog = new WarnDialog(ctx);
            dialog.setIcon(R.drawable.ic_dialog_exclamation);
            dialog.setTitle(R.string.dialog_download_title);
            dialog.setMessage(messageId);
            dialog.setPositiveButton(R.string.btn_ok, null);
            dialog.show();
        } else {
            GlobalUtil.shortToast(ctx, messageId);
        }
        return false;
    }

    /**
     * Starts the download of an app, unless the app is already downloading or waiting for its
     * install. The tool comes from the setting; "select" asks with a dialog when ctx is an
     * Activity, and the listener then hears of the download once it is chosen.
     *
     * @param status one of AbsEnhanceActivity.OnDownloadFileListener's STATUS_NORMAL,
     *            STATUS_NO_NETWORK and STATUS_NO_SDCARD: the row then starts pending, waiting for
     *            the network or waiting for the SD card
     * @return the id of the new download, or -1
     */
    public long downloadFile(Context ctx, final AbsEnhanceActivity.OnDownloadFileListener listener,
            final int status, final String appId, final String fileUrl, final String appName,
            final String packageName, final long size, final long rating, final String iconUrl,
            final int versionCode, final String versionName, final int curVersionCode,
            final String curVersionName, final String oneTabId, final String oneTabName,
            final String twoTabId, final String twoTabName, final String menuId,
            final String menuName, final int queryChannel) {
        PackageInfo pi = PackageInfo.getPackageInfo(mResolver, packageName, versionCode);
        if (pi != null && !PackageInfo.isStatusCanDownload(pi.getState())) {
            GlobalUtil.shortToast(ctx, R.string.toast_download_has_downloading);
            return -1;
        }

        final SettingManager settingManager = SettingManager.getInstance(mContext);
        String tool = settingManager.getDownloadTool();
        if (StringUtil.equals(SettingManager.SETTING_VALUE_DOWNLOAD_TOOL_SELECT, tool)
                && ctx instanceof Activity) {
            SelectChoiceDialog dialog = new SelectChoiceDialog(ctx);
            dialog.setListener(new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (((SelectChoiceDialog) dialog).getRemberSelect()) {
                        settingManager.setDownloadTool(which);
                    }
                    long id = startDownload(which == 0 ? 0 : 1, status, appId, fileUrl, appName,
                            packageName, size, rating, iconUrl, versionCode, versionName,
                            curVersionCode, curVersionName, oneTabId, oneTabName, twoTabId,
                            twoTabName, menuId, menuName, queryChannel);
                    if (listener != null) {
                        listener.onDownload(id, status);
                    }
                }
            });
            dialog.show();
            return -1;
        }

        // "select" without an Activity to ask in uses the app's own engine.
        int toolType = StringUtil.equals(SettingManager.SETTING_VALUE_DOWNLOAD_TOOL_DEFAULT, tool)
                || StringUtil.equals(SettingManager.SETTING_VALUE_DOWNLOAD_TOOL_SELECT, tool) ? 1 : 0;
        return startDownload(toolType, status, appId, fileUrl, appName, packageName, size, rating,
                iconUrl, versionCode, versionName, curVersionCode, curVersionName, oneTabId,
                oneTabName, twoTabId, twoTabName, menuId, menuName, queryChannel);
    }

    /**
     * Writes the downloads row, points the package's row (reused, or new) at it in a downloading
     * state, and pokes DownloadService.
     */
    private long startDownload(int toolType, int status, String appId, String fileUrl,
            String appName, String packageName, long size, long rating, String iconUrl,
            int versionCode, String versionName, int curVersionCode, String curVersionName,
            String oneTabId, String oneTabName, String twoTabId, String twoTabName, String menuId,
            String menuName, int queryChannel) {
        PackageInfo pi = PackageInfo.getPackageInfo(mResolver, packageName, versionCode);
        if (pi != null) {
            pi.deleteDownload(mResolver);
        } else {
            pi = PackageInfo.createNew(mResolver, appId, packageName, appName, size, rating,
                    versionCode, versionName, curVersionCode, curVersionName, oneTabId, oneTabName,
                    twoTabId, twoTabName, menuId, menuName, queryChannel);
        }

        int rowStatus = 190;
        if (status == AbsEnhanceActivity.OnDownloadFileListener.STATUS_NO_NETWORK) {
            rowStatus = 195;
        } else if (status == AbsEnhanceActivity.OnDownloadFileListener.STATUS_NO_SDCARD) {
            rowStatus = 197;
        }
        boolean onSdcard = StringUtil.equals(SettingManager.SETTING_VALUE_DOWNLOAD_PATH_SDCARD,
                SettingManager.getInstance(mContext).getDownloadPath());

        ContentValues values = new ContentValues();
        values.put("uri", fileUrl);
        values.put("title", appName);
        values.put("description", iconUrl);
        values.put("hint", packageName + "_" + versionCode + ".apk");
        values.put("download_tool_type", toolType);
        values.put("destination", onSdcard ? 0 : 1);
        values.put("visibility", 1);
        values.put("is_visible_in_downloads_ui", 1);
        values.put("total_bytes", size);
        values.put("status", rowStatus);
        Uri downloadUri = mResolver.insert(Downloads.CONTENT_URI, values);
        if (downloadUri == null) {
            return -1;
        }

        pi.setDownloadUri(downloadUri);
        boolean installed = GlobalUtil.getVersionCode(mContext, packageName) > 0 || curVersionCode > 0;
        pi.setState(installed ? PackageState.UPDATE_DOWNLOADING : PackageState.INSTALL_DOWNLOADING);
        pi.commitChange(mResolver);

        startService();
        return ContentUris.parseId(downloadUri);
    }

    /**
     * Marks the download paused by the user; a running transfer stops at its next block.
     */
    public void pauseDownload(long id) {
        ContentValues values = new ContentValues();
        values.put("control", 1);
        values.put("status", 193);
        mResolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), values, null, null);
        startService();
    }

    /**
     * Lets a paused download run again from where it stopped.
     */
    public void resumeDownload(long id) {
        ContentValues values = new ContentValues();
        values.put("control", 0);
        values.put("status", 190);
        mResolver.update(ContentUris.withAppendedId(Downloads.CONTENT_URI, id), values, null, null);
        startService();
    }

    /**
     * Downloads a completed (succeeded or failed) download again from its first byte.
     *
     * @throws IllegalArgumentException when the download is not completed
     */
    public void restartDownload(long id) {
        Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
        Cursor cursor = mResolver.query(uri, new String[] { "status" }, null, null, null);
        try {
            if (cursor == null || !cursor.moveToFirst()
                    || !Downloads.Impl.isStatusCompleted(cursor.getInt(0))) {
                throw new IllegalArgumentException("Cannot restart incomplete download: " + id);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        ContentValues values = new ContentValues();
        values.put("current_bytes", 0);
        values.put("total_bytes", -1);
        values.putNull("_data");
        values.put("status", 190);
        values.put("control", 0);
        values.put("numfailed", 0);
        values.put("is_start_download_thread", 0);
        values.put("xunlei_task_id", 0);
        mResolver.update(uri, values, null, null);
        startService();
    }

    /**
     * @return a CursorTranslator over the downloads that match query, with the columns of
     *         projection (all when null) plus total_size and reason
     */
    public Cursor query(Query query, String[] projection) {
        Cursor underlying = query.runQuery(mResolver, projection, Downloads.CONTENT_URI);
        if (underlying == null) {
            return null;
        }
        return new CursorTranslator(underlying);
    }

    private void startService() {
        mContext.startService(new Intent(mContext, DownloadService.class));
    }

    /**
     * Filters and order of a query() of the downloads.
     */
    public static class Query {
        private long mId = -1;
        private int mStatusFlags = 0;
        private boolean mOnlyIncludeVisibleInDownloadsUi = false;
        private String mOrderByColumn = "lastmod";
        private int mOrderDirection = 2;

        public Query setFilterById(long id) {
            mId = id;
            return this;
        }

        /**
         * @param flags an OR of the translated statuses 1, 2, 4, 8, 16 and 32
         */
        public Query setFilterByStatus(int flags) {
            mStatusFlags = flags;
            return this;
        }

        public Query setOnlyIncludeVisibleInDownloadsUi(boolean value) {
            mOnlyIncludeVisibleInDownloadsUi = value;
            return this;
        }

        /**
         * @param direction 1 ascending, 2 descending
         */
        public Query orderBy(String column, int direction) {
            mOrderByColumn = column;
            mOrderDirection = direction;
            return this;
        }

        Cursor runQuery(ContentResolver resolver, String[] projection, Uri baseUri) {
            List<String> selectionParts = new ArrayList<String>();
            List<String> selectionArgs = new ArrayList<String>();

            if (mId != -1) {
                selectionParts.add("_id = ?");
                selectionArgs.add(String.valueOf(mId));
            }
            if (mStatusFlags != 0) {
                List<String> parts = new ArrayList<String>();
                if ((mStatusFlags & STATUS_PENDING) != 0) {
                    parts.add("status = ? OR status = ?");
                    selectionArgs.add("0");
                    selectionArgs.add("190");
                }
                if ((mStatusFlags & STATUS_RUNNING) != 0) {
                    parts.add("status = ?");
                    selectionArgs.add("192");
                }
                if ((mStatusFlags & STATUS_PAUSED) != 0) {
                    parts.add("(status >= ? AND status <= ?)");
                    selectionArgs.add("193");
                    selectionArgs.add("196");
                }
                if ((mStatusFlags & STATUS_SUCCESSFUL) != 0) {
                    parts.add("(status >= ? AND status < ?)");
                    selectionArgs.add("200");
                    selectionArgs.add("300");
                }
                if ((mStatusFlags & STATUS_FAILED) != 0) {
                    parts.add("(status >= ? AND status < ?)");
                    selectionArgs.add("400");
                    selectionArgs.add("600");
                }
                if ((mStatusFlags & STATUS_QUEUED) != 0) {
                    parts.add("status = ? OR status = ?");
                    selectionArgs.add("197");
                    selectionArgs.add("198");
                }
                selectionParts.add("(" + TextUtils.join(" OR ", parts) + ")");
            }
            if (mOnlyIncludeVisibleInDownloadsUi) {
                selectionParts.add("is_visible_in_downloads_ui != ?");
                selectionArgs.add("0");
            }

            // The translator needs the raw status and size whatever the caller asked for.
            if (projection != null) {
                List<String> columns = new ArrayList<String>();
                for (String column : projection) {
                    columns.add(column);
                }
                if (!columns.contains("status")) {
                    columns.add("status");
                }
                if (!columns.contains("total_bytes")) {
                    columns.add("total_bytes");
                }
                projection = columns.toArray(new String[columns.size()]);
            }

            String selection = selectionParts.isEmpty() ? null
                    : TextUtils.join(" AND ", selectionParts);
            String orderBy = mOrderByColumn + (mOrderDirection == 1 ? " ASC" : " DESC");
            return resolver.query(baseUri, projection, selection,
                    selectionArgs.toArray(new String[selectionArgs.size()]), orderBy);
        }
    }

    /**
     * The cursor of query(): the status column reads translated, and two columns are added at
     * the end, total_size (the total_bytes of the row) and reason (why a download failed or
     * waits; 1006 is too little space).
     */
    public static class CursorTranslator extends CursorWrapper {
        private static final String COLUMN_TOTAL_SIZE = "total_size";
        private static final String COLUMN_REASON = "reason";

        private final int mBaseColumnCount;
        private final int mStatusColumn;
        private final int mTotalBytesColumn;
        private final String[] mColumnNames;

        public CursorTranslator(Cursor cursor) {
            super(cursor);
            String[] names = cursor.getColumnNames();
            mBaseColumnCount = names.length;
            mStatusColumn = cursor.getColumnIndex("status");
            mTotalBytesColumn = cursor.getColumnIndex("total_bytes");
            mColumnNames = new String[mBaseColumnCount + 2];
            System.arraycopy(names, 0, mColumnNames, 0, mBaseColumnCount);
            mColumnNames[mBaseColumnCount] = COLUMN_TOTAL_SIZE;
            mColumnNames[mBaseColumnCount + 1] = COLUMN_REASON;
        }

        @Override
        public int getColumnCount() {
            return mColumnNames.length;
        }

        @Override
        public String[] getColumnNames() {
            return mColumnNames.clone();
        }

        @Override
        public String getColumnName(int columnIndex) {
            return mColumnNames[columnIndex];
        }

        @Override
        public int getColumnIndex(String columnName) {
            if (COLUMN_TOTAL_SIZE.equals(columnName)) {
                return mBaseColumnCount;
            }
            if (COLUMN_REASON.equals(columnName)) {
                return mBaseColumnCount + 1;
            }
            return super.getColumnIndex(columnName);
        }

        @Override
        public int getColumnIndexOrThrow(String columnName) throws IllegalArgumentException {
            int index = getColumnIndex(columnName);
            if (index == -1) {
                throw new IllegalArgumentException("No such column: " + columnName);
            }
            return index;
        }

        @Override
        public int getType(int columnIndex) {
            if (columnIndex >= mBaseColumnCount) {
                return Cursor.FIELD_TYPE_INTEGER;
            }
            return super.getType(columnIndex);
        }

        @Override
        public boolean isNull(int columnIndex) {
            if (columnIndex >= mBaseColumnCount) {
                return false;
            }
            return super.isNull(columnIndex);
        }

        @Override
        public int getInt(int columnIndex) {
            return (int) getLong(columnIndex);
        }

        @Override
        public long getLong(int columnIndex) {
            if (columnIndex == mBaseColumnCount) {
                return super.getLong(mTotalBytesColumn);
            }
            if (columnIndex == mBaseColumnCount + 1) {
                return getReason(super.getInt(mStatusColumn));
            }
            if (columnIndex == mStatusColumn) {
                return translateStatus(super.getInt(mStatusColumn));
            }
            return super.getLong(columnIndex);
        }

        @Override
        public String getString(int columnIndex) {
            if (columnIndex == mStatusColumn || columnIndex >= mBaseColumnCount) {
                return Long.toString(getLong(columnIndex));
            }
            return super.getString(columnIndex);
        }

        private long getReason(int status) {
            switch (translateStatus(status)) {
            case STATUS_FAILED:
                return getErrorCode(status);
            case STATUS_PAUSED:
                return getPausedReason(status);
            default:
                return 0;
            }
        }

        private long getPausedReason(int status) {
            switch (status) {
            case 194:
                return 1; // waiting to retry
            case 195:
                return 2; // waiting for the network
            case 196:
                return 3; // waiting for Wi-Fi
            default:
                return 4;
            }
        }

        private long getErrorCode(int status) {
            // HTTP errors pass through as they are.
            if ((status >= 400 && status < 488) || (status >= 500 && status < 600)) {
                return status;
            }
            switch (status) {
            case 492:
                return 1001; // file error
            case 493:
            case 494:
                return 1002; // unhandled HTTP code
            case 495:
                return 1004; // HTTP data error
            case 497:
                return 1005; // too many redirects
            case 498:
                return 1006; // insufficient space
            case 499:
                return 1007; // device not found
            case 489:
                return 1008; // cannot resume
            case 488:
                return 1009; // file already exists
            default:
                return 1000; // unknown
            }
        }
    }
}
