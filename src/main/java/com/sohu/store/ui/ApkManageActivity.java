/*
 * Lists the APK files found under external storage and the app's private files directory, and lets
 * the user sort them, install them, and delete them one at a time or in a batch. ApkLoadThread
 * scans on a background thread and refills mApkAppList on the UI thread, then posts MSG_APK_LOADED
 * to mHandler; the handler builds the adapter on the first non-empty load and switches the hint,
 * guide and list views. Broadcasts for finished downloads, deletions and storage eject or mount
 * feed the same list. Batch deletion drains mCheckedList one item per 300 ms tick, and the chosen
 * sort position is kept in default shared preferences.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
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
import com.sohu.store.download.Downloads;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.util.ComparatorFactory;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.ui.view.StatusButton;
import com.sohu.store.ui.view.TextProgressBar;
import com.sohu.store.util.ApkUtil;
import com.sohu.store.util.FileUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.StorageUtil;
import com.sohu.store.util.TimeUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

/**
 * Besides the list, the activity listens to its own title-bar buttons; each of those carries an
 * Integer ACTION_ tag that onClick switches on. Fields such as mBaseAdapter, mInScroll,
 * mManageHandler and mOperateWindow, and calls like changeContentViewState and showOperateWindow,
 * come from AbsManageActivity.
 */
public final class ApkManageActivity extends AbsManageActivity implements View.OnClickListener {

    /**
     * Manage the apk files
     */
    private ListView mApkListView;

    /**
     * The apk file list
     */
    private ArrayList<App> mApkAppList;

    /**
     * Items ticked in batch mode. Membership is tested with indexOf and remove, so it follows
     * App's equals. Rows add or remove themselves here, select-all copies the whole list in, and
     * MSG_APK_DELETE consumes it from the head.
     */
    private ArrayList<App> mCheckedList = new ArrayList<App>();

    /**
     * The apk file list adapter
     */
    private ApkListAdapter mApkAdapter;

    /**
     * The what codes mHandler dispatches on. Each is tested in its own if, so a message runs only
     * the branch matching its code.
     */
    private final int MSG_APK_LOADED = 2;
    private final int MSG_APK_COMPARATOR = 3;
    private final int MSG_APK_BATCH_DELET = 4;
    private final int MSG_APK_NORMAL_DELET = 5;
    private final int MSG_APK_ALL = 6;
    private final int MSG_APK_DELETE = 7;
    /**
     * Not a message code: this is the gap in milliseconds between two batch-delete steps, so three
     * checked files are handled at about 0, 300 and 600 ms.
     */
    private final int MSG_DELAY_TIME = 300;

    /**
     * The arg1 values carried by MSG_APK_ALL, telling the handler whether to fill or empty
     * mCheckedList.
     */
    private final int MSG_ARG_SELECT_ALL = 101;
    private final int MSG_ARG_CANCEL_ALL = 102;

    /**
     * Tags for the title-bar and batch-mode buttons, numbered 1000 to 1005. onClick casts the tag
     * to Integer, so any view given this listener needs one of these values.
     */
    private final int ACTION_BACk = 1000;
    private final int ACTION_CANCEL = ACTION_BACk + 1;
    private final int ACTION_SELECT_ALL = ACTION_CANCEL + 1;
    private final int ACTION_CANCEL_ALL = ACTION_SELECT_ALL + 1;
    private final int ACTION_DELETE = ACTION_CANCEL_ALL + 1;
    private final int ACTION_SHOW_OPERATE = ACTION_DELETE + 1;

    /**
     * These match the rows of the operation popup: row 0 enters batch mode and rows 1 to 3 choose
     * name, size or time order. The same number is stored under CURRENT_COMPARATOR_WAY, so it
     * serves both as a popup position and as a sort key.
     */
    private final int COMPARATOR_NAME = 1;
    private final int COMPARATOR_SIZE = 2;
    private final int COMPARATOR_TIME = 3;

    /** Operation codes carried in the list item button tags */
    private final int OPERATE_DELETE = Constants.CMD_DELETE;
    /**
     * Row buttons carry string tags of the form "position-code" built from these codes. The click
     * listener splits the tag on the dash and acts on the second part.
     */
    private final int OPERATE_INSTALL = Constants.CMD_INSTALL;

    /**
     * Built once in onCreate, all ascending. mCurrentComparator must be set before setupData runs,
     * because both loader threads sort with it.
     */
    private Comparator<App> mNameComparator;
    private Comparator<App> mSizeComparator;
    private Comparator<App> mTimeComparator;
    private Comparator<App> mCurrentComparator;
    
    /**
     * Preference key holding the last chosen popup position, from 1 to 3. It is read in onCreate
     * and innitPopupContent and written by MSG_APK_COMPARATOR.
     */
    private final String CURRENT_COMPARATOR_WAY = "current_comparator_way";
    private FrameLayout mMenu;
    private NewMenuHandler mMenuHandler;
    
    /**
     * A flag whether apk file is loaded or not
     */
    private boolean mApkLoaded;

    /**
     * Looked up lazily in setupMobileAndSDcardCapacity the first time they are needed, then reused
     * on every refresh.
     */
    private TextView mSdCardTextView;
    private TextProgressBar mSdCardProgress;
    private TextView mMobileTextView;
    private TextProgressBar mMobileProgress;
    
    /**
     * The running scan, if any. setupApkData starts a new one only when this is null or not alive.
     * The thread clears it at the end of run(), and the eject and mount handlers also clear it.
     */
    private ApkLoadThread mApkLoadThread;
    
    private TextView mTitleTextView;
    private ImageButton mTitleBackButton;
    private ImageButton mOperateMoreButton;
    private Button mCacelButton;
    private View mOperateContainer;
    private Button mAllButton;
    private Button mDeleteButton;

