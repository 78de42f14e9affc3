/*
 * Shows the installed apps in a list where each one can be uninstalled, opened or inspected, with
 * bars for phone and SD card usage above it. Loading runs in three steps: setupInstallAppData
 * starts InstallAppLoadThread, the thread scans the apps and refills mInstalledAppList on the UI
 * thread, and then MSG_LOADED on mHandler creates the adapter once and starts icon loading.
 * mInstalledAppList is the same list object the adapter reads, so it is only ever refilled in
 * place. The sort order can be picked from a popup; the choice is kept in shared preferences as a
 * number starting at 1 and applied again on later scans. onResume, install-state changes and
 * broadcasts all start new scans or new capacity reads.
 */
package com.sohu.store.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.ui.dialog.SingleChoiceDialog;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.ui.view.TextProgressBar;
import com.sohu.store.util.ApkUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.StorageUtil;
import com.sohu.store.util.TimeUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class UninstallManageActivity extends AbsManageActivity implements
        View.OnClickListener {

    /**
     * Tag value on the title bar's "more" button; onClick matches it to open the sort popup.
     */
    private final int ACTION_SHOW_OPERATE = 1005;

    /**
     * Reads its rows from mAppList and not from ArrayAdapter's own storage, because super(c, 0)
     * gets no objects; this is why getCount and getItem are overridden.
     */
    public class UninstallListAdapter extends ArrayAdapter<IDataItem> {

        /**
         * Set by the list's scroll listener; getView reads it to pick which IconCache lookup to
         * use.
         */
        public boolean SCROLLING = false;

        /**
         * Each row's operate button has a tag of the form "position-operation", set in getView.
         * For example, row 3 gives "3-" followed by CMD_UNINSTALL, which splits into two parts. A
         * null tag, or a tag that does not split into exactly two parts, does nothing. Only
         * CMD_UNINSTALL leads to an action.
         */
        private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                String tag = (String)v.getTag();
                if(tag != null){
                    String[] indexs = tag.split("-");
                    if(indexs.length == 2){
                        int position = NumberUtil.toInt(indexs[0]);
                        int operation = NumberUtil.toInt(indexs[1]);
                        // The position comes from the tag set when the row was last bound, so it
                        // indexes the current list contents.
                        App app = mAppList.get(position);
                        switch (operation) {
                            case Constants.CMD_UNINSTALL:
                                if (app != null) {
                                   GlobalUtil.startUninstallActivity(v.getContext(),
                                            app.mPackageName, app.mVersionCode);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        };

        public void setScrolling(boolean scrolling) {
            this.SCROLLING = scrolling;
        }

        /**
         * items is kept as a reference and not copied; the activity refills that same list and
         * then calls notifyDataSetChanged.
         */
        public UninstallListAdapter(final Context c, ArrayList<App> items) {
            super(c, 0);
            mContext = c;
            mAppList = items;
            mDefaultIcon = c.getResources().getDrawable(R.drawable.ic_default);
        }

        /**
         * Returns 0 both for a null list and for an empty one.
         */
        public int getCount() {
            if (mAppList != null && mAppList.size() > 0) {
                return mAppList.size();
            }
            return 0;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public IDataItem getItem(int position) {
            return mAppList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates the row and caches its child views in a ViewHolder only when no recycled view
         * is given. For a recycled view it reuses the holder kept in the view's tag. Every field
         * is then bound again, because a recycled row still shows the last app it held.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder;

            if (convertView == null) {
                convertView = new AppListItem(getContext(),
                        R.layout.list_item_local_uninstall_manage);
                vHolder = new ViewHolder();
                vHolder.iconImageView = (ImageView) convertView
                        .findViewById(R.id.icon);
                vHolder.nameTextView = (TextView) convertView
                        .findViewById(R.id.title);
                vHolder.sizeTextView = (TextView) convertView
                        .findViewById(R.id.size);
                vHolder.versionTextView = (TextView) convertView
                        .findViewById(R.id.version);
                vHolder.installTimeTextView = (TextView) convertView
                        .findViewById(R.id.time);
                vHolder.operateButton = convertView
                        .findViewById(R.id.operation_button);
                vHolder.operateButton.setOnClickListener(this.mOperateButtonClickListener);
                vHolder.operateIcon = (ImageView) convertView
                        .findViewById(R.id.operation_status_icon);
                vHolder.operateText = (TextView) convertView
                        .findViewById(R.id.operation_status_text);
                vHolder.operateButton2 = (Button)convertView.findViewById(R.id.operation_button2);
                vHolder.operateButton2.setOnClickListener(this.mOperateButtonClickListener);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }

            // Even and odd rows get different background selectors; for example, position 4 uses
            // the "event" selector and position 5 uses the "odd" selector.
            if (position % 2 == 0) {
                convertView
                        .setBackgroundResource(R.drawable.list_item_bg_event_selector);
            } else {
                convertView
                        .setBackgroundResource(R.drawable.list_item_bg_odd_selector);
            }

            App item = mAppList.get(position);
            Drawable icon;
            // While the list is scrolling, the icon comes from getCacheIcon. Once scrolling stops,
            // getInstalledAppIcon is used, and the scroll listener posts MSG_ICON_READY so the
            // visible rows are filled in.
            if (SCROLLING) {
                icon = IconCache.getCacheIcon(mContext.getApplicationContext(),
                        item.mPackageName, mIconLoadCompleteListener,
                        true);
            } else {
                icon = IconCache.getInstalledAppIcon(
                        mContext.getApplicationContext(), item.mPackageName,
                        mIconLoadCompleteListener,
                        true);
            }
            if (icon == null) {
                icon = mDefaultIcon;
            }
            vHolder.iconImageView.setImageDrawable(icon);
            // setImageDrawable registers the ImageView as the drawable's callback; clearing it
            // here stops the drawable from keeping a reference to this row's view.
            icon.setCallback(null);
            
            vHolder.nameTextView.setText(item.mName);
            vHolder.versionTextView.setText(item.mVersionName);
            vHolder.sizeTextView.setText(item.mSizeText);
            vHolder.installTimeTextView.setText(TimeUtil
                    .getApkFileTime(item.mFileTime));
            vHolder.operateButton.setEnabled(true);
            // The second button shares the click listener but is hidden, and getView never sets a
            // tag on it.
            vHolder.operateButton2.setVisibility(Button.GONE);
            vHolder.operateText.setText(R.string.btn_uninstall);
            vHolder.operateIcon
                    .setImageResource(R.drawable.app_item_status_delete_selector);
			int operation = Constants.CMD_UNINSTALL;
			// Encodes the row index and the command for mOperateButtonClickListener to split
			// again.
			vHolder.operateButton.setTag(position + "-" + operation);
            return convertView;
        }

        private ArrayList<App> mAppList;
        private Drawable mDefaultIcon;
        private Context mContext;
	}
    
    private UninstallListAdapter mUninstallAdapter = null;
    /**
     * True once a scan's results are in mInstalledAppList. MSG_LOADED only acts when it is true,
     * and setupInstallAppData reads it to choose between reposting MSG_LOADED and starting a new
     * scan.
     */
    private boolean mInstalledLoaded = false;
    private ListView mUninstallListView;
    /**
     * Shared with the adapter as its mAppList. It is created in onCreate and afterwards only
     * cleared and refilled, never replaced.
     */
    private ArrayList<App> mInstalledAppList;
    private FrameLayout mMenu;
    private NewMenuHandler mMenuHandler;
    private TextView mSdCardTextView;
    private TextProgressBar mSdCardProgress;
    private TextView mMobileTextView;
    private TextProgressBar mMobileProgress;

    /**
     * Cached child views of one row, kept in the row view's tag so getView skips findViewById on
     * recycled rows.
     */
    private static class ViewHolder {
        ImageView iconImageView;
        TextView nameTextView;
        TextView sizeTextView;
        TextView versionTextView;
        TextView installTimeTextView;
        ImageView operateIcon;
        View operateButton;
        TextView operateText;
        Button operateButton2;
    }

    protected TextView mTitleTextView;
    protected ImageButton mTitleLeftButton;
    private final int MSG_LOADED = 1;

    /**
     * Preference key for the chosen sort order, stored as a 1-based number where 1 is the default.
     */
    private final String UNINSTALL_CURRENT_COMPARATOR_WAY = "uninstall_current_comparator_way";

    /**
     * Reads the stored sort order before setupData, so the first scan is already sorted by it.
     * changeContentViewState(true) runs before loading starts, and MSG_LOADED later calls it with
     * false.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_uninstallmanage);
        this.mInstalledAppList = new ArrayList<App>();
        SharedPreferences shared = PreferenceManager
                .getDefaultSharedPreferences(this);
        int comparatorPosition = shared.getInt(
                UNINSTALL_CURRENT_COMPARATOR_WAY, 1);
        mCurrentComparator = getComparator(comparatorPosition);
        mMenu = (FrameLayout) findViewById(R.id.menu_container);
        mMenuHandler = NewMenuHandler.getInstance(this, mMenu);
        mMenuHandler.onCreateOptionsMenu();
        setupTitleBar();
        // create mobile and sd card capacity
        mSdCardTextView = (TextView) findViewById(R.id.sdcard_title);
        mSdCardProgress = (TextProgressBar) findViewById(R.id.sdcard_capacity_progressbar);
        // Without an SD card, its title and bar are hidden and never updated, because
        // setupMobileAndSDcardCapacity checks the same condition.
        if (StorageUtil.isExistSdCard()) {
            mSdCardTextView.setText(R.string.sdcard);
        } else {
            mSdCardTextView.setVisibility(View.GONE);
            mSdCardProgress.setVisibility(View.GONE);
        }
        mMobileTextView = (TextView) findViewById(R.id.mobile_title);
        mMobileTextView.setText(R.string.mobile);
        mMobileProgress = (TextProgressBar) findViewById(R.id.mobile_capacity_progressbar);

        setupViews();
        changeContentViewState(true);
        setupData();
        
        // Each install or removal reported by the application triggers a rescan through this
        // listener; it is removed again in onDestroy.
        getSohuApplication().registerOnAppInstallStateChangeListener(
        		mOnInstallStateChangeListener);
        this.registerIntentReceivers();
    }

    // set the title bar
    private void setupTitleBar() {
        View titleLayout = findViewById(R.id.title_bar_area);
        if (mTitleTextView == null) {
            mTitleTextView = (TextView) titleLayout
                    .findViewById(android.R.id.title);
        }
        mTitleTextView.setText(R.string.local_manage_group_uninstall);
        if (mTitleLeftButton == null) {
            mTitleLeftButton = (ImageButton) titleLayout.findViewById(R.id.title_left_button);
        }
        
        ImageButton operate_button = (ImageButton) findViewById(R.id.apk_manager_more);
        operate_button.setTag(ACTION_SHOW_OPERATE);
        operate_button.setOnClickListener(this);
        
        mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        // Clearing the flag makes setupInstallAppData start a new scan instead of only reposting
        // MSG_LOADED. If a scan started in onCreate is still running, the call starts nothing.
        mInstalledLoaded = false;// 要求状态重绘
        setupData(); // 重新显示
        setupMobileAndSDcardCapacity();// 显示容量
        if (mUninstallAdapter != null) {// 重绘状态
            mUninstallAdapter.notifyDataSetChanged();
        }
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        // The menu is hidden directly with setVisibility and not through menuExit.
        if (mMenuHandler.getVisibility() == View.VISIBLE) {
            mMenuHandler.setVisibility(View.GONE);
        }
        super.onPause();
    }

    // 显示手机和SD卡容量
    private void setupMobileAndSDcardCapacity() {
        long totalCapacity = StorageUtil.getMobileTotalSize();
        int percentage;
        if (totalCapacity <= 0) {
            percentage = 0;
        } else {
            long remainCapacity = StorageUtil.getMobileAvailableSize();
            percentage = (int) (100 * (1 - remainCapacity * 1.0 / totalCapacity));
            totalCapacity = remainCapacity;
        }
        String leftText = getString(R.string.used_capacity).toString() + " "
                + percentage + "%";
        String remain = String.format("%.2f", totalCapacity
                / (1024 * 1024 * 1.0));
        String rightText = getString(R.string.usable_capacity).toString() + " "
                + remain + "MB";
        mMobileProgress.setLeftText(leftText);
        mMobileProgress.setRightText(rightText);
        mMobileProgress.setProgress(percentage);

        // Same computation for the SD card, and only when one is present, because its views were
        // hidden in onCreate otherwise.
        if (StorageUtil.isExistSdCard()) {
            totalCapacity = StorageUtil.getSdCardTotalSize();
            if (totalCapacity <= 0) {
                percentage = 0;
            } else {
                long remainCapacity = StorageUtil.getSdCardAvailaleSize();
                percentage = (int) (100 * (1 - remainCapacity * 1.0 / totalCapacity));
                totalCapacity = remainCapacity;
            }
            leftText = getString(R.string.used_capacity).toString() + " "
                    + percentage + "%";
            remain = String.format("%.2f", totalCapacity
                    / (1024 * 1024 * 1.0));
            rightText = getString(R.string.usable_capacity).toString() + " "
                    + remain + "MB";
            mSdCardProgress.setLeftText(leftText);
            mSdCardProgress.setRightText(rightText);
            mSdCardProgress.setProgress(percentage);
        }
    }

    @Override
    public void onBackPressed() {
        // A visible menu takes the back press and is closed instead of leaving the activity.
        if (mMenuHandler.getVisibility() == View.VISIBLE) {
            mMenuHandler.menuExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the "more" button is wired to this listener, and its tag is the Integer
        // ACTION_SHOW_OPERATE.
        int id = (Integer) view.getTag();
        switch (id) {
        case ACTION_SHOW_OPERATE:
            // Until the first load has built the adapter, the popup is not shown and a "loading"
            // toast appears instead.
            if (mInstalledLoaded && mUninstallAdapter != null) {
                this.showOperateWindow(this, view);
            } else {
                GlobalUtil.shortToast(this, R.string.toast_loading);
            }
            break;
        }
    }

    @Override
    protected void innitPopupContent(Context context, PopupWindow window) {
        SharedPreferences shared = PreferenceManager
        .getDefaultSharedPreferences(context);
        int position = shared.getInt(
        		UNINSTALL_CURRENT_COMPARATOR_WAY, 1);
        LayoutInflater inflater = LayoutInflater.from(context);
        ListView listview = (ListView) inflater.inflate(
                R.layout.apk_manager_operate_listview, null);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                SingleChoiceAdapter simplechoice = (SingleChoiceAdapter) parent
                        .getAdapter();
                simplechoice.setCurrentPosition(position);
                simplechoice.notifyDataSetChanged();
                // The popup is closed before the sort message is handled; the re-sort itself runs
                // later, when mHandler takes the message.
                if (mOperateWindow != null) {
                    mOperateWindow.dismiss();
                }
                Message msg = Message.obtain(mHandler);
                msg.arg1 = position + 1;
                msg.what = MSG_APK_COMPARATOR;
                msg.sendToTarget();
            }
        });
        String[] operateArray = getResources().getStringArray(R.array.uninstall_manager_operate);
        SingleChoiceAdapter simplechoice = new SingleChoiceAdapter(this,operateArray);
        simplechoice.setCurrentPosition(position - 1);
        listview.setAdapter(simplechoice);
        window.setContentView(listview);
    }
    
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            // Builds the adapter only the first time; later loads reuse it, because it already
            // shares mInstalledAppList. Earlier pending MSG_ICON_READY messages are removed before
            // a new one is sent, so only one is queued.
            if (msg.what == MSG_LOADED) {
                // An empty list, too, gets the adapter and leaves the loading state.
                if (mInstalledLoaded) {
                    if (mUninstallAdapter == null) {
                        mUninstallAdapter = new UninstallListAdapter(
                        		UninstallManageActivity.this, mInstalledAppList);
                        mBaseAdapter = mUninstallAdapter;
                        mAdapter = null;
                        mUninstallListView.setAdapter(mUninstallAdapter);
                    }
                    changeContentViewState(false);
                    mManageHandler.removeMessages(Constants.MSG_ICON_READY);
                    mManageHandler.sendEmptyMessage(Constants.MSG_ICON_READY); //load ico
                }
            }
            
            // 切换排序方式
            if (msg.what == MSG_APK_COMPARATOR) {
                int position = msg.arg1;
                Comparator<App> comparator = getComparator(position);
                mCurrentComparator = comparator;
                Collections.sort(mInstalledAppList, comparator);
                mUninstallAdapter.notifyDataSetChanged();
                
                // 记录当前选择的排序方式
                SharedPreferences preference = PreferenceManager
                .getDefaultSharedPreferences(UninstallManageActivity.this);
                SharedPreferences.Editor edit = preference.edit();
                edit.putInt(UNINSTALL_CURRENT_COMPARATOR_WAY, position);
                edit.commit();
            }
        }
    };
    
    @Override
    protected void onDestroy() {
    	getSohuApplication().removeOnAppInstallStateChangeListener(
    			mOnInstallStateChangeListener);
    	this.unregisterIntentReceivers();
        super.onDestroy();
    }
    
    /**
     * Non-null from the start of a scan until the scan's UI-thread step clears it;
     * setupInstallAppData uses it to avoid starting two scans at once.
     */
    private InstallAppLoadThread mInstallAppLoadThread;
    
    /**
     * Scans and pre-sorts the apps off the UI thread. The list is sorted again on the UI thread
     * with mCurrentComparator, so the order the user chose is the one shown.
     */
    private class InstallAppLoadThread extends Thread {
        @Override
        public void run() {
            final ArrayList<App> installedList = ApkUtil
                    .getInstalledAppList(UninstallManageActivity.this, false);
            Collections.sort(installedList, getComparator(1));
            // The shared list is refilled on the UI thread, where the adapter reads it.
            runOnUiThread(new Runnable() {
                public void run() {
                    if(mInstalledAppList == null){
                        mInstalledAppList = new ArrayList<App>();
                    }else{
                        mInstalledAppList.clear();
                    }
                    mInstalledAppList.addAll(installedList);
                    Collections.sort(mInstalledAppList, mCurrentComparator);
                    if (mUninstallAdapter != null) {
                        mUninstallAdapter.notifyDataSetChanged();
                    }
                    // The flag is set before MSG_LOADED is sent, because the handler ignores
                    // MSG_LOADED while the flag is false.
                    mInstalledLoaded = true;
                    mInstallAppLoadThread = null;
                    mHandler.sendEmptyMessage(MSG_LOADED);
                }
            });
        }
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        mUninstallListView = (ListView) findViewById(R.id.uninstall_list);
        if (mUninstallListView != null) {
            mUninstallListView.setOnScrollListener(new ListViewOnScrollListener() {

                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Any state other than idle counts as scrolling. Returning to idle switches
                    // the adapter back to full icon lookups and asks for the visible icons to be
                    // loaded.
                    if (scrollState != ListView.OnScrollListener.SCROLL_STATE_IDLE) {
                        // 正在滚动
                        mUninstallAdapter.setScrolling(true);
                        mInScroll = true;
                    } else {
                        // 停止滚动
                        mUninstallAdapter.setScrolling(false);
                        mInScroll = false;
                        mManageHandler.removeMessages(Constants.MSG_ICON_READY);
                        mManageHandler.sendEmptyMessage(Constants.MSG_ICON_READY); //load ico
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                        int visibleItemCount, int totalItemCount) {
                    
                }
            });
        }
        // Fills in item.mId from the PackageInfo provider, found by package name and version code,
        // before opening the detail screen. The App in the shared list keeps that id afterwards.
        mUninstallListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                    long arg3) {
                App item = (App) mUninstallAdapter.getItem(position);
                
                PackageInfo pInfo = PackageInfo.getPackageInfo(getContentResolver(),
                        item.mPackageName, item.mVersionCode);
                if(pInfo != null){
                    item.mId = pInfo.getAppId();
                }
                if (item != null) {
					GlobalUtil.startAppDetailActivity(
							UninstallManageActivity.this,
							item,
							Constants.TABID_MANAGE,
							getString(R.string.menu_manager),
							Constants.TABID_MANAGE_LOCAL,
							getString(R.string.menu_local_manage),
							0,
							"",
							Constants.QUERY_CHANNEL_NORMAL);
                }
            }
        });
        // Opens a dialog with three choices and consumes the long click. When getItem returns
        // null, it returns false.
        mUninstallListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view,
                    int position, long id) {
                boolean result = true;
                final App item = (App) mUninstallAdapter.getItem(position);
                if (item == null) {
                    result = false;
                } else {
                    final int itemsId = R.array.dialog_localmanage_installed;
                    final SingleChoiceDialog menuDialog = new SingleChoiceDialog(
                            UninstallManageActivity.this);
                    menuDialog.setTitle(item.mName);
                    // 打开、卸载、详情
                    final int[] cmds = {
                        Constants.CMD_LAUNCH,
                        Constants.CMD_UNINSTALL,
                        Constants.CMD_DETAIL
                    };
                    // which is used as an index into cmds, so the dialog_localmanage_installed
                    // array must list its three items in the same order as cmds and have no more
                    // entries than cmds.
                    menuDialog.setItems(itemsId, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            int cmd = cmds[which];
                            if (Constants.CMD_UNINSTALL == cmd) {
                                GlobalUtil.startUninstallActivity(
                                        UninstallManageActivity.this, item.mPackageName,
                                        item.mVersionCode);
                            } else if (Constants.CMD_LAUNCH == cmd) {
                                GlobalUtil.launchApp(UninstallManageActivity.this,
                                        item.mPackageName, item.mName);
                            } else if (Constants.CMD_DETAIL == cmd) {
                                PackageInfo pInfo = PackageInfo.getPackageInfo(getContentResolver(),
                                        item.mPackageName, item.mVersionCode);
                                if(pInfo != null){
                                    item.mId = pInfo.getAppId();
                                }
                                if (item != null) {
									GlobalUtil.startAppDetailActivity(
											UninstallManageActivity.this,
											item,
											Constants.TABID_MANAGE,
											getString(R.string.menu_manager),
											Constants.TABID_MANAGE_LOCAL,
											getString(R.string.menu_local_manage),
											0,
											"",
											Constants.QUERY_CHANNEL_NORMAL);
                                }
                            }
                        }
                    });
                    menuDialog.show();
                }
                return result;
            }
        });
    }
    
    /**
     * initial the data
     */
    @Override
    protected void setupData() {
        super.setupData();
        setupInstallAppData();
    }
    
    /**
     * Each of the four actions only redraws the list. Every broadcast, whatever its action, also
     * refreshes the capacity bars.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            GlobalUtil.logV("receive broadcast:" + action);
            if (TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_SUCCESS")) {
                if (mUninstallAdapter != null) {
                    mUninstallAdapter.notifyDataSetChanged();
                }
            } else if (TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_FINISH")) {
                    if (mUninstallAdapter != null) {
                        mUninstallAdapter.notifyDataSetChanged();
                    }
            } else if (TextUtils.equals(action, Intent.ACTION_MEDIA_EJECT)) { // sdcard被卸载
                if (mUninstallAdapter != null) {
                    mUninstallAdapter.notifyDataSetChanged();
                }
            } else if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)) { // sdcard挂载
                if (mUninstallAdapter != null) {
                    mUninstallAdapter.notifyDataSetChanged();
                }
            }
            setupMobileAndSDcardCapacity();
        }
    };
    
    /**
     * The same receiver is registered twice. Media mount and eject intents carry a file: URI, so
     * their filter needs the "file" data scheme, and the download actions go in a filter without
     * one.
     */
    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("sohu.intent.action.DOWNLOAD_SUCCESS");
        filter.addAction("sohu.intent.action.DOWNLOAD_FINISH");
        registerReceiver(mReceiver, filter);
        
        IntentFilter sdcardFilter = new IntentFilter();
        sdcardFilter.addAction(Intent.ACTION_MEDIA_EJECT);
        sdcardFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        sdcardFilter.addDataScheme("file");
        registerReceiver(mReceiver, sdcardFilter);
    }
    
    private void unregisterIntentReceivers() {
        // Unregistering the receiver once removes both of its registrations.
        unregisterReceiver(mReceiver);
    }
    
    /**
     * Clears the loaded flag before asking for data, so a finished scan's results are not simply
     * shown again.
     */
    private final SohuApplication.OnAppInstallStateChangeListener mOnInstallStateChangeListener = new
    SohuApplication.OnAppInstallStateChangeListener() {

		@Override
		public void onChange(boolean isInstall, String packageName, boolean updateChange) {
			mInstalledLoaded = false;
			setupInstallAppData();
		}
    	
    };
    
    /**
     * Handles three cases. With no scan recorded, it starts one. When the recorded scan has ended,
     * it either reposts MSG_LOADED, if the results are loaded, or starts a new scan. While a scan
     * is still running, it does nothing, and that scan's results are the ones shown.
     */
    private void setupInstallAppData() {
    	if (mInstallAppLoadThread == null) {
    		try {
    			mInstallAppLoadThread = new InstallAppLoadThread();
    			mInstallAppLoadThread.start();
    		} catch (Exception e) {
    			GlobalUtil.logE(e.getMessage(), e);
    		}
    	} else if (!mInstallAppLoadThread.isAlive()) {
			if (mInstalledLoaded) {
	    		mHandler.sendEmptyMessage(MSG_LOADED);
			} else {
				try {
	    			mInstallAppLoadThread = new InstallAppLoadThread();
	    			mInstallAppLoadThread.start();
	    		} catch (Exception e) {
	    			GlobalUtil.logE(e.getMessage(), e);
	    		}
			}
    	}
    }
    
    // menu start
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        boolean handle = false;
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_MENU:
                    handle = true;
                    if (mMenuHandler.getVisibility() == View.VISIBLE) {
                        mMenuHandler.menuExit();
                    } else {
                        mMenuHandler.showMenu();
                    }
                    break;
            }
        }
        if (!handle) {
            handle = super.dispatchKeyEvent(event);
        }

        return handle;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP
                && mMenuHandler.getVisibility() == View.VISIBLE
                && !isTouchMenu(event)) {
            // 菜单显示的时候，点击菜单之外的地方，需要把菜单隐藏起来
            mMenuHandler.menuExit();
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Compares the event's x and y with the menu's rectangle, both edges included. For example,
     * with a rectangle from (0, 600) to (480, 800), a touch at (240, 800) counts as inside.
     */
    public boolean isTouchMenu(MotionEvent event) {
        Rect rect = mMenuHandler.getMenuRectPos();
        int x = (int) event.getX();
        int y = (int) event.getY();
        if (x >= rect.left && x <= rect.right && y >= rect.top
                && y <= rect.bottom) {
            return true;
        }
        return false;
    }

    // menu end
    @Override
    protected View getContentView() {
        return mUninstallListView;
    }
}
