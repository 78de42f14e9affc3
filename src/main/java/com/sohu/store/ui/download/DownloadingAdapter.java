/*
 * Binds each row of a download cursor into a reusable list item that shows an icon, a title, a
 * percentage progress bar, a status line and an operation button. Binding reads the current row of
 * mCursor, picks a pause, retry or begin action from the status code and the storage setting, and
 * stores "position-action" in the button's tag. The shared click listener parses that tag, moves
 * the same mCursor back to the row, and routes the action to a PackageInfo when one is linked to
 * the download, or to the DownloadManager singleton otherwise. Binding and clicks share one
 * cursor, so every read must come after the cursor has been positioned.
 */
package com.sohu.store.ui.download;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.Downloads;
import com.sohu.store.download.Helpers;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.ui.view.TextProgressBar;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.StorageUtil;
import com.sohu.store.util.StringUtil;

/**
 * 下载中列表适配器
 */
public class DownloadingAdapter extends CursorAdapter {

    private final Activity mContext;

    private DownloadManager mDownloadManager;
    /**
     * The same object as the cursor handed to CursorAdapter, cast once. bindView reads it at the
     * position CursorAdapter has already set, and the click handler re-positions it before
     * reading.
     */
    private DownloadManager.CursorTranslator mCursor;
    private IconCache.OnIconLoadCompleteListener mIconListener;

    private ContentResolver mResolver;
    private Drawable mIconDefaultDrawable;
    private Resources mResources;

    /**
     * Column indexes resolved once in the constructor, so binding and clicks never look columns up
     * by name.
     */
    private int mIdColumnId;
    private int mTitleColumnId;
    private int mStatusColumnId;
    private int mCurrentBytesColumnId;
    private int mTotalBytesColumnId;
    private int mIconUrlColumnId;
    private int mReasonColumnId;
    private int mDownloadToolTypeId;

    private SettingManager mSettingManager;// 定义参数，用于存储设置内容
    /**
     * These action words become the second half of the operation button's tag. They contain no
     * "-", so splitting the tag yields exactly two parts.
     */
    private static String ACTION_PAUSE = "pause";// 暂停
    private static String ACTION_RETRY = "retry";// 重新下载
    private static String ACTION_BEGIN = "begin";// 继续下载

    public DownloadingAdapter(Activity ctx, Cursor c,
                              IconCache.OnIconLoadCompleteListener iconListener) {
        // Passing false turns off automatic requery, so refreshing the list is left to whoever
        // owns the cursor.
        super(ctx, c, false/* do not auto-requery */);
        mContext = ctx;
        mIconListener = iconListener;
        mResolver = ctx.getContentResolver();
        // Throws ClassCastException unless the caller passes a DownloadManager.CursorTranslator.
        mCursor = (DownloadManager.CursorTranslator) c;

        mResources = mContext.getResources();

        mDownloadManager = DownloadManager.getInstance(ctx
                .getApplicationContext());
        mSettingManager = SettingManager.getInstance(ctx
                .getApplicationContext());

        mIconDefaultDrawable = mResources
                .getDrawable(R.drawable.ic_default);
        // getColumnIndexOrThrow makes construction fail with IllegalArgumentException if any
        // expected column is absent, rather than failing later during binding.
        mIdColumnId = c.getColumnIndexOrThrow("_id");
        mTitleColumnId = c.getColumnIndexOrThrow("title");
        mStatusColumnId = c.getColumnIndexOrThrow("status");
        mCurrentBytesColumnId = c
                .getColumnIndexOrThrow("current_bytes");
        mTotalBytesColumnId = c
                .getColumnIndexOrThrow("total_size");
        // The icon path is read from the "description" column.
        mIconUrlColumnId = c
                .getColumnIndexOrThrow("description");
        mReasonColumnId = c.getColumnIndexOrThrow("reason");

        mDownloadToolTypeId = c.getColumnIndexOrThrow("download_tool_type");
    }

    /**
     * Inflates with a null root, so the layout's own root params are not applied against a parent.
     * The layout's root element must be a DownloadItem, or the cast throws.
     */
    public View newView() {
        DownloadItem v = (DownloadItem)LayoutInflater.from(mContext).inflate(R.layout.list_item_download, null);

        return v;
    }