    /**
     * Picks what the content area shows from two inputs: whether a card exists and whether the
     * load has finished. If the card is missing, the full-screen message says so. If loading is
     * done and the list is empty, it shows the no-APK message. If the list has items, it shows the
     * list and hides the guide. If loading is still running, it shows the function guide. The list
     * starts hidden and is made visible only in the loaded, non-empty case.
     */
    private void setupHintText() {
        mApkListView.setVisibility(View.GONE);
        View func_guide = this.findViewById(R.id.func_guide_frame);
        View full_screen = this.findViewById(R.id.fullscreen_area);
        TextView textView = (TextView) findViewById(R.id.message_txt);
        if(!StorageUtil.isExistSdCard()){
            changeProgressViewState(View.GONE);
            textView.setText(R.string.manage_no_sdcard);
            full_screen.setVisibility(View.VISIBLE);
        } else if(mApkLoaded && mApkAppList.size() == 0){
            changeProgressViewState(View.GONE);
            textView.setText(R.string.local_manage_group_no_apk);
            full_screen.setVisibility(View.VISIBLE);
        } else {
            full_screen.setVisibility(View.GONE);
        }
        //如果已加载且有数据，那么需要隐藏功能引导；未加载时，显示功能引导
        if(mApkLoaded && mApkAppList.size() > 0){
            //功能引导隐藏
            if(func_guide != null){
                FuncGuide.hide(func_guide);
            }
            full_screen.setVisibility(View.GONE);
            mApkListView.setVisibility(View.VISIBLE);
        } else if (!mApkLoaded) {
            //功能引导显示
            if(func_guide != null) {
                FuncGuide.show(func_guide);
            }
        } else if(mApkLoaded){
            changeProgressViewState(View.GONE);
            textView.setText(R.string.local_manage_group_no_apk);
            full_screen.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Created during field initialisation on the UI thread, so every branch runs there and can
     * touch the list, the adapter and the views without locking.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // The adapter is created only once a load returns at least one file. It wraps the
            // mApkAppList reference itself, so later changes to that list appear after
            // notifyDataSetChanged. Handing it to mBaseAdapter lets the base class reach the same
            // adapter.
            if (msg.what == MSG_APK_LOADED) {
                if (mApkAppList.size() > 0) {
                    if (mApkAdapter == null) {
                    	
                        mApkAdapter = new ApkListAdapter(ApkManageActivity.this, mApkAppList);
                        mApkListView.setAdapter(mApkAdapter);
                        mBaseAdapter = mApkAdapter;
                    }
                    mApkAdapter.notifyDataSetChanged();
                }
                setupHintText();
                changeContentViewState(false);
            }
            // arg1 is the popup row, from 1 to 3. The list is sorted in place, and that row is
            // saved so that the next launch and the next popup show the same order. mApkAdapter is
            // not null-checked here, because the popup opens only after ACTION_SHOW_OPERATE has
            // seen a loaded list with an adapter.
            if (msg.what == MSG_APK_COMPARATOR) {
                int position = msg.arg1;
                Comparator<App> comparator = getComparator(position);
                mCurrentComparator = comparator;
                Collections.sort(mApkAppList, comparator);
                mApkAdapter.notifyDataSetChanged();
                
                SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(ApkManageActivity.this);
                SharedPreferences.Editor editor = preference.edit();
                editor.putInt(CURRENT_COMPARATOR_WAY, position);
                editor.commit();
            }
            // Switching the mode makes every visible row rebind, which swaps its action buttons
            // for check marks (or back, in the NORMAL branch below).
            if (msg.what == MSG_APK_BATCH_DELET) {
                if (mApkAdapter != null) {
                    mApkAdapter.setDeleteMode(Delete.BATCH);
                    mApkAdapter.notifyDataSetChanged();
                }
            }
            if (msg.what == MSG_APK_NORMAL_DELET) {
                if (mApkAdapter != null) {
                    mApkAdapter.setDeleteMode(Delete.NORMAL);
                    mApkAdapter.notifyDataSetChanged();
                }
            }
            // Select-all clears first and then copies every list item, so ticking twice leaves no
            // duplicates in mCheckedList.
            if (msg.what == MSG_APK_ALL) {
                if (msg.arg1 == MSG_ARG_SELECT_ALL) {
                	mCheckedList.clear();
                	mCheckedList.addAll(mApkAppList);
                	if(mApkAdapter != null){
                		mApkAdapter.notifyDataSetChanged();
                	}
                }

                if (msg.arg1 == MSG_ARG_CANCEL_ALL) {
                    mCheckedList.clear();
                    if(mApkAdapter != null){
                        mApkAdapter.notifyDataSetChanged();
                    }
                }
            }
            // One step of the batch delete, which re-posts itself until the checked list is empty.
            // For example, with three checked files, each tick takes the head item, opens that
            // item's delete confirmation through deleteListApkFile and drops it from mCheckedList.
            // The fourth tick finds the list empty and leaves batch mode. An item leaves
            // mApkAppList only if its own dialog is confirmed.
            if (msg.what == MSG_APK_DELETE) {
                if (mCheckedList.size() > 0) {
                    App app = mCheckedList.get(0);
                    deleteListApkFile(app, 0);
                    mCheckedList.remove(0);
                    if(mApkAdapter != null){
                        mApkAdapter.notifyDataSetChanged();
                    }
                    sendEmptyMessageDelayed(MSG_APK_DELETE, MSG_DELAY_TIME);
                } else {
                    showOperateViews(false);
                    // Restores the back and more buttons and posts the return to normal row
                    // layout.
                    mHandler.sendEmptyMessage(MSG_APK_NORMAL_DELET);
                }
            }
        }
    };

