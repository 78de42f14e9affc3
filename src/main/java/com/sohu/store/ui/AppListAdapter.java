/*
 * Binds a list of App items to AppListItem rows and drives each row's operation button from the
 * package's current install and download state. getView fills the cached child views, picks the
 * icon source by the scroll flag from setScrollState, and tags the button with the row position
 * through setIconStatus. The shared click listener reads that tag back, re-reads the state through
 * the ContentResolver, then installs, resumes or starts a download through the hosting
 * AbsEnhanceActivity. Automatic notification is off, so resumes and download callbacks call
 * notifyDataSetChanged themselves to redraw rows with the new state.
 */
package com.sohu.store.ui;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.Downloads;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;

import java.io.File;
import java.util.ArrayList;

public final class AppListAdapter extends ArrayAdapter<IDataItem> {

    /**
     * Holds the child views of one row so a recycled row is bound again without repeating
     * findViewById; it is stored as the row's tag.
     */
    private static class ViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextView sizeTextView;
        RatingBar scoreRatingBar;
        View operateButton;
        ImageView operateIcon;
        TextView operateText;
        TextView operateFocusText;

        TextView categoryTextView;
        TextView downlaodcountTextView;
        TextView dateTextView;
    }

    /**
     * The list that getCount measures; the same list object is also handed to the superclass
     * constructor, which getItem reads.
     */
    private ArrayList<IDataItem> mItems;

    private IconCache.OnIconLoadCompleteListener mIconListener;

    private Drawable mDefaultDrawable;

    /**
     * True while the list is being scrolled, set through setScrollState; getView then fetches
     * icons through IconCache.getIcon instead of the listener-based lookup.
     */
    private boolean SCROLLING = false;

    /**
     * Toggle the download-count, date and category lines of each row; when off the view is set to
     * GONE so the row gives up that space.
     */
    private boolean mIsShowDLNum;
    private boolean mIsShowDate;
    private boolean mIsShowCategory;

    /**
     * Tab and menu ids and names that downloadFile forwards, as strings, with every download it
     * starts.
     */
    private int mOneTabId;
    private int mTwoTabId;
    private int mMenuId;
    private String mOneTabName;
    private String mTwoTabName;
    private String mMenuName;

    private int TEXT_COLOR_NORMAL;

    /**
     * Text color given to the focus status text in the downloading and installed states.
     */
    private int TEXT_COLOR_FOCUS;

    private Context mContext;

    /**
     * Shows download count and category and hides the date; these flags repeat the defaults the
     * delegated constructor already sets.
     */
    public AppListAdapter(Context context, ArrayList<IDataItem> list,
            IconCache.OnIconLoadCompleteListener loadListener, int tabid,String tabname
            ,int twotabid, String twotabname,int menuid, String menuname) {
        this(context, list, loadListener, 0, tabid, tabname, twotabid, twotabname, menuid, menuname);
        mIsShowDLNum = true;
        mIsShowDate = false;
        mIsShowCategory = true;
    }

    /**
     * Lets the caller choose which optional lines each row shows; the flags are written after
     * delegation, so they replace the defaults.
     */
    public AppListAdapter(Context context, ArrayList<IDataItem> list,
            IconCache.OnIconLoadCompleteListener loadListener, int tabid,String tabname
            ,int twotabid, String twotabname,int menuid, String menuname, boolean isshowdlnum,boolean isshowdate,boolean isshowcategory) {
        this(context, list, loadListener, 0, tabid, tabname, twotabid, twotabname, menuid, menuname);
        mIsShowDLNum = isshowdlnum;
        mIsShowDate = isshowdate;
        mIsShowCategory = isshowcategory;
    }

    /**
     * Main constructor, reached by the other two with itemLayout 0. It reads the colors and
     * default icon once, gets the DownloadManager used by pauseDownload and resumeDownload, and
     * turns off ArrayAdapter's automatic notification so the list redraws only on explicit
     * notifyDataSetChanged calls.
     */
    public AppListAdapter(Context context, ArrayList<IDataItem> list,
            IconCache.OnIconLoadCompleteListener loadListener, int itemLayout,int tabid, String tabname,
            int twotabid, String twotabname,int menuid, String menuname) {
        super(context, 0, list);
        mContext = context;
        mDownloadManager = DownloadManager.getInstance(mContext);
        TEXT_COLOR_NORMAL = context.getResources().getColor(
                R.color.app_item_status_text_selector);
        TEXT_COLOR_FOCUS = context.getResources().getColor(R.color.app_list_item_text_focus);
        setNotifyOnChange(false);
        mItems = list;
        mIconListener = loadListener;
        mOneTabId = tabid;
        mOneTabName = tabname;
        mTwoTabId = twotabid;
        mTwoTabName = twotabname;
        mMenuId = menuid;
        mMenuName = menuname;
        mDefaultDrawable = context.getResources().getDrawable(R.drawable.ic_default);
        mIsShowDLNum = true;
        mIsShowDate = false;
        mIsShowCategory = true;
    }

    /**
     * The flag is read only inside getView, so rows already on screen keep their icon until they
     * are drawn again.
     */
    public void setScrollState(boolean show) {
        SCROLLING = show;
    }

    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list counts as empty instead of failing.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vHolder;
        // A new row is built only when no recycled view is offered; otherwise its ViewHolder comes
        // back from the tag set below.
        if (convertView == null) {
            convertView = new AppListItem(getContext());
            vHolder = new ViewHolder();
            vHolder.iconImageView = (ImageView) convertView.findViewById(R.id.icon);
            vHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
            vHolder.sizeTextView = (TextView) convertView.findViewById(R.id.size);
            vHolder.scoreRatingBar = (RatingBar) convertView.findViewById(R.id.rating);
            vHolder.operateButton = convertView.findViewById(R.id.operation_button);
            vHolder.operateButton.setOnClickListener(mOperateButtonClickListener);
            vHolder.operateIcon = (ImageView) convertView.findViewById(R.id.operation_status_icon);
            vHolder.operateText = (TextView) convertView.findViewById(R.id.operation_status_text);
            vHolder.operateFocusText = (TextView) convertView
                    .findViewById(R.id.operation_status_focus_text);
            vHolder.categoryTextView = (TextView) convertView
                    .findViewById(R.id.category);
            vHolder.downlaodcountTextView = (TextView) convertView
                    .findViewById(R.id.downloadcount);
            vHolder.dateTextView = (TextView) convertView
                    .findViewById(R.id.datetext);
            convertView.setTag(vHolder);
        } else {
            vHolder = (ViewHolder) convertView.getTag();
        }
        // Alternates backgrounds by parity: position 4 gives 4 & 1 = 0 and the even selector,
        // position 5 gives 1 and the odd one.
        if ((position & 1) == 0) {
            convertView.setBackgroundResource(R.drawable.list_item_bg_event_selector);
        } else {
            convertView.setBackgroundResource(R.drawable.list_item_bg_odd_selector);
        }

        // set app icon
        App appItem = (App) getItem(position);
        // Items are cast to App, so the list must hold only App entries. While scrolling the icon
        // comes from IconCache.getIcon with no load listener; otherwise getIconCachedDrawable
        // passes mIconListener so a load that finishes later can redraw the row.
        Drawable bmpDrawable = null;
        if (SCROLLING) {
            bmpDrawable = IconCache.getIcon(getContext().getApplicationContext(),
                    appItem.mIconUrl, true);
        } else {
            bmpDrawable = getIconCachedDrawable(appItem.mIconUrl);
        }
        // With no icon the one shared default drawable is shown. Clearing the callback right after
        // setImageDrawable drops the drawable's reference to this ImageView, since the same
        // drawable object is set on many rows.
        if (bmpDrawable == null) {
            vHolder.iconImageView.setImageDrawable(mDefaultDrawable);
            mDefaultDrawable.setCallback(null);
        } else {
            vHolder.iconImageView.setImageDrawable(bmpDrawable);
            bmpDrawable.setCallback(null);
        }

        // set app name
        vHolder.titleTextView.setText(appItem.mName);

        // set app size
        vHolder.sizeTextView.setText(appItem.mSizeText);

        // set app rating
        vHolder.scoreRatingBar.setRating(appItem.mRating);

        //set downloadnumber of the app
        if (true == mIsShowDLNum) {
            // A null count still sets empty text so a recycled row does not keep the previous
            // app's count.
            if (appItem.mDownloadNum != null) {
                vHolder.downlaodcountTextView.setText(appItem.mDownloadNum + " "
                        + mContext.getString(R.string.btn_download));
            } else {
                vHolder.downlaodcountTextView.setText("");
            }
            vHolder.downlaodcountTextView.setVisibility(View.VISIBLE);
        } else {
            vHolder.downlaodcountTextView.setVisibility(View.GONE);
        }
        //set date of the app
        if (true == mIsShowDate)
        {
            // Same empty-text reset as the count, with the date shown in its toString form.
            if (appItem.mLastUpdateDate != null) {
                vHolder.dateTextView.setText(appItem.mLastUpdateDate.toString());
            } else {
                vHolder.dateTextView.setText("");
            }
            vHolder.dateTextView.setVisibility(View.VISIBLE);
        } else {
            vHolder.dateTextView.setVisibility(View.GONE);
        }

        //set category of the app
        if (true == mIsShowCategory) {
            // Same reset for a missing category name.
            if (appItem.mCategoryName != null) {
                vHolder.categoryTextView.setText(appItem.mCategoryName);
            } else {
                vHolder.categoryTextView.setText("");
            }
            vHolder.categoryTextView.setVisibility(View.VISIBLE);
        } else {
            vHolder.categoryTextView.setVisibility(View.GONE);
        }

        // check app status
        PackageState pkgState = PackageInfo.getPackageState(
                getContext(),appItem.mPackageName, appItem.mVersionCode);
        // A missing state is replaced by UNKNOW so the status checks below always receive a value.
        if (pkgState == null) {
            pkgState = PackageState.UNKNOW;
        }
        // A recycled row may carry a disabled button or hidden text from another state, so both
        // are reset before the branches choose the display.
        vHolder.operateButton.setEnabled(true);
        vHolder.operateText.setVisibility(View.VISIBLE);
        vHolder.operateFocusText.setVisibility(View.GONE);
        //downloading
        if (PackageInfo.isStatusDownloading(pkgState)) {
            // While downloading the button is disabled and the focus-colored text replaces the
            // normal status text.
            vHolder.operateButton.setEnabled(false);
            vHolder.operateText.setVisibility(View.GONE);
            vHolder.operateFocusText.setVisibility(View.VISIBLE);
            vHolder.operateFocusText.setTextColor(TEXT_COLOR_FOCUS);
            setIconStatus(vHolder.operateButton, vHolder.operateIcon, vHolder.operateFocusText,
                    R.drawable.app_item_status_downloading, R.string.btn_downloading, position);
        }
        //can install
        else if (PackageInfo.isStatusCanInstall(pkgState)) {
            setIconStatus(vHolder.operateButton, vHolder.operateIcon, vHolder.operateText,
                    R.drawable.app_item_status_install_selector, R.string.btn_install, position);
        } // download paused, can continue
        else if (PackageInfo.isStatusDownloadPaused(pkgState)) {
            setIconStatus(vHolder.operateButton, vHolder.operateIcon, vHolder.operateText,
                    R.drawable.app_item_status_continue_selector, R.string.btn_continue, position);
        } // update or download
        else {
            // Reads the installed version code of the package; a value above zero is treated as
            // installed and compared with the item's code. Example: item 12 against installed 10
            // offers an update, 8 against 10 offers a download, 10 against 10 shows installed.
            int vcode = GlobalUtil.getVersionCode(getContext(), appItem.mPackageName);
            if (vcode > 0) {
                // can update
                if (appItem.mVersionCode > vcode) {
                    setIconStatus(vHolder.operateButton, vHolder.operateIcon, vHolder.operateText,
                            R.drawable.app_item_status_update_selector, R.string.btn_can_update,
                            position);
                }
                // can download
                else if (appItem.mVersionCode < vcode) {
                    setIconStatus(vHolder.operateButton, vHolder.operateIcon, vHolder.operateText,
                            R.drawable.app_item_status_download_selector, R.string.btn_download,
                            position);
                    vHolder.operateIcon.setTag(Integer.valueOf(position));
                    vHolder.operateButton.setTag(Integer.valueOf(position));
                }
                // installed
                else {
                    // Equal versions disable the button and use the focus text, the same style as
                    // the downloading state.
                    vHolder.operateButton.setEnabled(false);
                    vHolder.operateText.setVisibility(View.GONE);
                    vHolder.operateFocusText.setVisibility(View.VISIBLE);
                    vHolder.operateFocusText.setTextColor(TEXT_COLOR_FOCUS);
                    setIconStatus(vHolder.operateButton, vHolder.operateIcon,
                                vHolder.operateFocusText,
                            R.drawable.app_item_status_installed_pressed,
                            R.string.btn_installed, position);
                }
            } // download
            else {
                // No installed version, so a plain download is offered.
                setIconStatus(vHolder.operateButton, vHolder.operateIcon,vHolder.operateText,
                         R.drawable.app_item_status_download_selector, R.string.btn_download,
                         position);
                vHolder.operateIcon.setTag(Integer.valueOf(position));
                vHolder.operateButton.setTag(Integer.valueOf(position));
            }
        }
        return convertView;
    }

    /**
     * Shared by every row's button; the item is found only through the Integer position tag set in
     * setIconStatus, and a button without a tag does nothing.
     */
    private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            Integer tag = (Integer) view.getTag();
            if (tag != null) {
                App appItem = (App) getItem(tag);
                if (appItem != null) {
                    final ContentResolver cr = view.getContext().getContentResolver();
                    // The state is read again here instead of taken from what the row shows, so
                    // the action follows the current download record.
                    PackageInfo pkgInfo = PackageInfo.getPackageInfo(cr,
                            appItem.mPackageName, appItem.mVersionCode);
                    PackageState pkgState = pkgInfo != null ? pkgInfo.getState()
                            : PackageState.UNKNOW;
                    // nothing to do while downloading
                    if (PackageInfo.isStatusDownloading(pkgState)) {
                    }
                    // install
                    else if (PackageInfo.isStatusCanInstall(pkgState)) {
                        // Starts the installer with a file URI of the downloaded APK.
                        File file = pkgInfo.getDownloadedFile(cr);
                        GlobalUtil.startApkInstallActivity(getContext(), appItem.mPackageName,
                                appItem.mVersionCode, Uri.fromFile(file));
                    } // continue downloading
                    else if (PackageInfo.isStatusDownloadPaused(pkgState)) {
                        // The download id is the last path segment of the download URI, parsed by
                        // ContentUris.parseId; the list is redrawn afterwards to show the resumed
                        // state.
                        Uri uri = pkgInfo.getDownloadUri();
                        long id = ContentUris.parseId(uri);
                        resumeDownload(id, pkgInfo);
                        notifyDataSetChanged();
                    } // update or download
                    else {
                        // Repeats getView's version comparison. A newer item starts its download
                        // straight through the activity, bypassing the task-count query in
                        // downloadFile and filed under the manage tab constants instead of this
                        // adapter's ids; an older item goes through downloadFile; an equal version
                        // does nothing.
                        int latest = GlobalUtil
                                .getVersionCode(getContext(), appItem.mPackageName);
                        // update
                        if (latest > 0) {
                            if (appItem.mVersionCode > latest) {
                                ((AbsEnhanceActivity)getContext())
                                       .downloadFile(appItem,
                                               new AbsEnhanceActivity.OnDownloadFileListener() {

                                                @Override
                                                 public void onDownload(long id, int errNo) {
                                                 // The queued toast appears only when errNo is 0 and
                                                 // the id is not negative; the list is redrawn in
                                                 // either case.
                                                 if (errNo == 0
                                                                  && id >= 0) {
                                                          GlobalUtil.shortToast(getContext(),
                                                                         R.string.toast_download_queue,
                                                                         getContext().getResources()
                                                                                 .getDrawable(R.drawable.ic_yes));
                                                         }
                                                          notifyDataSetChanged();
                                                     }
                                              }, String.valueOf(Constants.TABID_MANAGE), mContext.getString(R.string.menu_manager),
                                              String.valueOf(Constants.TABID_MANAGE_LOCAL), mContext.getString(R.string.menu_local_manage), String.valueOf(0), "",
                                              Constants.QUERY_CHANNEL_NORMAL);
                            } else if (appItem.mVersionCode < latest) {
                                downloadFile(view, appItem);
                            }
                        }
                        // download
                        else {
                            downloadFile(view, appItem);
                        }
                    }
                }
            }
        }
    };

    /**
     * Set icon and status.
     *
     * @param operationButton <code>View</code> clicking event.
     * @param iconView Icon <code>ImageView</code> of status.
     * @param statusText Status <code>TextView</code> text of icon.
     * @param icon Icon resource.
     * @param text Status string.
     * @param position Specified <code>View</code> position.
     */
    private void setIconStatus(View operationButton, ImageView iconView, TextView statusText, int icon,
            int text, int position) {
        // Tags both the icon and the button with the row position; the click listener reads the
        // button's tag to find the item, so each getView branch passes through here.
        iconView.setImageResource(icon);
        statusText.setText(text);
        iconView.setTag(Integer.valueOf(position));
        operationButton.setTag(Integer.valueOf(position));
    }

    public Drawable getIconCachedDrawable(String url) {
        // A null or empty URL returns null without touching the cache, and getView then shows the
        // default icon; otherwise the cache is asked with mIconListener so a finished load can
        // notify the list.
        return TextUtils.isEmpty(url) ? null : IconCache.get(
                getContext().getApplicationContext(), url, mIconListener, true);
    }

    public Drawable getIconDefaultDrawable(String url) {
        return null;
    }

    /**
     * Handles pause and resume directly when no PackageInfo is available.
     */
    private DownloadManager mDownloadManager;

    private final int Mask = 1;

    /**
     * Without a PackageInfo the DownloadManager acts on the id; otherwise PackageInfo performs the
     * pause.
     */
    private void pauseDownload(long id, PackageInfo pkgInfo) {
        if (pkgInfo == null) {
            mDownloadManager.pauseDownload(id);
        } else {
            pkgInfo.pauseDownload(mContext, id);
        }
    }

    /**
     * Same dispatch as pauseDownload, for resuming.
     */
    private void resumeDownload(long id, PackageInfo pkgInfo) {
        if (pkgInfo == null) {
           mDownloadManager.resumeDownload(id);
        } else {
            pkgInfo.resumeDownload(mContext, id);
        }
    }

    private void downloadFile(final View view, App appItem){
      //Judge whether the number of download task reaches 50
        String whereClause = "status = '192' OR status = '198'";
        // Counts rows of the downloads table that match the status clause above; at or above
        // Constants.DOWNLOAD_APP_MAX a warning dialog is shown and no download starts.
        Cursor cursor = mContext.getContentResolver().query(
                Downloads.CONTENT_URI,
                new String[] {
                    "title"
                },
                whereClause, null, null);
        if (cursor.getCount() >= Constants.DOWNLOAD_APP_MAX) {
            cursor.close();
            // The dialog's only button just dismisses it.
            final WarnDialog warnDialog = new WarnDialog(mContext);
            warnDialog.setIcon(R.drawable.ic_dialog_exclamation);
            warnDialog.setTitle(R.string.dialog_download_title);
            warnDialog.setMessage(R.string.toast_download_max_number);
            warnDialog.setPositiveButton(R.string.btn_ok,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warnDialog.dismiss();
                        }
                    });
            warnDialog.show();
        } else {
            // The cursor is closed in both branches. The download then goes through the hosting
            // activity, so the adapter's context must be an AbsEnhanceActivity, and carries this
            // adapter's tab and menu ids.
            cursor.close();
           ((AbsEnhanceActivity) getContext()).downloadFile(appItem,
                   new AbsEnhanceActivity.OnDownloadFileListener() {

                        @Override
                        public void onDownload(long id, int errNo) {
                            // Same callback as the update path: a toast on success, a redraw every
                            // time.
                            if (errNo == 0
                                    && id >= 0) {
                                GlobalUtil.shortToast(getContext(),
                                        R.string.toast_download_queue, view
                                                .getContext().getResources()
                                                .getDrawable(R.drawable.ic_yes));
                            }
                            notifyDataSetChanged();
                        }
                    }, String.valueOf(mOneTabId) ,mOneTabName,
                         String.valueOf(mTwoTabId),mTwoTabName,String.valueOf(mMenuId),
                         mMenuName,
                      Constants.QUERY_CHANNEL_NORMAL);

        }
   }
}