    /**
     * Only DownloadItem views are bound. The ViewHolder is created once per inflated view and kept
     * in its tag, so findViewById and listener setup run once per view, however often the view is
     * recycled.
     */
    public void bindView(View view, int position) {
        if (view instanceof DownloadItem) {
            ViewHolder holder;

            holder = (ViewHolder) view.getTag();
            if (holder == null) {
                holder = new ViewHolder();
                holder.iconImageView = (ImageView) view.findViewById(R.id.icon);
                holder.xunleiIconImageView = (ImageView) view.findViewById(R.id.xunlei_icon);
                holder.titleTextView = (TextView) view.findViewById(R.id.title);
                holder.statusTextView = (TextView) view.findViewById(R.id.status);
                holder.downloadProgressBar = (TextProgressBar)view.findViewById(R.id.download_progressbar);
                holder.operateButton = view.findViewById(R.id.operation_button);
                // A single listener instance serves every row. Which row and which action it acts
                // on come entirely from the button's tag.
                holder.operateButton.setOnClickListener(mOnClickListener);
                holder.operateIcon = (ImageView)view.findViewById(R.id.operation_status_icon);
                holder.operateText = (TextView)view.findViewById(R.id.operation_status_text);

                view.setTag(holder);
            }

            // Any failure while reading the cursor is logged and swallowed. The row then keeps
            // whatever the recycled view showed before.
            try {
                final long downloadId = mCursor.getLong(mIdColumnId);
                final DownloadItem container = (DownloadItem) view;

                // Records the download id and list position on the item itself.
                container.setData(downloadId, position);

                // Set: Icon
                final String iconPath = mCursor.getString(this.mIconUrlColumnId);
                Drawable icon = IconCache.get(mContext, iconPath,
                        this.mIconListener, true);
                // IconCache may return null, for instance while the icon is still loading and the
                // listener is pending, so the shared default drawable is used.
                if (icon == null) {
                    icon = mIconDefaultDrawable;
                }

                holder.iconImageView.setImageDrawable(icon);
                // setImageDrawable installs the ImageView as the drawable's callback. Clearing it
                // stops a drawable shared across rows, such as the default icon, from pointing at
                // this one view.
                icon.setCallback(null);

                // Set: Download Icon
                int toolType = mCursor.getInt(mDownloadToolTypeId);
                // A tool type of 0 shows the xunlei badge; any other value hides it.
                if(toolType == 0){
                    holder.xunleiIconImageView.setVisibility(View.VISIBLE);
                }else{
                    holder.xunleiIconImageView.setVisibility(View.GONE);
                }

                // Set: Title
                String downloadTitle = mCursor.getString(mTitleColumnId);
                if (TextUtils.isEmpty(downloadTitle)) {
                    downloadTitle = mResources
                            .getString(R.string.missing_title);
                }
                holder.titleTextView.setText(downloadTitle);

                long total = mCursor.getLong(mTotalBytesColumnId);
                long current = mCursor.getLong(mCurrentBytesColumnId);
                // Set: Text Progress
                int progress = (total <= 0 ? 0 : (int) (current * 100 / total));
                holder.downloadProgressBar.setText(progress + "%");
                holder.downloadProgressBar.setProgress(progress);

                // Set: Download Status
                setStatusTextView(holder.statusTextView, current);

                // Set: Operation
                int status = mCursor.getInt(this.mStatusColumnId);
                String downloadAction = "";
                // Running and queued downloads both offer pause, errors offer retry, and every
                // other status falls through to begin.
                if (DownloadManager.isDownloadRunning(status)) {
                    holder.operateText.setText(R.string.btn_pause);
                    holder.operateIcon
                            .setImageResource(R.drawable.app_item_status_paused_selector);
                    downloadAction = ACTION_PAUSE;
                } else if (DownloadManager.isDownloadError(status)) {
                    holder.operateText.setText(R.string.btn_retry);
                    holder.operateIcon
                            .setImageResource(R.drawable.app_item_status_retry_selector);
                    downloadAction = ACTION_RETRY;
                } else if(DownloadManager.isDownloadQueue(status)) {
                    holder.operateText.setText(R.string.btn_pause);
                    holder.operateIcon.setImageResource(
                            R.drawable.app_item_status_paused_selector);
                    downloadAction = ACTION_PAUSE;
                } else {
                    // resume
                    holder.operateText.setText(R.string.btn_begin);
                    holder.operateIcon
                            .setImageResource(R.drawable.app_item_status_continue_selector);
                    downloadAction = ACTION_BEGIN;
                }

                // When downloads go to "sdcard" and no card is present, the button is overridden.
                // Queued downloads keep pause, and every other status, including running and
                // error, offers begin instead.
                if (SettingManager.getInstance(mContext)
                        .getDownloadPath().equals("sdcard")
                        && !StorageUtil.isExistSdCard()) {

                    if(DownloadManager.isDownloadQueue(status)){
                        //如果是排队中
                        holder.operateText.setText(R.string.btn_pause);
                        holder.operateIcon.setImageResource(
                                R.drawable.app_item_status_paused_selector);
                        downloadAction = ACTION_PAUSE;
                    }else{
                        holder.operateText.setText(R.string.btn_begin);
                        holder.operateIcon
                                .setImageResource(R.drawable.app_item_status_continue_selector);
                        downloadAction = ACTION_BEGIN;
                    }
                }
                // Example tag: row 3 of a running download becomes "3-pause", which onClick splits
                // back into position 3 and action "pause".
                holder.operateButton.setTag(position + "-" + downloadAction);
            } catch (Exception e) {
                GlobalUtil.logW(e.toString());
            }
        }
    }

    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Tags that are null or do not split into exactly two parts are ignored.
            String data = (String) v.getTag();
            if (data != null) {
                String[] strs = data.split("-");
                if (strs.length == 2) {
                    int position = NumberUtil.toInt(strs[0]);
                    String action = strs[1];
                    // The cursor was last positioned by whichever row bound most recently, so it
                    // must be moved to this row before reading the id. A closed cursor or an
                    // out-of-range position ends the click here.
                    if (moveCursorToChildPosition(position)) {
                        final long downloadId = mCursor.getLong(mIdColumnId);
                        PackageInfo packageInfo = PackageInfo
                                .getPackageInfoByDownload(
                                        mResolver,
                                        ContentUris.withAppendedId(
                                                Downloads.CONTENT_URI,
                                                downloadId));
                        // For begin, the checks run in order: SD card missing, then no network,
                        // then free space, then the count of active transfers. Each early branch
                        // shows a toast and writes a status and a control of 0 to the row instead
                        // of resuming.
                        if (StringUtil.equals(action, ACTION_BEGIN)) {
                            // 继续下载

                            if (StringUtil.equals(
                                    "sdcard",
                                    mSettingManager.getDownloadPath())
                                    && !GlobalUtil.isExternalMediaMounted()) {
                                GlobalUtil.shortToast(mContext,
                                        R.string.toast_download_no_sdcard,
                                        mContext.getResources()
                                                .getDrawable(R.drawable.ic_exclamation));

                                //更改数据库
                                ContentValues values = new ContentValues();
                                values.put("status", 197);
                                values.put("control", 0);
                                mContext.getContentResolver().update(
                                        ContentUris.withAppendedId(Downloads.CONTENT_URI,
                                                downloadId), values, null, null);
                            } else if (!NetworkUtil
                                    .isNetworkAvailable(mContext)) {
                                GlobalUtil
                                        .shortToast(
                                                mContext,
                                                R.string.toast_download_no_network,
                                                mContext.getResources()
                                                        .getDrawable(
                                                                R.drawable.ic_exclamation));

                                //更改数据库
                                ContentValues values = new ContentValues();
                                values.put("status", 195);
                                values.put("control", 0);
                                mContext.getContentResolver().update(
                                        ContentUris.withAppendedId(Downloads.CONTENT_URI,
                                                downloadId), values, null, null);

                            } else {

                                long total = mCursor.getLong(mTotalBytesColumnId);
                                long current = mCursor.getLong(mCurrentBytesColumnId);
                                // Asks for space equal to the bytes still to fetch. Example: total
                                // 10,000,000 and current 4,000,000 asks for 6,000,000 bytes. If
                                // there is not enough space, this handler does nothing further.
                                if(DownloadManager.getInstance(mContext).isHasEnoughSpaceDownload(mContext,
                                        total - current)) {
                                    // Counts rows with status 192 that have already received data.
                                    String where = "status = '192' AND current_bytes > '0'";
                                    Cursor c = mContext.getContentResolver().query(Downloads.CONTENT_URI,
                                            null, where, null, null);

                                    // Two or more such rows block this resume. The row gets status
                                    // 198, and any linked package is switched to a downloading
                                    // state instead.
                                    if (c != null && c.getCount() >= 2) {
                                        GlobalUtil
                                                .shortToast(
                                                        mContext,
                                                        R.string.toast_download_two_download_running,
                                                        mContext.getResources()
                                                                .getDrawable(
                                                                        R.drawable.ic_exclamation));

                                        c.close();

                                        //更改数据库
                                        ContentValues values = new ContentValues();
                                        values.put("status", 198);
                                        values.put("control", 0);
                                        mContext.getContentResolver().update(
                                                ContentUris.withAppendedId(Downloads.CONTENT_URI,
                                                        downloadId), values, null, null);

                                        if (packageInfo != null) {
                                            PackageState state = packageInfo
                                                    .getState();
                                            if (state != null) {
                                                // A package paused mid-update goes back to
                                                // UPDATE_DOWNLOADING. Any other non-null state
                                                // becomes INSTALL_DOWNLOADING. commitChange then
                                                // writes the new state through the content resolver.
                                                if (state == PackageState.UPDATE_DOWNLOADING_PAUSED) {
                                                    packageInfo
                                                            .setState(PackageState.UPDATE_DOWNLOADING);
                                                } else {
                                                    packageInfo
                                                            .setState(PackageState.INSTALL_DOWNLOADING);
                                                }

                                                packageInfo
                                                        .commitChange(mContext
                                                                .getContentResolver());
                                            }
                                        }

                                    } else {
                                        // The count query may return null, so the close is guarded
                                        // before resuming.
                                        if (c != null) {
                                            c.close();
                                        }
                                        resumeDownload(downloadId, packageInfo);
                                    }
                                }
                            }
                        } else if (StringUtil.equals(action, ACTION_PAUSE)) {
                            // 暂停下载
                            pauseDownload(downloadId, packageInfo);
                        } else if (StringUtil.equals(action, ACTION_RETRY)) {
                            // 重新下载

                            handleRestartDownload(downloadId, packageInfo);

                        }
                    }
                }
            }
        }

        // A download with a linked PackageInfo is resumed through that object; otherwise it goes
        // straight to the DownloadManager.
        private void resumeDownload(long downloadId, PackageInfo packageInfo) {
            if (packageInfo == null) {
                mDownloadManager.resumeDownload(downloadId);
            } else {
                packageInfo.resumeDownload(mContext, downloadId);
            }
        }

        // Mirrors resumeDownload: the call goes through the PackageInfo when there is one,
        // otherwise directly to the DownloadManager.
        private void pauseDownload(long downloadId, PackageInfo packageInfo) {
            if (packageInfo == null) {
                mDownloadManager.pauseDownload(downloadId);
            } else {
                packageInfo.pauseDownload(mContext, downloadId);
            }
        }

        // Any exception from restarting is logged rather than thrown, so a failed retry cannot
        // crash the click handler.
        private void restartDownload(long downloadId, PackageInfo packageInfo,
                                     int reason) {
            if (reason == 1006) {
                // 该失败原因下继续下载而不是重新开始
                resumeDownload(downloadId, packageInfo);
            } else {

                try {

                    if (packageInfo == null) {
                        mDownloadManager.restartDownload(downloadId);
                    } else {
                        packageInfo.restartDownload(mContext, downloadId);
                    }
                } catch (Exception e) {

                    GlobalUtil.logE(e.toString(), e);
                }

            }
        }

        /**
         * 如果当前网络不可用，提示用户网络不可用
         */
        private void handleRestartDownload(long downloadId,
                                           PackageInfo packageInfo) {

            // Reads the failure reason from the row that onClick already positioned. If the read
            // fails, the retry is dropped silently.
            final int reason;
            try {
                reason = mCursor.getInt(mReasonColumnId);
            } catch (Exception e) {
                return;
            }
            // The dialog appears only for reason 1006 with external storage mounted and fewer than
            // 1048576 bytes (1 MiB) free. In that case no restart is attempted.
            if (reason == 1006
                    && GlobalUtil.isExternalMediaMounted()
                    && Helpers.getAvailableBytes(Environment
                    .getExternalStorageDirectory()) < 1048576L) {

                // An activity embedded in another has a parent activity, which is preferred as the
                // dialog's owner. A top-level activity uses itself.
                Activity context = mContext.getParent();
                if (context == null) {
                    context = mContext;
                }

                WarnDialog dialog = new WarnDialog(context);
                dialog.setIcon(R.drawable.ic_dialog_exclamation);
                dialog.setTitle(R.string.dialog_download_title);
                dialog.setMessage(R.string.dialog_download_failure_for_sdcard_no_space);
                dialog.setPositiveButton(R.string.btn_ok, null);
                dialog.show();

            } else if (StringUtil.equals("sdcard",
                    mSettingManager.getDownloadPath())
                    && !GlobalUtil.isExternalMediaMounted()) {
                // Unlike the begin path, a missing SD card only shows a toast here, and the
                // restart is still requested.
                GlobalUtil
                        .shortToast(
                                mContext,
                                R.string.toast_download_no_sdcard,
                                mContext.getResources().getDrawable(
                                        R.drawable.ic_exclamation));
                restartDownload(downloadId, packageInfo, reason);
            } else {
                // A missing network only shows a toast; the restart below runs either way.
                if (!NetworkUtil.isNetworkAvailable(mContext)) {
                    GlobalUtil
                            .shortToast(
                                    mContext,
                                    R.string.toast_download_no_network,
                                    mContext.getResources().getDrawable(
                                            R.drawable.ic_exclamation));
                }
                restartDownload(downloadId, packageInfo, reason);
            }

        }
    };

    /**
     * 设置下载状态
     */
    private void setStatusTextView(TextView view, long current) {

        // Reads the status column at the cursor's current position. It is called from bindView, so
        // this is the row being bound.
        int id;
        int colorId = R.color.list_item_subtitle_text;
        switch (mCursor.getInt(mStatusColumnId)) {

            // Status 1 or 32 shows as queued in the default subtitle color. Status 16 shows as
            // error in the error color. Any unlisted code shows as paused.
            case 1:
            case 32:
                id = R.string.download_queued;
                break;
            case 2:
                // 尚未收到数据时仍显示为排队中
                if (current > 0) {
                    id = R.string.download_running;
                    colorId = R.color.download_downloading_text;
                } else {
                    id = R.string.download_queued;
                }
                break;
            case 16:
                id = R.string.download_error;
                colorId = R.color.download_error_text;
                break;
            default:
                id = R.string.download_pause;
                break;

        }
        // When the download path is "sdcard" and external storage is not mounted, every row shows
        // as queued in the default color, whatever its status.
        if (SettingManager.getInstance(mContext)
                .getDownloadPath().equals("sdcard")
                && !Environment.getExternalStorageState().equals(
                android.os.Environment.MEDIA_MOUNTED)) {

            id = R.string.download_queued;
            colorId = R.color.list_item_subtitle_text;
        }
        view.setText(mResources.getString(id));
        view.setTextColor(mResources.getColor(colorId));
    }

    /**
     * Per-view cache of child views, stored in the item's tag by bindView.
     */
    static class ViewHolder {
        ImageView iconImageView;
        ImageView xunleiIconImageView;
        TextView titleTextView;
        TextView statusTextView;
        TextProgressBar downloadProgressBar;
        View operateButton;
        ImageView operateIcon;
        TextView operateText;
    }

    @Override
    public View newView(Context ctx, Cursor c, ViewGroup parentView) {
        // The cursor and parent are ignored; every row uses the same inflated layout.
        return newView();
    }

    @Override
    public void bindView(View convertView, Context ctx, Cursor c) {
        // Passes the cursor's position so the operation button's tag records the row index that
        // the click handler later moves back to.
        bindView(convertView, c.getPosition());
    }

    /**
     * Returns false on a closed cursor or a position that moveToPosition rejects. On success,
     * mCursor is left on that row for the caller's reads.
     */
    boolean moveCursorToChildPosition(int position) {
        if (mCursor.isClosed())
            return false;

        return mCursor.moveToPosition(position);
    }
}