    /**
     * Broadcast receive.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        // Handles both registered filters. Every action that does not return early ends by
        // refreshing the storage capacity bars, so deletes, downloads and media changes all update
        // the used and free figures.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            GlobalUtil.logV("receive broadcast:" + action);
            // If download is complete, load the downloaded file into the list
            if (TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_SUCCESS")) {

                // Cleared before the id check, so even a success broadcast with a bad id marks the
                // data as not loaded.
                mApkLoaded = false;

                // A missing extra reads as -1. Any id of zero or below returns here, which also
                // skips the capacity refresh at the end.
                long downloadid = intent.getLongExtra("download_id", -1l);
                if (downloadid <= 0) {
                    return;
                }

                // The file is read on a worker thread that appends it to the list later. The
                // notify here only redraws rows already shown, for example their install state.
                setupApkDataWhenDownloaded(downloadid);
                if (mApkAdapter != null) {
                    mApkAdapter.notifyDataSetChanged();
                }
            }
            
            if(TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_FINISH")) {
                if (mApkAdapter != null) {
                    mApkAdapter.notifyDataSetChanged();
                }
            }
            if (TextUtils.equals(action, "sohu.intent.action.ACTION_DELETE")) {
                // A true flag asks for a full rescan of storage. Without it the receiver only
                // redraws, which is enough after this activity's own deletions because the item is
                // already removed from the list.
                boolean refreshViews = intent.getBooleanExtra("refresh_flag", false);
                if (refreshViews) {
                    mApkLoaded = false;
                    setupApkData();
                }
                if (mApkAdapter != null) {
                    mApkAdapter.notifyDataSetChanged();
                }
            }
            // If SD card is eject, remove the data from list and refresh the
            // list view contents
            if (TextUtils.equals(action, Intent.ACTION_MEDIA_EJECT)) {
                // Interrupts the scan and drops its reference, so the next setupApkData call
                // starts a fresh thread instead of waiting for this one.
                if (mApkLoadThread != null) {
                    if (mApkLoadThread.isAlive()) {
                        try {
                            mApkLoadThread.interrupt();
                        } catch (Exception e) {

                        }
                    }
                    mApkLoadThread = null;
                }
                // Marked as loaded with an emptied list, so setupHintText treats the state as
                // finished and empty rather than still loading.
                mApkLoaded = true;

                if (mApkAppList != null) {
                    mApkAppList.clear();
                }
                if (mApkAdapter != null) {
                    mApkAdapter.notifyDataSetChanged();
                }

            }
            // If SD card be replugged in, load the apk data again
            if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)) {
                // Clearing the thread reference forces setupApkData to start a new scan even if an
                // older thread object is still held.
                mApkLoaded = false;
                mApkLoadThread = null;
                setupApkData();
            }
            //显示手机和sd卡容量
            setupMobileAndSDcardCapacity();
        }
    };

    /**
     * The order matters. The comparators and mCurrentComparator must exist before setupData starts
     * a scan that sorts with them, and the views must exist before data arrives. Receivers are
     * registered last, once the handlers they call are ready.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_apkmanage);
        
        // Create the apk list
        mApkAppList = new ArrayList<App>();

        mNameComparator = ComparatorFactory.createNameComparator(ComparatorFactory.ORDER_ASC);
        mSizeComparator = ComparatorFactory.createSizeComparator(ComparatorFactory.ORDER_ASC);
        mTimeComparator = ComparatorFactory.createTimeComparator(ComparatorFactory.ORDER_ASC);
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
        // With no stored choice, the list opens in name order.
        int currentComparator = preference.getInt(CURRENT_COMPARATOR_WAY, COMPARATOR_NAME);
        mCurrentComparator = getComparator(currentComparator);
        
        mMenu = (FrameLayout) findViewById(R.id.menu_container);
        // The custom menu lives in the menu_container frame. onPause, onBackPressed and the key
        // and touch dispatchers all check its visibility.
        mMenuHandler = NewMenuHandler.getInstance(this,mMenu);
	    mMenuHandler.onCreateOptionsMenu();

        setupTitleBar();
        //显示手机和sd卡容量
        setupMobileAndSDcardCapacity();
        setupViews();
        setupData();
        registerIntentReceivers();
    }

    /**
     * Gives each header and batch-mode button its ACTION_ tag and this activity as listener, so
     * one onClick serves all of them.
     */
    private void setupTitleBar() {
        View view = findViewById(R.id.title_bar_area);
        mTitleTextView = (TextView) view.findViewById(android.R.id.title);
        mTitleTextView.setText(R.string.local_manage_group_apk);
        mTitleBackButton = (ImageButton) view.findViewById(R.id.title_left_button);
        mTitleBackButton.setTag(ACTION_BACk);
        mTitleBackButton.setOnClickListener(this);
        
        mOperateMoreButton = (ImageButton) findViewById(R.id.apk_manager_more);
        mOperateMoreButton.setTag(ACTION_SHOW_OPERATE);
        mOperateMoreButton.setOnClickListener(this);
        mCacelButton = (Button) findViewById(R.id.apk_manager_cancel_button);
        mCacelButton.setTag(ACTION_CANCEL);
        mCacelButton.setOnClickListener(this);
        mOperateContainer = findViewById(R.id.apk_manager_cancel_container);
        mAllButton = (Button) mOperateContainer.findViewById(R.id.apk_manager_select_all);
        mAllButton.setTag(ACTION_SELECT_ALL);
        mAllButton.setOnClickListener(this);
        mDeleteButton = (Button) mOperateContainer.findViewById(R.id.apk_manager_delete);
        mDeleteButton.setTag(ACTION_DELETE);
        mDeleteButton.setOnClickListener(this);

    }
    
    /**
     * Batch mode replaces the back and more buttons with the cancel button and the select-all and
     * delete container. Leaving batch mode reverses the swap.
     */
    private void showOperateViews(boolean isShow) {
        if (isShow) {
            mTitleBackButton.setVisibility(View.GONE);
            mOperateMoreButton.setVisibility(View.GONE);
            mCacelButton.setVisibility(View.VISIBLE);
            mOperateContainer.setVisibility(View.VISIBLE);
        } else {
            mCacelButton.setVisibility(View.GONE);
            mOperateContainer.setVisibility(View.GONE);
            mTitleBackButton.setVisibility(View.VISIBLE);
            mOperateMoreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 显示手机和sdcard容量
     */
    private void setupMobileAndSDcardCapacity() {
        // 设置手机容量
        if(mMobileTextView == null){
            // Fetched only on the first call. Later calls from onResume and the receiver reuse the
            // cached views.
            mMobileTextView = (TextView)this.findViewById(R.id.mobile_title);
        }
        mMobileTextView.setText(R.string.mobile);
        if(mMobileProgress == null){
            mMobileProgress = (TextProgressBar) this.findViewById(R.id.mobile_capacity_progressbar);
        }
        // Used percent is (1 - available / total) * 100, truncated to an int. For example, a total
        // of 8,000,000,000 bytes with 2,000,000,000 free gives 75. When the total is zero or less,
        // the percent is 0 and "available" keeps the total's value.
        long totalCapacity = StorageUtil.getMobileTotalSize();
        long availableCapacity = totalCapacity;
        int percent;
        if (totalCapacity <= 0) {
            // 如果手机没有固定存储设备，设进度为0
            percent = 0;
        } else {
            availableCapacity = StorageUtil.getMobileAvailableSize();
            percent = (int) ((1 - (availableCapacity * 1.0) / (totalCapacity * 1.0)) * 100);
        }
        StringBuilder percentBuilder = new StringBuilder();
        percentBuilder.append(getString(R.string.used_capacity).toString());
        percentBuilder.append(" ");
        percentBuilder.append(percent);
        percentBuilder.append("%");
        String leftText = percentBuilder.toString();

        // Free space is shown in MB with two decimals: 2,000,000,000 bytes / 1024 / 1024 gives
        // "1907.35". String.format uses the default locale, so the decimal separator follows the
        // device language.
        String capacityStr = String.format("%.2f", (availableCapacity / 1024.0 / 1024.0));
        StringBuilder capacityBuilder = new StringBuilder();
        capacityBuilder.append(getString(R.string.usable_capacity).toString());
        capacityBuilder.append(" ");
        capacityBuilder.append(capacityStr);
        capacityBuilder.append("MB");
        String rightText = capacityBuilder.toString();

        mMobileProgress.setLeftText(leftText);
        mMobileProgress.setRightText(rightText);
        mMobileProgress.setProgress(percent);

        // 设置SD卡容量
        if (StorageUtil.isExistSdCard()) {
            // The card branch repeats the phone calculation with the card's total and free sizes.
            if(mSdCardTextView == null){
                mSdCardTextView = (TextView) this.findViewById(R.id.sdcard_title);
            }
            mSdCardTextView.setText(R.string.sdcard);
            if(mSdCardProgress == null){
                mSdCardProgress = (TextProgressBar) this.findViewById(R.id.sdcard_capacity_progressbar);
            }

            totalCapacity = StorageUtil.getSdCardTotalSize();
            availableCapacity = totalCapacity;
            if (totalCapacity <= 0) {
                // 如果sdcard不可用，设进度为0
                percent = 0;
            } else {
                availableCapacity = StorageUtil.getSdCardAvailaleSize();
                double dPercent = (1 - (availableCapacity * 1.0) / (totalCapacity * 1.0)) * 100;
                percent = (int) dPercent;
            }
            percentBuilder = new StringBuilder();
            percentBuilder.append(getString(R.string.used_capacity).toString());
            percentBuilder.append(" ");
            percentBuilder.append(percent);
            percentBuilder.append("%");
            leftText = percentBuilder.toString();

            capacityStr = String.format("%.2f", (availableCapacity / 1024.0 / 1024.0));
            capacityBuilder = new StringBuilder();
            capacityBuilder.append(getString(R.string.usable_capacity).toString());
            capacityBuilder.append(" ");
            capacityBuilder.append(capacityStr);
            capacityBuilder.append("MB");
            rightText = capacityBuilder.toString();

            mSdCardProgress.setLeftText(leftText);
            mSdCardProgress.setRightText(rightText);
            mSdCardProgress.setProgress(percent);

        } else {
            // With no card present, the card title and bar are hidden. This branch still looks the
            // views up first, in case no card was present on the first call.
            if(mSdCardTextView == null){
                mSdCardTextView = (TextView) this.findViewById(R.id.sdcard_title);
            }
            mSdCardTextView.setVisibility(View.GONE);
            if(mSdCardProgress == null){
                mSdCardProgress = (TextProgressBar) this.findViewById(R.id.sdcard_capacity_progressbar);
            }
            mSdCardProgress.setVisibility(View.GONE);
        }

    }

    @Override
    protected void onPause() {
        // Closes the custom menu when the activity leaves the foreground, so it is not left open
        // on return.
        if(mMenuHandler.getVisibility() == View.VISIBLE){
        	mMenuHandler.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
    	// 菜单可见时关闭菜单，否则执行返回键
        if(mMenuHandler.getVisibility() == View.VISIBLE){
            // Back first closes an open menu. Only a second press reaches the default handling.
            mMenuHandler.menuExit();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * On return, a loaded list drops entries whose files no longer exist. setupHintText then
     * re-evaluates the empty state after that pruning.
     */
    @Override
    protected void onResume() {

        // 重新显示手机和sdcard容量
        setupMobileAndSDcardCapacity();
        if (mApkAdapter != null) {
            mApkAdapter.notifyDataSetChanged();
        }
        if(mApkLoaded){
            refreshApkAppList();
        }
        setupHintText();
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        unregisterIntentReceivers();
        super.onDestroy();
    }

    /**
     * mApkListView comes from the shared layout id list, and getContentView hands it to the base
     * class.
     */
    @Override
    protected void setupViews() {
        super.setupViews();
        mApkListView = (ListView) this.findViewById(R.id.list);

        mApkListView.setOnScrollListener(new ListViewOnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // While the list moves, the adapter is told to pass the scrolling flag to
                // IconCache. When scrolling stops, any queued MSG_ICON_READY is removed before one
                // is sent, so a single icon pass runs for the rows now on screen.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (mApkAdapter != null) {
                        mApkAdapter.setScrollState(true);
                    }
                    mInScroll = true;

                } else {
                    if (mApkAdapter != null) {
                        mApkAdapter.setScrollState(false);
                    }
                    mInScroll = false;
                    // If scroll stop, begin to load the visible icons
                    mManageHandler.removeMessages(Constants.MSG_ICON_READY);
                    mManageHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
                }
            }

        });

        changeContentViewState(true);
    }

    /**
     * The base class data setup runs first, then the APK scan is started or its cached result is
     * re-posted.
     */
    @Override
    protected void setupData() {
        super.setupData();
        setupApkData();
    }

    /**
     * Register intent filter.
     */
    private void registerIntentReceivers() {
        // Two filters are needed. The media broadcasts carry a file: data URI, and a filter that
        // names a data scheme matches only intents with data, so the download and delete actions,
        // which have none, sit in a separate filter.
        IntentFilter filter = null;

        filter = new IntentFilter();
        filter.addAction("sohu.intent.action.DOWNLOAD_SUCCESS");
        filter.addAction("sohu.intent.action.DOWNLOAD_FINISH");
        filter.addAction("sohu.intent.action.ACTION_DELETE");
        registerReceiver(mReceiver, filter);

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
        filter.addDataScheme("file");
        registerReceiver(mReceiver, filter);

    }

    /**
     * Unregister intent filter.
     */
    private void unregisterIntentReceivers() {
        // One unregister call removes this receiver from both filters it was registered with.
        unregisterReceiver(mReceiver);
    }

    /***
     * 刷新AppList，将已删除的应用从列表中移除。
     */
    private void refreshApkAppList(){
        // Removes entries through the iterator so the list can shrink during the loop. The adapter
        // is notified only when at least one file had disappeared.
        if(mApkAppList != null){
            int oldSize = mApkAppList.size();
            Iterator<App> iter = mApkAppList.iterator();
            while(iter.hasNext()){
                App app = iter.next();
                File file = new File(app.mFilePath);
                if(!file.exists()){
                    iter.remove();
                }
            }
            if(oldSize != mApkAppList.size()) {
                mApkAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * If the apk data not record, use the thread to record data else use the
     * recorded data directly
     */
    private void setupApkData() {

        // A finished load is not rescanned: re-posting MSG_APK_LOADED just rebinds the adapter and
        // hint views. Otherwise a scan thread starts unless one is already running.
        if (mApkLoaded) {
            mHandler.sendEmptyMessage(MSG_APK_LOADED);
        } else {
            try {
                if(mApkLoadThread == null || !mApkLoadThread.isAlive()){
                    mApkLoadThread = new ApkLoadThread();
                    mApkLoadThread.start();
                }
            } catch (Exception e) {
                GlobalUtil.logE(e.getMessage(), e);
            }
        }
    }

    /**
     * The listener runs only when the user confirms the dialog; cancel leaves the list untouched.
     * On confirm, the item itself is removed from the list. The ACTION_DELETE broadcast is
     * sent with refresh_flag false, so this activity's own receiver only redraws and does not
     * reload.
     */
    private void deleteListApkFile(final App item, final int position) {

        // Wraps deleteApkFile with the list and UI bookkeeping that follows a confirmed delete.
        OnDeleteApkFileListener listener = new OnDeleteApkFileListener() {

            @Override
            public void onComplete() {
                // Removal uses App's equals. The adapter is not notified here, because the
                // broadcast below reaches this activity's receiver, which calls
                // notifyDataSetChanged and refreshes the capacity bars.
                mApkAppList.remove(item);
                GlobalUtil.shortToast(ApkManageActivity.this, getString(
                        R.string.toast_delete_success, item.mName), getResources().getDrawable(
                        R.drawable.ic_yes));
                Intent intent = new Intent("sohu.intent.action.ACTION_DELETE");
                intent.putExtra("refresh_flag", false);
                sendBroadcast(intent);
            }
        };
        deleteApkFile(item, position, listener);
    }

    /**
     * Picks between two confirmation dialogs. If a package record exists for this package name and
     * version code, and its downloaded file has exactly this item's path, confirming calls
     * deletePackageInfo on that record. In any other case, confirming deletes the file directly.
     * In both cases the listener runs only on the positive button.
     */
    @Override
    protected void deleteApkFile(final App item, final int position,
            final OnDeleteApkFileListener listener) {
        try {
            boolean btnDeleteFlag = false;

            final ContentResolver contentResolver = getContentResolver();

            
            final PackageInfo packageInfo = PackageInfo.getPackageInfo(contentResolver,
                    item.mPackageName, item.mVersionCode);

            // Package manager refer to this file, prompt user whether to
            // delete this file from package manager
            if (packageInfo != null) {

                File downloadedFile = packageInfo.getDownloadedFile(contentResolver);
                if (downloadedFile != null
                        && TextUtils.equals(downloadedFile.getAbsolutePath(), item.mFilePath)) {
                    // Marks that the package-record dialog was shown, so the plain file dialog
                    // below is skipped and the user sees a single prompt.
                    btnDeleteFlag = true;
                    final WarnDialog warnDialog = new WarnDialog(this);
                    warnDialog.setIcon(R.drawable.ic_dialog_question);
                    warnDialog.setTitle(R.string.dialog_delete_title);
                    warnDialog.setMessage(getString(R.string.dialog_delete_message, item.mName));
                    warnDialog.setNegativeButton(R.string.btn_cancel, null);
                    warnDialog.setPositiveButton(R.string.btn_delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    warnDialog.dismiss();

                                    packageInfo.deletePackageInfo(contentResolver);

                                    if (listener != null) {
                                        listener.onComplete();
                                    }
                                }
                            });
                    warnDialog.show();
                }
            }
            // Also reached when a package record exists but points at a different file, for
            // example a copy of the same version stored at another path.
            if (!btnDeleteFlag) {
                try {
                    final WarnDialog warnDialog = new WarnDialog(this);
                    warnDialog.setIcon(R.drawable.ic_dialog_question);
                    warnDialog.setTitle(R.string.dialog_delete_title);
                    warnDialog.setMessage(getString(R.string.dialog_delete_message, item.mName));
                    warnDialog.setNegativeButton(R.string.btn_cancel, null);
                    warnDialog.setPositiveButton(R.string.btn_delete,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    warnDialog.dismiss();
                                    // The file is removed straight from disk, with no package
                                    // record involved.
                                    new File(item.mFilePath).delete();

                                    if (listener != null) {
                                        listener.onComplete();
                                    }
                                }
                            });
                    warnDialog.show();
                } catch (Exception e) {
                    GlobalUtil.logE(e.toString(), e);
                }

            }
        } catch (Exception e) {
            GlobalUtil.logE(e.getMessage(), e);
        }
    }

    /**
     * Lets the base class work with the APK list as the activity's main content view.
     */
    @Override
    protected View getContentView() {
        return mApkListView;
    }

    /**
     * If download complete, load the downloaded apk in a background thread
     * and add it to the list.
     */
    private void setupApkDataWhenDownloaded(long downloadid) {

        // Reading the file's package details is done off the UI thread. The thread posts its
        // result back through runOnUiThread.
        DownloadApkDataThread thread = new DownloadApkDataThread(downloadid);
        thread.start();

    }

    /**
     * Only key-up events are intercepted. Key-down events always pass to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// 为menuhandler添加menukey和backkey事件
        switch (event.getAction()) {
        case KeyEvent.ACTION_UP:
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_BACK:
                // 在CANCEL操作模式下，点击返回等同于点击CANCEL按钮
                if(mApkAdapter != null && mApkAdapter.mDelet_State == Delete.BATCH){
                    showOperateViews(false);
                    Message message = Message.obtain(mHandler);
                    message.what = MSG_APK_NORMAL_DELET;
                    message.sendToTarget();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_MENU:
                // The menu key toggles the custom menu and is always consumed, so the system
                // options menu never opens.
                if(mMenuHandler.getVisibility() == View.VISIBLE){
                    mMenuHandler.menuExit();
                    return true;
                }
                mMenuHandler.showMenu();
                return true;
            default :
                break;
            }
            break;
        }
        //子view优先解决后，子activity再消费事件
        return super.dispatchKeyEvent(event);
    }

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// Releasing a touch outside the open menu closes it. The event is still passed on, so the
		// tap also reaches the view underneath.
		if (event.getAction() == MotionEvent.ACTION_UP
				&& mMenuHandler.getVisibility() == View.VISIBLE
				&& !isTouchMenu(event)) {
			mMenuHandler.menuExit();
		}
		return super.dispatchTouchEvent(event);
	}
	
    /**
     * The test includes the edges. With a menu rectangle from (0,100) to (200,300), a touch at
     * (200,300) counts as inside and (201,300) as outside.
     */
    public boolean isTouchMenu(MotionEvent event){
    	Rect rect = mMenuHandler.getMenuRectPos();
    	final int px = (int)event.getX();
    	final int py = (int)event.getY();
    	if(px >= rect.left && px <= rect.right && py >= rect.top && py <= rect.bottom){
    		return true;
    	}
    	return false;
    }

    @Override
    public void onClick(View view) {

        // Only the title-bar and batch-mode buttons use this listener, and each carries an Integer
        // ACTION_ tag. The row buttons use the adapter's own listener with string tags.
        final int tag = (Integer) view.getTag();
        switch (tag) {
            case ACTION_BACk:
                finish();
                break;
            case ACTION_CANCEL:{
                showOperateViews(false);
                Message message = Message.obtain(mHandler);
                message.what = MSG_APK_NORMAL_DELET;
                message.sendToTarget();
                break;
            }
            case ACTION_SELECT_ALL:{
                // The button flips its own label and tag, so the next press undoes this one:
                // select-all becomes cancel-all.
                mAllButton.setText(R.string.btn_cancel_all);
                mAllButton.setTag(ACTION_CANCEL_ALL);
                Message message_all = Message.obtain(mHandler);
                message_all.what = MSG_APK_ALL;
                message_all.arg1 = MSG_ARG_SELECT_ALL;
                message_all.sendToTarget();
                break;
            }
            case ACTION_CANCEL_ALL:{
                // The reverse flip: after clearing, the button offers select-all again.
                mAllButton.setText(R.string.btn_select_all);
                mAllButton.setTag(ACTION_SELECT_ALL);
                Message message_cancel_all = Message.obtain(mHandler);
                message_cancel_all.what = MSG_APK_ALL;
                message_cancel_all.arg1 = MSG_ARG_CANCEL_ALL;
                message_cancel_all.sendToTarget();
                break;
            }
            case ACTION_DELETE:{

                // With nothing ticked, a toast is shown and no dialog opens.
                if (mCheckedList.size() == 0) {
                    GlobalUtil.shortToast(this, R.string.toast_no_selected);
                    break;
                }
                
                Activity activity;
                // When this activity is hosted as a child activity, the dialog is built on the
                // parent; otherwise the base class's getActivity() supplies the context.
                if(getParent() == null){
                    activity = this.getActivity();
                } else {
                    activity = getParent();
                }

                String dialog_message = "";

                // The wording depends on the counts. For example, with five files: all five ticked
                // gives the delete-all text, one ticked names that file, and two ticked gives the
                // batch text with the count 2.
                if (mApkAppList.size() == mCheckedList.size()) {
                    dialog_message = getString(R.string.dialog_delete_all_message);
                } else {

                    if (mApkAppList.size() > mCheckedList.size()) {

                        if (mCheckedList.size() == 1) {
                            dialog_message = getString(R.string.dialog_delete_message, mCheckedList
                                    .get(0).mName);
                        } else if (mCheckedList.size() > 0) {
                            dialog_message = getString(R.string.dialog_delete_batch_message,
                                    mCheckedList.size());
                        }
                    }
                }

                final WarnDialog warnDialog = new WarnDialog(activity);
                warnDialog.setIcon(R.drawable.ic_dialog_question);
                warnDialog.setTitle(R.string.dialog_delete_title);
                warnDialog.setMessage(dialog_message);

                warnDialog.setPositiveButton(R.string.btn_delete,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Confirming only starts the handler's step-by-step drain. Each
                                // file still gets its own confirmation dialog from
                                // deleteListApkFile.
                                Message message_delete = Message.obtain(mHandler);
                                message_delete.what = MSG_APK_DELETE;
                                message_delete.sendToTarget();
                            }
                        });
                warnDialog.setNegativeButton(R.string.btn_cancel, null);
                warnDialog.show();
                break;
            }
            case ACTION_SHOW_OPERATE:{
                // Until a scan has finished and the adapter exists, the popup is refused with a
                // loading toast. This also keeps MSG_APK_COMPARATOR from sorting with no adapter.
                if(!mApkLoaded || mApkAdapter == null){
                    GlobalUtil.shortToast(this, R.string.toast_loading);
                    return;
                }
                showOperateWindow(this,view);
                break;
            }
            default :
                break;
        }
    }

    /**
     * Fills the operation popup from a string array. The stored sort position marks the current
     * row, which works because popup rows 1 to 3 use the same numbers as the COMPARATOR_
     * constants.
     */
    @Override
    protected void innitPopupContent(Context context, PopupWindow window) {
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(context);
        int currentPosition = preference.getInt(CURRENT_COMPARATOR_WAY, COMPARATOR_NAME);
        
        ListView listview = (ListView) LayoutInflater.from(context).inflate(
                R.layout.apk_manager_operate_listview, null);
        listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row 0 enters batch mode: the header switches, the rows are told to show check
                // marks, and the popup closes.
                if (position == 0) {
                	showOperateViews(true);
                    Message message = Message.obtain(mHandler);
                    message.what = MSG_APK_BATCH_DELET;
                    message.sendToTarget();
                    if(mOperateWindow != null){
                    	mOperateWindow.dismiss();
                    }
                }
                // Any other row becomes the selected item and the popup closes before the sort
                // message is queued. The handler then sorts and saves this position.
                if (position != 0) {
                    SingleChoiceAdapter adapter = (SingleChoiceAdapter) parent.getAdapter();
                    adapter.setCurrentPosition(position);
                    adapter.notifyDataSetChanged();
                    if(mOperateWindow != null){
                    	mOperateWindow.dismiss();
                    }
                    Message message = Message.obtain(mHandler);
                    message.arg1 = position;
                    message.what = MSG_APK_COMPARATOR;
                    message.sendToTarget();
                }
            }
        });
        String[] operateArray = getResources().getStringArray(R.array.apk_manager_operate);
        SingleChoiceAdapter adapter = new SingleChoiceAdapter(this, operateArray);
        adapter.setCurrentPosition(currentPosition);
        listview.setAdapter(adapter);
        window.setContentView(listview);
    }

    /**
     * Turns a popup position into a comparator. For example, 2 gives size order, while 0 or any
     * unknown value falls back to name order.
     */
    @Override
    public Comparator<App> getComparator(int position) {

        Comparator<App> comparator = null;
        switch (position) {
            case COMPARATOR_NAME:
                comparator = mNameComparator;
                break;
            case COMPARATOR_SIZE:
                comparator = mSizeComparator;
                break;
            case COMPARATOR_TIME:
                comparator = mTimeComparator;
                break;
            default:
                comparator = mNameComparator;
        }
        return comparator;
    }

    /**
     * Apk file list adapter
     *
     */
    public class ApkListAdapter extends ArrayAdapter<IDataItem> {

        /** item list data */
        private ArrayList<App> mItems;

        /** Context for the Activity holding the adapter */
        private Context mContext;

        /**
         * Shown when the icon cache has no icon yet, and always for damaged files.
         */
        private Drawable mDefaultIcon;

        /**
         * Indexed directly by the install state from ApkUtil, so the array's order must match
         * those state values.
         */
        private String[] FILESTATE;

        /**
         * Mirrors the list's scroll state. It is passed to IconCache with each icon request.
         */
        private boolean SCROLLING = false;
        
        /**
         * Also read by dispatchKeyEvent to decide whether Back should leave batch mode.
         */
        private Delete mDelet_State = Delete.NORMAL;

        /**
         * The ArrayAdapter super class gets no data. Count and items come from mItems, which is
         * the activity's mApkAppList itself, so sorting, removal and refills show after
         * notifyDataSetChanged without a copy.
         */
        public ApkListAdapter(Context context, ArrayList<App> items) {
            super(context, 0);
            mContext = context;
            mItems = items;
            mDefaultIcon = context.getResources().getDrawable(R.drawable.ic_default);
            FILESTATE = context.getResources().getStringArray(R.array.apk_install_state);
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public IDataItem getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change when the list is re-sorted.
            return position;
        }

        public void setScrollState(boolean scroll) {
            SCROLLING = scroll;
        }

        public void setDeleteMode(Delete mode){
        	mDelet_State = mode;
        }
        
        /**
         * Row views are recycled. The holder is stored in the view's tag, and click listeners are
         * attached only when a row is first inflated. Because of that, every visibility, text and
         * tag below must be set on each bind to clear values left by the previous item.
         */
        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;
            final ViewHolder vHolder;

            if (convertView == null) {
                view = LayoutInflater.from(getContext()).inflate(
                        R.layout.list_item_local_apk_manage, null);

                vHolder = new ViewHolder();
                vHolder.iconImageView = (ImageView) view.findViewById(R.id.icon);
                vHolder.nameTextView = (TextView) view.findViewById(R.id.title);
                vHolder.sizeTextView = (TextView) view.findViewById(R.id.size);
                vHolder.versionTextView = (TextView) view.findViewById(R.id.version);
                vHolder.statusTextView = (TextView) view.findViewById(R.id.status);
                vHolder.timeTextView = (TextView) view.findViewById(R.id.time);
                vHolder.operateButton = (StatusButton) view.findViewById(R.id.operation_button);
                vHolder.operateButton.setOnClickListener(mOperateButtonClickListener);
                vHolder.operateButton2 = (Button) view.findViewById(R.id.operation_button2);
                vHolder.operateButton2.setOnClickListener(mOperateButtonClickListener);
                vHolder.checkedButton = (ImageButton)view.findViewById(R.id.checked);
                vHolder.checkedButton.setOnClickListener(mOperateButtonClickListener);
                view.setTag(vHolder);
            } else {
                view = convertView;
                vHolder = (ViewHolder) view.getTag();
            }

            // Even and odd rows get different background selectors: position 0 uses the even one,
            // position 1 the odd one.
            if (position % 2 == 0) {
                view.setBackgroundResource(R.drawable.list_item_bg_event_selector);
            } else {
                view.setBackgroundResource(R.drawable.list_item_bg_odd_selector);
            }

            final App item = mItems.get(position);
            
            if(!item.mFileDamaged){
            	// The cache may return null while an icon is still loading. The default icon fills
            	// in until the load listener triggers a redraw.
            	Drawable icon = IconCache.getApkFileIcon(mContext, item.mFilePath, mIconLoadCompleteListener, true, SCROLLING);
            	if (icon == null) {
                    icon = mDefaultIcon;
                }

                vHolder.iconImageView.setImageDrawable(icon);
                icon.setCallback(null);
            }
        

            if(!item.mFileDamaged){
                // The install state chooses both the status text and its colour. The
                // latest-version and damaged states use the highlight colour.
                int state = ApkUtil.getApkInstallState(mContext, item.mPackageName,item.mVersionCode);
                vHolder.statusTextView.setText(FILESTATE[state]);
                if(state == ApkUtil.APK_STATE_HAS_LATEST||state == ApkUtil.APK_STATE_HAS_DAMAGED){
                    vHolder.statusTextView.setTextColor(mContext.getResources().getColor(R.color.new_ver_installed_color));
                }else{
                    vHolder.statusTextView.setTextColor(mContext.getResources().getColor(R.color.list_item_subtitle_text));
                }
                vHolder.timeTextView.setText((TimeUtil.getApkFileTime(item.mFileTime)));
                vHolder.nameTextView.setText(item.mName);
                vHolder.versionTextView.setText(item.mVersionName);
                vHolder.sizeTextView.setText(item.mSizeText);
                vHolder.operateButton2.setVisibility(View.GONE);
            }else{
            	Drawable icon = mDefaultIcon;
            	vHolder.iconImageView.setImageDrawable(icon);
                icon.setCallback(null);
            	vHolder.nameTextView.setText(item.mName);
            	vHolder.sizeTextView.setText(item.mSizeText);
            	vHolder.versionTextView.setText(item.mVersionName);
            	vHolder.timeTextView.setText((TimeUtil.getApkFileTime(item.mFileTime)));
            	vHolder.statusTextView.setTextColor(mContext.getResources().getColor(R.color.new_ver_installed_color));
            	vHolder.statusTextView.setText(FILESTATE[ApkUtil.APK_STATE_HAS_DAMAGED]);
            	vHolder.operateButton2.setVisibility(View.GONE);
            }


                // The delete button's label, icon and OPERATE_DELETE code are the same for every
                // row. Only its tag's position part changes.
                vHolder.operateButton.setText(R.string.btn_delete);
                vHolder.operateButton.setImageIcon(R.drawable.app_item_status_delete_selector);
                int operate = OPERATE_DELETE;

                if (!item.mFileDamaged) {

                    int versionCode = GlobalUtil.getVersionCode(ApkManageActivity.this, item.mPackageName);
                    // A negative installed version code is treated as not installed. When the
                    // installed code equals the file's code, no branch runs and the install button
                    // stays hidden from the GONE set above.
                    // A recycled row may carry the disabled button of an app installed newer.
                    vHolder.operateButton2.setEnabled(true);
                    if (versionCode < 0) { // Install
                        vHolder.operateButton2.setTextColor(mContext.getResources().getColor(
                                R.color.install_color));
                        vHolder.operateButton2.setText(R.string.btn_install2);
                        vHolder.operateButton2.setVisibility(View.VISIBLE);
                        // The tag reads, for example, "3-" followed by the install code. The click
                        // listener splits it back into row 3 and the install action.
                        vHolder.operateButton2.setTag(position+"-"+OPERATE_INSTALL);
                    } else if (versionCode > item.mVersionCode) { // Installed
                                                                  // Newer
                        vHolder.operateButton2.setVisibility(View.GONE);
                        vHolder.operateButton2.setEnabled(false);
                    } else if (versionCode < item.mVersionCode) { // Installed
                                                                  // older
                        vHolder.operateButton2.setTextColor(mContext.getResources().getColor(
                                R.color.install_color));
                        vHolder.operateButton2.setText(R.string.btn_install2);
                        vHolder.operateButton2.setVisibility(View.VISIBLE);
                        vHolder.operateButton2.setTag(position+"-"+OPERATE_INSTALL);
                    }
                }
            
            //批量操作模式下，显示出选择对勾，用于选择
            if(mDelet_State == Delete.BATCH){
            	// In batch mode both action buttons are hidden, whatever the install branch above
            	// set, and only the check button is visible.
            	vHolder.operateButton.setVisibility(View.GONE);
            	vHolder.operateButton2.setVisibility(View.GONE);
            	vHolder.checkedButton.setVisibility(View.VISIBLE);
            	// The check image shows the current membership in mCheckedList, so a recycled row
            	// does not keep the previous item's tick.
            	if(mCheckedList.indexOf(item) >= 0){
            		vHolder.checkedButton.setImageResource(R.drawable.apk_manager_checked);
            	}else{
            		vHolder.checkedButton.setImageResource(R.drawable.apk_manager_check_normal);
            	}
            	// The check button also gets a position tag. Its click is recognised because it is
            	// an ImageButton, before the code part of the tag is looked at.
            	vHolder.checkedButton.setTag(position+"-"+OPERATE_INSTALL);
            }else{
            	vHolder.operateButton.setVisibility(View.VISIBLE);
            	vHolder.checkedButton.setVisibility(View.GONE);
            }

            // Set last so the position in the tag always matches the item bound here, even in a
            // recycled row.
            vHolder.operateButton.setTag(position + "-" + operate);
            return view;
        }

        /**
         * The delegate to handle check, delete and install action
         */
        private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Expects a "position-code" tag and ignores clicks whose tag does not split into
                // exactly two parts.
                final String tag = (String) view.getTag();
                if (tag != null) {
                    final String[] tags = tag.split("-");
                    if (tags.length == 2) {
                        int position = NumberUtil.toInt(tags[0]);
                        int operate = NumberUtil.toInt(tags[1]);
                        App item = mItems.get(position);
                        if (item != null) {
                        	// A tap on the check image toggles the item in mCheckedList and
                        	// changes only that image, without notifying the adapter.
                        	if(view instanceof ImageButton){
                        		ImageButton imageButton = (ImageButton)view;
                        		if(mCheckedList.indexOf(item) >= 0){
                        			mCheckedList.remove(item);
                        			imageButton.setImageResource(R.drawable.apk_manager_check_normal);
                        		}else{
                        			mCheckedList.add(item);
                        			((ImageButton)view).setImageResource(R.drawable.apk_manager_checked);
                        		}
                        	}else if(operate == OPERATE_DELETE) {
                                deleteListApkFile(item, position);
                            } else if (operate == OPERATE_INSTALL) {
                                // Installation gets the package name, version code and a file URI
                                // for the APK.
                                GlobalUtil.startApkInstallActivity(view.getContext(),
                                        item.mPackageName,
                                        item.mVersionCode,
                                        Uri.fromFile(new File(item.mFilePath)));
                            }
                        }
                    }
                }
            }
        };


        /**
         * Row item holder
         */
        private class ViewHolder {

            /**
             * Caches the row's child views so getView avoids repeated findViewById calls.
             */
            ImageView iconImageView;

            TextView nameTextView;

            TextView sizeTextView;

            TextView versionTextView;
            
            TextView statusTextView;

            TextView timeTextView;

            StatusButton operateButton;

            Button operateButton2;
            
            ImageButton checkedButton;
        }

    }
    
    /**
     * NORMAL rows show delete and install buttons. BATCH rows show check marks for multi-select.
     */
    private static enum Delete{
    	NORMAL,BATCH
    }

    /**
     * Thread of creating data
     */
    private class ApkLoadThread extends Thread {

        @Override
        public void run() {
            // The scan runs at background priority so it competes less with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            // Scans the external storage root and the app's own files directory for .apk files,
            // and merges the two results before parsing.
            ArrayList<File> fileList = FileUtil.getFiles(Environment.getExternalStorageDirectory(),
                    ".apk", true);
            ArrayList<File> dataList = FileUtil.getFiles(getFilesDir(), ".apk",false);
            fileList.addAll(dataList);

            App item;
            final ArrayList<App> tempList = new ArrayList<App>();
            for (File file : fileList) {
                
                // Files that ApkUtil cannot turn into an App come back as null and are left out of
                // the list.
                item = ApkUtil.getApkFileInfo(ApkManageActivity.this, file, true);
                if (item != null) {
                    tempList.add(item);
                }
            }

            if (tempList.size() > 0) {
                // Sorted on the worker thread with the comparator current at this moment, so the
                // UI thread only copies an already ordered list.
                Collections.sort(tempList, mCurrentComparator);
            }
            // The shared list is refilled on the UI thread, where the adapter reads it.
            runOnUiThread(new Runnable() {
                public void run() {
                    // The shared list is refilled in place rather than replaced, so the adapter,
                    // which holds the same reference, sees the new contents.
                    if (mApkAppList == null) {
                        mApkAppList = new ArrayList<App>();
                    } else {
                        mApkAppList.clear();
                    }

                    mApkAppList.addAll(tempList);
                    mApkAppList.trimToSize();
                    if (mApkAdapter != null) {
                        mApkAdapter.notifyDataSetChanged();
                    }

                    // Set before MSG_APK_LOADED is posted, so the handler, which runs after this
                    // Runnable, creates the adapter and hint views for a finished load.
                    mApkLoaded = true;

                    mHandler.sendEmptyMessage(MSG_APK_LOADED);
                }
            });
            // Runs on the worker thread right after posting, so a later setupApkData may start a
            // new scan.
            mApkLoadThread = null;
        }

    }

    /**
     * If download completed, read the downloaded file and add it to the list
     */
    private class DownloadApkDataThread extends Thread {

        /**
         * The download row to read. The receiver passes only positive ids, and run() checks again.
         */
        private long mDownloadId = 0;

        public DownloadApkDataThread(long downloadId) {
            mDownloadId = downloadId;
        }

        @Override
        public void run() {

            if (mDownloadId > 0) {
                // Looks up the _data column of that download row in the downloads provider and
                // uses the first row found.
                Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, mDownloadId);
                Cursor cursor = getContentResolver().query(uri,
                        new String[] { "_data" }, null, null, null);

                if (cursor != null && cursor.getCount() > 0) {

                    cursor.moveToFirst();
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow(//
                            "_data"));

                    if (!TextUtils.isEmpty(filePath)) {
                        File file = new File(filePath);

                        // A path recorded in the provider is ignored if no file exists there.
                        if (file != null && file.exists()) {

                            // The final false differs from the scan's true. When no App can be
                            // built from the file, the thread stops without changing the list.
                            final App item = ApkUtil.getApkFileInfo(ApkManageActivity.this, file, false);
                            if (item == null) {
                                return;
                            }

                            // The new file is appended and the whole list re-sorted on the UI
                            // thread, where the adapter reads it. Nothing checks whether the same
                            // path is already listed, so a file that was already present gets a
                            // second entry.
                            runOnUiThread(new Runnable() {
                                public void run() {
                                    if (mApkAppList != null) {
                                        synchronized (mApkAppList) {
                                            mApkAppList.add(item);
                                            if (mApkAppList.size() > 0) {
                                                Collections.sort(mApkAppList, mCurrentComparator);
                                            }
                                        }
                                        if (mApkAdapter != null) {
                                            mApkAdapter.notifyDataSetChanged();
                                        }

                                        // Marks the data loaded even if the full scan had not
                                        // finished. MSG_APK_LOADED then creates the adapter if
                                        // this is the first entry and updates the hint views.
                                        mApkLoaded = true;
                                        mHandler.sendEmptyMessage(MSG_APK_LOADED);

                                    }
                                }
                            });
                        }
                    }
                }
            }

        }

    }

}
