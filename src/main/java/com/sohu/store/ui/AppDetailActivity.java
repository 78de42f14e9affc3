/*
 * Shows one app's store page as two swipeable tabs. The detail tab holds the app's info, its
 * screenshots, a foldable description, up to four recommended apps, and the download, install,
 * collect and share buttons. The discussion tab holds a paged comment list, a comment form and
 * applause for each comment. Requests for details, comments, applause and recommendations go
 * through mCacheManager.register with a CACHE_ID_ value, and onCacheSuccess and onCacheFailed
 * switch on that value to fill the views. setupButtonStatus turns provider records and the
 * installed version into button labels and CMD_ tags, which onClick acts on. Download progress
 * travels from a ContentObserver through mDetailHandler into updateProgress.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.download.Collects;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.Downloads;
import com.sohu.store.model.App;
import com.sohu.store.model.Comment;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.WaitDialog;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.ui.view.ControlledHorizontalScrollView;
import com.sohu.store.ui.view.ControlledHorizontalScrollView.Scroll;
import com.sohu.store.ui.view.EnhanceListView;
import com.sohu.store.ui.view.FlatGallery;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.ui.view.StatusButton;
import com.sohu.store.ui.view.TextProgressBar;
import com.sohu.store.util.ApkUtil;
import com.sohu.store.util.DateUtil;
import com.sohu.store.util.DeviceUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.RecommendAppInfoList;
import com.sohu.store.util.StringUtil;

import java.io.File;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

/**
 * Acts as the click listener for every button whose tag holds a CMD_ value. It also receives
 * tab-change callbacks, which it uses to hide the keyboard and to start the first comment load.
 */
public final class AppDetailActivity extends AbsEnhanceActivity
		implements View.OnClickListener, HorizonScrollTabWidget.OnScrollListenner {

	/**
	 * Notify IDs passed to mCacheManager.register, which onCacheSuccess and onCacheFailed switch
	 * on to tell which request answered. CACHE_ID_APP_DISCUSS_SUPPORT (101) and
	 * CACHE_ID_APP_RELATION (102) are declared further down and share this space, so every value
	 * must stay distinct.
	 */
	private static final int CACHE_ID_APP_DETAIL = 1;
	private static final int CACHE_ID_APP_DISCUSS = 2;
	private static final int CACHE_ID_APP_DISCUSS_SEND = 3;

	// message
	private static final int MSG_UPDATE_PROGRESS = 1;
	/**
	 * Message codes for mDetailHandler: DownloadProgressObserver sends MSG_UPDATE_PROGRESS, and
	 * MSG_DISMISS closes the page after an uncollect. LOAD_RECOMMEN_APP and
	 * Constants.MSG_DOWNLOAD_COMPLETE go to the same handler, so none of these may share a value.
	 */
	private static final int MSG_DISMISS = 1004;

	/**
	 * updateProgress reads these columns by position: index 0 gives the row id used for the
	 * observer, and indexes 1 and 2 give the byte counts for the percentage. The order set in the
	 * static block therefore has to stay as it is.
	 */
	private static final String[] DOWNLOAD_PROJECTION = new String[5];

	/**
	 * onCreate assigns color resource IDs here, not resolved color values, and setupButtonStatus
	 * passes them unchanged to StatusButton.setTextColor.
	 */
	private int TEXT_COLOR_NORMAL;
	private int TEXT_COLOR_FOCUS;

	static {
		DOWNLOAD_PROJECTION[0] = "_id";
		DOWNLOAD_PROJECTION[1] = "current_bytes";
		DOWNLOAD_PROJECTION[2] = "total_bytes";
		DOWNLOAD_PROJECTION[3] = "xunlei_task_id";
		DOWNLOAD_PROJECTION[4] = "download_tool_type";
	}

	/**
	 * Describe where the user came from. onCreate fills them from the intent or from saved state,
	 * and onNewIntent refills them. Every RequestInfoFactory request and every downloadFile call
	 * passes them on unchanged. mTwoTabId also selects the manage-tab behaviour in isFromManageTab
	 * and copyApp.
	 */
	private int mOneTabId;
	private String mOneTabName;
	private int mTwoTabId;
	private String mTwoTabName;
	private int mMenuId;
	private String mMenuName;

	/**
	 * Passed to the detail request and to downloadFile. A fresh intent without the extra gives 0,
	 * while saved state and onNewIntent fall back to Constants.QUERY_CHANNEL_NORMAL.
	 */
	private int mQueryChannel;
	/**
	 * The app on display. When the detail request answers, copyApp overwrites its fields in place,
	 * so every later reader, including onSaveInstanceState, sees the server values.
	 */
	private App mApp;
	/**
	 * When true, uncollecting the app also closes the page one second later through MSG_DISMISS.
	 */
	private boolean mIsCollectEnter;

	/**
	 * The list and its adapter are created in setUpDiscussViews, and both wrap the same mArrayList
	 * instance.
	 */
	private EnhanceListView mDiscussListView;
	private AppDiscussListAdapter mListAdapter;

	// app details
	private ImageView mIconImageView;
	/**
	 * Returned by getContentView; the base class's changeContentViewState presumably shows or
	 * hides it while details load.
	 */
	private ScrollView mContentView;
	private TextView mNameTextView;
	private TextView mVersionTextView;
	private TextView mSizeTextView;
	private TextView mDateTextView;
	private TextView mCategoryTextView;
	private TextView mDownloadNumTextView;
	private TextView mAuthorTextView;

	private RatingBar mScoreRatingBar;
	/**
	 * Made visible only when the app has small screenshot URLs.
	 */
	private View mScreenshotArea;

	private HorizonScrollTabWidget mTabWidget;

	/**
	 * Tab indexes that must match the order in which onCreate attaches the two content layouts.
	 */
	private static final int INDEX_TAB_DETAIL = 0;
	private static final int INDEX_TAB_DISCUSS = 1;

	private View mScreenshotIndicator;
	private FlatGallery mScreenshotGallery;
	private ScreenshotAdapter mScreenshotAdapter;
	private TextView mDescTextView;
	private TextView mDescMoreButton;
	private ImageView mDescFold;

	// 这里限定描述字数的最大字数
	private int mDescMaxWords;
	/**
	 * Created lazily by getShowedImageUrlMap and used only when pictures are hidden off Wi-Fi.
	 * Keys are screenshot URLs. A missing key means the image was never asked for, false means it
	 * was tapped and loading is pending, and true means it has loaded and may open full screen.
	 */
	private HashMap<String, Boolean> mShowedImageUrlMap;

	/**
	 * A horizontal scroller holding mOperateArea and mDownloadingArea, each sized to the display
	 * width in setupViews. smoothScrollTo(0, 0) returns to the start and scrolling by the
	 * scroller's width moves one screen over. setScrollState decides whether the user may slide
	 * between the two areas.
	 */
	private ControlledHorizontalScrollView mButtonArea;
	private StatusButton mBottomShare;
	private StatusButton mBottomCollect;

	/**
	 * Filled by updateProgress with a percentage, or set to 100% when a finished file is offered
	 * for install.
	 */
	private TextProgressBar mDownloadingProgressBar;
	private LinearLayout mDownloadingArea;
	private LinearLayout mOperateArea;
	private StatusButton mOperateButton;
	private StatusButton mDownloadingOperate;
	private StatusButton mDownloadDelete;
	private TextView mDownloadingText;

	/**
	 * Reloaded from the provider on every setupButtonStatus call for the package and version code.
	 * It is null when no record exists, which the code treats as PackageState.UNKNOW.
	 */
	private PackageInfo mPackageInfo;
	/**
	 * At most one observer exists, tied to one download row id. updateProgress creates it or
	 * replaces it when the id changes. onStop unregisters and drops it, and onStart re-registers
	 * it only if it is still set.
	 */
	private DownloadProgressObserver mDownloadObserver;

	/**
	 * True from onPause until onResume; while it is true, screenshot load callbacks skip the
	 * adapter refresh.
	 */
	private boolean mIsPause;

	/**
	 * Taken from the right and bottom of DeviceUtil.getScreenRect; used to size screenshot cells
	 * and the gallery scroll indicator.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	/**
	 * A shared menu drawn inside menu_container; the MENU key, back and touches outside it open or
	 * close it.
	 */
	private NewMenuHandler mMenuHandler;

	/**
	 * Called from onPause to drop the app's small screenshots from IconCache. onResume later
	 * refreshes the screenshot adapter, so the gallery asks IconCache for them again.
	 */
	private void recycleBitmapFreeMomery() {
		String [] urls = mApp.mSmallPicUrl;
		if(urls != null){
			IconCache.delete(this, urls);
		}	
	}

	/**
	 * Steps run in a fixed order: tab layouts first, then reading the app, then views, data,
	 * listeners and the discussion tab, because each later step looks up views the earlier ones
	 * inflated.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature has to come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setContentView(R.layout.new_activity_manager);

		FrameLayout menu = (FrameLayout) findViewById(R.id.menu_container);
		mMenuHandler = NewMenuHandler.getInstance(this, menu);
		mMenuHandler.onCreateOptionsMenu();

		// Attaches the detail layout at index 0 and the discussion layout at index 1, matching
		// INDEX_TAB_DETAIL and INDEX_TAB_DISCUSS. Views inside these layouts exist only after
		// these calls, which is why setupViews and setUpDiscussViews run later.
		mTabWidget = (HorizonScrollTabWidget) findViewById(R.id.horizon_scroll_tab_widget);
		mTabWidget.initTabViews(getResources().getStringArray(R.array.tab_detail_discuss));
		mTabWidget.setOnScrollListenner(this);
		mTabWidget.setContentViewToTab(R.layout.activity_app_new_detail, 0);
		mTabWidget.setContentViewToTab(R.layout.activity_discuss,1);

		// A fresh start reads the launching intent. A restart reads the bundle under the same keys
		// that onSaveInstanceState writes.
		if (savedInstanceState == null) {
			Intent intent = getIntent();

			mOneTabId = intent.getIntExtra("extra_onetabid", 0);
			mOneTabName = intent.getStringExtra("extra_onetabname");
			mTwoTabId = intent.getIntExtra("extra_twotabid", 0);
			mTwoTabName = intent.getStringExtra("extra_twotabname");
			mMenuId = intent.getIntExtra("extra_menuid", 0);
			mMenuName = intent.getStringExtra("extra_menuname");
			mQueryChannel = intent.getIntExtra("extra_query_channel", 0);

			mApp = (App) intent.getSerializableExtra("extra_app");
			mIsCollectEnter = intent.getBooleanExtra("extra_is_collect_enter", false);
		} else {
			mOneTabId = savedInstanceState.getInt("extra_onetabid", 0);
			mOneTabName = savedInstanceState.getString("extra_onetabname");
			mTwoTabId = savedInstanceState.getInt("extra_twotabid", 0);
			mTwoTabName = savedInstanceState.getString("extra_twotabname");
			mMenuId = savedInstanceState.getInt("extra_menuid", 0);
			mMenuName = savedInstanceState.getString("extra_menuname");
			mQueryChannel = savedInstanceState.getInt("extra_query_channel", Constants.QUERY_CHANNEL_NORMAL);

			mApp = (App) savedInstanceState.getSerializable("extra_app");
			mIsCollectEnter = savedInstanceState.getBoolean("extra_is_collect_enter");
		}
		// Without a package name or an id no detail request can be built, so the page closes at
		// once. After finish() in onCreate, Android goes straight to onDestroy and skips onStart
		// and onResume.
		if (mApp == null || (TextUtils.isEmpty(mApp.mPackageName) && TextUtils.isEmpty(mApp.mId))) {
			finish();
		} else {
			TEXT_COLOR_NORMAL = R.color.app_detail_bt_text;
			TEXT_COLOR_FOCUS = R.color.app_list_item_text_focus;

			// The character limit for the folded description; getDetailCollapseText and
			// setupAppDetailInfo compare the description length against it.
			mDescMaxWords = getResources().getInteger(R.integer.desc_default_words);

			Rect screen = DeviceUtil.getScreenRect(this);
			mScreenWidth = screen.right;
			mScreenHeight = screen.bottom;

			// setupViews must come before setupData, because the detail answer fills the views it
			// finds. setUpDiscussViews creates mArrayList and mListAdapter, which onScrollToTab,
			// onNewIntent and the comment callbacks use.
			setupViews();
			setupData();

			getSohuApplication().registerOnAppInstallStateChangeListener(
					mOnInstallStateChangeListener);
			setUpDiscussViews();
			mTabWidget.setCurrentTab(INDEX_TAB_DETAIL);

		}
}

	/**
	 * Runs when the user switches tabs. Moving to the detail tab hides the soft keyboard opened by
	 * the comment box. The button scroller and screenshot gallery scroll horizontally themselves,
	 * so they are registered as not-scroll areas while the detail tab is current, and that list is
	 * cleared on the discussion tab.
	 */
	@Override
	public void onScrollToTab(int index) {
		if (index == INDEX_TAB_DETAIL) {
			if (mDiscussEdit != null && mDiscussEdit.getWindowToken() != null) {
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				if (imm.isActive()) {
					imm.hideSoftInputFromWindow(mDiscussEdit.getWindowToken(), 0);
				}
			}
		}
		// mAppDiscussStart stays 0 until a comment page arrives and onCacheSuccess sets it to the
		// adapter count. The first visit to the discussion tab therefore loads page one. If that
		// page came back empty, the count stays 0 and every later visit loads it again.
		if (index == INDEX_TAB_DISCUSS && mAppDiscussStart == 0) {
			setupDiscussData(0);
		}
		if (index == INDEX_TAB_DETAIL) {
			if (mButtonArea != null) {
				mTabWidget.setNotScrollArea(mButtonArea);
			}

			if (mScreenshotGallery != null) {
				mTabWidget.setNotScrollArea(mScreenshotGallery);
			}
		} else if (index == INDEX_TAB_DISCUSS) {
			mTabWidget.clearNotScrollArea();
		}
	}

	/**
	 * Reuses this instance for an app delivered by a new intent. It frees the old screenshot
	 * adapter, rereads the origin fields and the app, and reloads the details. mIsCollectEnter is
	 * not read here, so it keeps its earlier value.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (mScreenshotAdapter != null) {
			mScreenshotAdapter.recycle();
			mScreenshotAdapter = null;
			System.gc();
		}
		mOneTabId = intent.getIntExtra("extra_onetabid", 0);
		mOneTabName = intent.getStringExtra("extra_onetabname");
		mTwoTabId = intent.getIntExtra("extra_twotabid", 0);
		mTwoTabName = intent.getStringExtra("extra_twotabname");
		mMenuId = intent.getIntExtra("extra_menuid", 0);
		mMenuName = intent.getStringExtra("extra_menuname");
		mQueryChannel = intent.getIntExtra("extra_query_channel", Constants.QUERY_CHANNEL_NORMAL);
		mApp = (App) intent.getSerializableExtra("extra_app");

		// The comment list is emptied and the no-comment view hidden before loading, so the
		// previous app's comments never mix with the new ones.
		setupData();
		// The discussion list restarts from the first page for the new app, without the previous
		// app's comments.
		mArrayList.clear();
		mListAdapter.notifyDataSetChanged();
		showNoDiscuss(false);
		mAppDiscussStart = 0;
		setupDiscussData(0);
	}

	/**
	 * mApp is written as a Serializable, so a restored page starts with the server fields that
	 * copyApp already merged in.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putInt("extra_onetabid", mOneTabId);
		outState.putString("extra_onetabname", mOneTabName);
		outState.putInt("extra_twotabid", mTwoTabId);
		outState.putString("extra_twotabname", mTwoTabName);
		outState.putInt("extra_menuid", mMenuId);
		outState.putString("extra_menuname", mMenuName);
		outState.putInt("extra_query_channel", mQueryChannel);
		outState.putSerializable("extra_app", mApp);
		outState.putBoolean("extra_is_collect_enter", mIsCollectEnter);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Downloads, installs and collect entries may have changed while the page was hidden, so the
	 * button state is rebuilt here. A non-empty description means the details already loaded, so
	 * the icon is redrawn. Refreshing the screenshot adapter reloads the images that onPause
	 * dropped. registerIntentReceivers pairs with unregisterIntentReceivers in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		registerRecomenAppList();
		setupButtonStatus();
		// Clearing focus keeps the comment box from reopening the keyboard on return.
		if(mDiscussEdit != null){
			mDiscussEdit.clearFocus();
		}
		mIsPause = false;
		if (mApp != null) {
			setupButtonStatus();
			if (StringUtil.isNotEmpty(mApp.mDescription)) {
				setAppDetailIcon();
			}
		}
		if (mScreenshotAdapter != null) {
			mScreenshotAdapter.notifyDataSetChanged();
		}
		showRecomAppList();
		registerIntentReceivers();
	}

	/**
	 * The menu is hidden and the receiver unregistered here, the mirror of onResume. The
	 * screenshot images are released while the page is not visible.
	 */
	@Override
	protected void onPause() {
		if(mMenuHandler.getVisibility()==View.VISIBLE)
			mMenuHandler.setVisibility(View.GONE);
		mIsPause = true;
		unregisterIntentReceivers();
		recycleBitmapFreeMomery();     
		super.onPause();
	}

	/**
	 * Re-registers the progress observer that onStop unregistered; register() ignores a second
	 * call while already registered.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		if (mDownloadObserver != null) {
			mDownloadObserver.register();
		}
	}

	/**
	 * Dismisses the wait dialog before closing so its window does not outlive the activity.
	 * dismiss can throw IllegalStateException when that window is already gone; the exception is
	 * swallowed and the field cleared either way.
	 */
	@Override
	public void finish() {
		if (mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (IllegalStateException e) {
				mDialog = null;
				System.gc();
			}
			mDialog = null;
		}
		super.finish();
	}

	/**
	 * Only here is the observer dropped, so a download watched before the page was hidden gets a
	 * fresh observer from updateProgress on the next button refresh.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (mDownloadObserver != null) {
			mDownloadObserver.unregister();
			mDownloadObserver = null;
		}
	}

	/**
	 * Removes the install listener registered in onCreate and frees the screenshot adapter's
	 * default image.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		getSohuApplication().removeOnAppInstallStateChangeListener(
				mOnInstallStateChangeListener);
		if (mScreenshotAdapter != null) {
			mScreenshotAdapter.recycle();
			mScreenshotAdapter = null;
		}
	}

	/**
	 * Runs on the main thread and serialises UI updates from the download observer, the
	 * download-finish receiver, the recommendation loader and the delayed close after an
	 * uncollect.
	 */
	private final Handler mDetailHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Sent on every change to the watched download row; it rereads the byte counts
				// into the progress bar.
				case MSG_UPDATE_PROGRESS: {
					updateProgress(mPackageInfo, mDownloadingProgressBar);
				}
				break;
				// The finished download is shown by scrolling the buttons back to the start and
				// locking sliding before the state is rebuilt.
				case Constants.MSG_DOWNLOAD_COMPLETE: {
					// 刷新UI
					mButtonArea.smoothScrollTo(0, 0);
					mButtonArea.setScrollState(Scroll.DISLIDEABLE);
					setupButtonStatus();
				}
				break;
				// Recommended apps are drawn only with a network connection. The check also
				// switches the visible views between the list and the retry button.
				case LOAD_RECOMMEN_APP: {
					boolean avaliable = checkedNetworkAvaliable();
					if (avaliable) {
						showRecomAppList();
					}
				}
				break;
				// Posted one second after an uncollect when the page was opened from the
				// collection list.
				case MSG_DISMISS: {
					finish();
				}
				break;
			}
		}
	};

	/**
	 * Releasing the MENU key opens or closes the custom menu. Every event is then passed to the
	 * default dispatch, and any exception from it is caught and reported as not handled (false).
	 */
	public boolean dispatchKeyEvent(KeyEvent event) {
		if(event.getAction() == KeyEvent.ACTION_UP){
			switch(event.getKeyCode()){
			case KeyEvent.KEYCODE_MENU:
				if (mMenuHandler.getVisibility() == View.VISIBLE) {

					mMenuHandler.menuExit();

				} else {
					mMenuHandler.showMenu();
				}
				break;
			}
		}

		boolean result = false;
		try {
			result = super.dispatchKeyEvent(event);
		} catch(Exception e) {

		}
		return result;
	}


	// 在onResume()/onPause()中注册/登出广播接收器
	private void registerIntentReceivers() {
		// Listens only for the download-finish action; onPause unregisters this receiver.
		IntentFilter filter = new IntentFilter();
		filter.addAction("sohu.intent.action.DOWNLOAD_FINISH");
		registerReceiver(mReceiver, filter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mReceiver);
	}    

	/*
	 * 広播接收器
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		// Reacts only to broadcasts whose package matches this app. Removing pending
		// MSG_DOWNLOAD_COMPLETE messages before sending one folds a burst of broadcasts into a
		// single refresh.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			GlobalUtil.logV("receive broadcast:" + intent.getAction());
			if (TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_FINISH")) {
				String packageName = intent.getStringExtra("extra_package_name");
				if (TextUtils.equals(mApp.mPackageName, packageName)) {
					mDetailHandler.removeMessages(Constants.MSG_DOWNLOAD_COMPLETE);
					mDetailHandler.sendEmptyMessage(Constants.MSG_DOWNLOAD_COMPLETE);
				}
			}
		}
	};

	/**
	 * Called by the application object when any package is installed or removed. On a removal it
	 * checks whether this page's app is still installed, since the changed package name is not
	 * compared, and it closes the page if the app is gone.
	 */
	private final SohuApplication.OnAppInstallStateChangeListener mOnInstallStateChangeListener = new SohuApplication.OnAppInstallStateChangeListener() {
		@Override
		public void onChange(boolean isInstall, String packageName,
				boolean updateChange) {
			// 应用已被卸载，则finish
			if(!isInstall && (mApp != null) && (! ApkUtil.isAppInstalled(AppDetailActivity.this, mApp.mPackageName))) {
				AppDetailActivity.this.finish();
			} 
		}
	};

	/**
	 * The options menu is left empty and claimed as handled; mMenuHandler draws the real menu.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	/*********************************应用推荐开始**************************************/
	private LinearLayout mLoading;
	/**
	 * mChangeButton shows the next batch of recommendations, and mNetErrorButton retries after a
	 * failure or when the list is empty.
	 */
	private Button mChangeButton;
	private Button mNetErrorButton;
	private LinearLayout mRecomAppList;

	private ArrayList<IDataItem> mRecomlist;
	/**
	 * The LOAD_RECOMMEN_APP message code for mDetailHandler and the CACHE_ID_APP_RELATION notify
	 * ID for the recommendation request.
	 */
	private final int LOAD_RECOMMEN_APP = 1002;
	private final int CACHE_ID_APP_RELATION = 102;

	/**
	 * Maps each icon URL to the tile showing it, so an icon that finishes loading later lands on
	 * the right tile.
	 */
	private IconListener mIconListener = new IconListener();

	/**
	 * Handles the recommendation tiles and their two buttons. A tile opens that app's page with
	 * the relation query channel. The change button shows the next batch after 500 ms. The error
	 * button fetches the list again when none is cached, and otherwise just redraws it after a
	 * second.
	 */
	private View.OnClickListener mOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if (view instanceof AppIconItem) {
				AppIconItem item = (AppIconItem) view;
				GlobalUtil.startAppDetailActivity(AppDetailActivity.this,
						item.getApp(), 0, "", 0, "", 0, "", Constants.QUERY_CHANNEL_RELATION);
			} else {
				if (view.getId() == R.id.bt_detail_app_change) {
					loadingRecomenAppList(500);
				}
				if (view.getId() == R.id.bt_network_error) {
					if (mRecomlist == null || mRecomlist.size() == 0) {
						mCacheManager.register(CACHE_ID_APP_RELATION, RequestInfoFactory.getRelationAppRequest(getApplication()),
								AppDetailActivity.this);
						hideRecomContentView(true);
					} else {
						loadingRecomenAppList(1000);
					}
				} 
			}
		}
	};

	/**
	 * Shows the loading spinner first, then posts LOAD_RECOMMEN_APP after the given delay; even a
	 * delay of 0 goes through the handler, so drawing happens on a later loop pass.
	 */
	private void loadingRecomenAppList(long ms){
		hideRecomContentView(true);
		mDetailHandler.sendEmptyMessageDelayed(LOAD_RECOMMEN_APP, ms);
	}

	/**
	 * mRandArray holds a shuffled order of list indexes written by randoms, which writes len
	 * entries, so the list must hold at most 200 apps. mRecomStartIndex is where the next batch
	 * starts in that order, and 0 means a fresh shuffle.
	 */
	private int mRandArray[] = new int[200]; 
	private int mRecomStartIndex = 0;

	/**
	 * Fills mRandArray with a random permutation of 0..len-1. Each step picks a random slot among
	 * the curLen still unused, records its value, swaps it to the end and shrinks curLen. For len
	 * 3, picks of 1, 0 and 0 turn [0,1,2] into [0,2,1] and then [2,0,1], giving the order 1, 0, 2.
	 */
	private void randoms(int len) {
		Random r = new Random();
		int[] array = new int[len];
		int curLen = array.length;

		for (int i = 0; i < len; i++) {
			array[i] = i;
		}

		for (int i = 0; i < len; i++) {
			int pos = r.nextInt(curLen);
			mRandArray[i] = array[pos];

			int tmp = array[pos];
			array[pos] = array[curLen - 1];
			array[curLen - 1] = tmp;

			--curLen;
		}
	}

	/**
	 * Draws up to four recommendation tiles following the shuffled order from mRecomStartIndex. An
	 * empty or missing list shows the retry button instead.
	 */
	private void showRecomAppList(){
		mRecomAppList.removeAllViews();
		if (mRecomlist == null || mRecomlist.size() == 0) {
			showNetErrorButton();
		} else {
			// Starting at 0 means the previous pass wrapped or this is the first pass, so a new
			// shuffle is made.
			int start = mRecomStartIndex;
			if (start == 0) {
				randoms(mRecomlist.size());
			}
			// end is an index into mRandArray: with 10 apps and start 4, tiles come from positions
			// 4 to 7.
			int end = start + Math.min(4, mRecomlist.size());
			for (int i = start; i < end; i++) {
				// If the batch runs past the list, the order is reshuffled and filled from
				// position 0. With 6 apps and start 4, positions 4 and 5 are shown, then at i = 6
				// end becomes 4 - (6 - 4) = 2 and i restarts at 0. The batch finishes with new
				// positions 0 and 1, and the next batch starts at 2.
				if(i >= mRecomlist.size()){
					randoms(mRecomlist.size());
					end = 4 - (i - mRecomStartIndex);
					i = 0;
				}

				App app = (App)mRecomlist.get(mRandArray[i]);
				AppIconItem item = new AppIconItem(AppDetailActivity.this);

				// IconCache.get returns a cached drawable or null, in which case it loads the icon
				// in the background and reports to mIconListener. The tile shows the default icon
				// until then.
				Drawable drawable = IconCache.get(getApplicationContext(), app.mIconUrl, mIconListener, true);
				if (drawable == null) {
					drawable = getResources().getDrawable(R.drawable.ic_default);
				} 
				item.setAppIcon(drawable);
				item.setText(app.mName);
				item.setApp(app);
				item.setOnClickListener(mOnClickListener);
				drawable.setCallback(null);

				// The map keeps the last tile per URL, so a later batch showing the same app
				// receives its icon.
				mIconListener.addUrl(app.mIconUrl, item);
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,1.0f);
				mRecomAppList.addView(item, params);
			}
			// When the batch ends exactly at the list's end, the next call starts at 0 and
			// reshuffles; with 3 apps each call shows all three in a new order.
			if (end >= mRecomlist.size()) {
				end = 0;
			}
			mRecomStartIndex = end;
		}
	}

	/**
	 * Besides reporting connectivity, it shows the tile list when online and the retry button when
	 * offline, hiding the spinner in both cases.
	 */
	private boolean checkedNetworkAvaliable(){
		boolean avaliable = false;
		if (NetworkUtil.isNetworkAvailable(this)) {
			mNetErrorButton.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mRecomAppList.setVisibility(View.VISIBLE);
			avaliable = true;
		} else {
			mRecomAppList.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
			mNetErrorButton.setVisibility(View.VISIBLE);
		}
		return avaliable;
	}

	/**
	 * Used when the recommendation list is empty or its request failed.
	 */
	private void showNetErrorButton(){
		mRecomAppList.setVisibility(View.GONE);
		mLoading.setVisibility(View.GONE);
		mNetErrorButton.setVisibility(View.VISIBLE);
	}

	/**
	 * true shows the spinner and hides the list and the retry button; false shows the list and
	 * hides the other two.
	 */
	private void hideRecomContentView(boolean isShow) {
		if(isShow){
			mRecomAppList.setVisibility(View.GONE);
			mNetErrorButton.setVisibility(View.GONE);
			mLoading.setVisibility(View.VISIBLE);
		}else{
			mRecomAppList.setVisibility(View.VISIBLE);
			mNetErrorButton.setVisibility(View.GONE);
			mLoading.setVisibility(View.GONE);
		}
	}

	/**
	 * Looks up the detail-tab views and wires their listeners. It must run after onCreate has
	 * attached the tab layouts.
	 */
	@Override
	protected void setupViews() {
		// set views
		super.setupViews();
		// 应用推荐
		mContentView =  (ScrollView) findViewById(R.id.content_area);
		// The recommendation views live in the detail layout.
		mRecomAppList = (LinearLayout) findViewById(R.id.app_list);
		mLoading = (LinearLayout) findViewById(R.id.detail_loading);
		mChangeButton = (Button) findViewById(R.id.bt_detail_app_change);
		mChangeButton.setOnClickListener(mOnClickListener);
		mNetErrorButton = (Button) findViewById(R.id.bt_network_error);
		mNetErrorButton.setOnClickListener(mOnClickListener);

		// The list comes from a shared holder, so a list that an earlier page fetched is reused
		// without a new request.
		mRecomlist = RecommendAppInfoList.getInstance(this).getAppList();

		// app detail
		mButtonArea = (ControlledHorizontalScrollView) findViewById(R.id.button_area);
		// Sliding is allowed at first; setupButtonStatus later locks or unlocks it for each state.
		mButtonArea.setScrollState(Scroll.SLIDEABLE);
		mTabWidget.setNotScrollArea(mButtonArea);

		// Both button areas get the full display width, so each fills exactly one screen of the
		// horizontal scroller.
		mDownloadingArea = (LinearLayout) findViewById(R.id.button_area_downloading);
		ViewGroup.LayoutParams downloadingParams = mDownloadingArea.getLayoutParams();
		downloadingParams.width = getResources().getDisplayMetrics().widthPixels;
		mDownloadingArea.setLayoutParams(downloadingParams);

		mDownloadingText = (TextView) mDownloadingArea.findViewById(R.id.button_downloading_status_text);
		mDownloadingProgressBar = (TextProgressBar) mDownloadingArea.findViewById(R.id.downloading_progressbar);

		mDownloadingOperate = (StatusButton) mDownloadingArea.findViewById(R.id.downloading_left_operate);

		mDownloadingOperate.setOnClickListener(this);

		mDownloadDelete = (StatusButton) mDownloadingArea.findViewById(R.id.downloading_delete);
		mDownloadDelete.setOnClickListener(this);

		mOperateArea = (LinearLayout) findViewById(R.id.operate_area);
		ViewGroup.LayoutParams operateParams = mOperateArea.getLayoutParams();
		operateParams.width = getResources().getDisplayMetrics().widthPixels;
		mOperateArea.setLayoutParams(operateParams);

		mOperateButton = (StatusButton) findViewById(R.id.button_operate);
		mOperateButton.setOnClickListener(this);

		// Collect and share carry fixed CMD_ tags from the start. setupButtonStatus switches
		// collect to CMD_COLLECTED when a collect row exists.
		mBottomCollect = (StatusButton) findViewById(R.id.button_collect);
		mBottomCollect.setTag(CMD_COLLECT);
		mBottomCollect.setOnClickListener(this);
		mBottomShare = (StatusButton) findViewById(R.id.button_share);
		mBottomShare.setTag(CMD_SHARE);
		mBottomShare.setOnClickListener(this);

		mIconImageView = (ImageView) findViewById(R.id.icon_image);
		mNameTextView = (TextView) findViewById(R.id.name_txt);
		mVersionTextView = (TextView) findViewById(R.id.version_txt);
		mSizeTextView = (TextView) findViewById(R.id.size_txt);
		mDateTextView = (TextView) findViewById(R.id.date_txt);
		mCategoryTextView = (TextView) findViewById(R.id.category_txt);
		mDownloadNumTextView = (TextView) findViewById(R.id.download_num_text);
		mAuthorTextView = (TextView) findViewById(R.id.author_text);
		mScoreRatingBar = (RatingBar) findViewById(R.id.score_ratingbar);

		mScreenshotArea = findViewById(R.id.screenshot_area);
		mScreenshotIndicator = findViewById(R.id.screenshot_indicator);

		mScreenshotGallery = (FlatGallery) findViewById(R.id.screenshot_gallery);
		mTabWidget.setNotScrollArea(mScreenshotGallery);

		// Tapping the description text and tapping the more button both fold or unfold the
		// description.
		View.OnClickListener onDescMoreClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				toggleDetailTextExpand();
			}
		};

		mDescTextView = (TextView) findViewById(R.id.desc_txt);
		mDescTextView.setOnClickListener(onDescMoreClickListener);
		mDescMoreButton = (TextView) findViewById(R.id.desc_more_button);
		mDescMoreButton.setOnClickListener(onDescMoreClickListener);
		mDescFold = (ImageView) findViewById(R.id.desc_fold);
	}

	/**
	 * With no cached recommendations it requests them and shows the spinner, and the answer
	 * arrives as CACHE_ID_APP_RELATION. Otherwise it schedules drawing after 500 ms.
	 */
	private void registerRecomenAppList() {
		if (mRecomlist == null || mRecomlist.size() == 0) {
			mCacheManager.register(CACHE_ID_APP_RELATION, RequestInfoFactory.getRelationAppRequest(this),
					this);
			hideRecomContentView(true);
		} else {
			loadingRecomenAppList(500);
		}
	}

	// 根据App状态设置按钮状态
	private void setupButtonStatus() {
        // Rebuilds both button areas from three sources: the collect row for the package, the
        // PackageInfo record for this package and version, and the installed version code. Each
        // branch sets labels, icons and the CMD_ tag that onClick dispatches on, and decides
        // whether the scroller may slide. It runs on resume, after the details load, after clicks
        // and when a download finishes.
        String selection = "package_name = ?";
        String[] selectionArgs = new String[] { String.valueOf(mApp.mPackageName) };
		// Exactly one collect row for the package marks the button as collected. This method never
		// sets it back to collect; the CMD_COLLECTED click does that.
		final Cursor cursor_collect = getContentResolver().query(Collects.CONTENT_URI, null, selection, selectionArgs, null);
		if (cursor_collect != null && cursor_collect.getCount() == 1) {
			mBottomCollect.setText(R.string.btn_collected);
			mBottomCollect.setTag(CMD_COLLECTED);
		}
        cursor_collect.close();

		// Defaults set before branching: the operate button enabled in its normal color and both
		// areas visible; branches only change what differs.
		mOperateButton.setEnabled(true);
		mOperateButton.setTextColor(TEXT_COLOR_NORMAL);
		setVisibility(mOperateArea, true);
		setVisibility(mDownloadingArea, true);
		// Without a package name no record can be looked up, and the buttons keep their defaults.
		if (mApp != null && mApp.mPackageName != null) {
            PackageState state;
			// The record is keyed by package name and the server's version code, so a download of
			// another version does not match.
			mPackageInfo = PackageInfo.getPackageInfo(getContentResolver(), mApp.mPackageName, mApp.mVersionCode);
            if ( mPackageInfo == null) {
				state = PackageState.UNKNOW;
			} else {
				state = mPackageInfo.getState();
			}
			// While downloading, the operate button is disabled and labelled as downloading. The
			// downloading area offers pause and delete, and updateProgress fills the bar and
			// starts watching the download row.
			if (PackageInfo.isStatusDownloading(state)) {
				mButtonArea.setScrollState(Scroll.SLIDEABLE);
				mDownloadingText.setText(R.string.btn_downloading);
				mDownloadingOperate.setTag(CMD_PAUSE_DOWNLOAD);
				mDownloadingOperate.setText(R.string.btn_pause);
				mDownloadingOperate.setImageIcon(R.drawable.app_item_status_paused_selector);
				mDownloadDelete.setTag(CMD_DELETE_DOWNLOAD);
				mOperateButton.setText(R.string.btn_downloading);
				mOperateButton.setTextColor(TEXT_COLOR_FOCUS);
				mOperateButton.setImageIcon(R.drawable.app_item_status_downloading);
				mOperateButton.setEnabled(false);

				updateProgress(mPackageInfo, mDownloadingProgressBar);
			} else if (PackageInfo.isStatusDownloadPaused(state)) {
				// A paused record may still be queued in the download table, so its status column
				// is read. A queued row keeps the pause action, and any other status offers
				// resume.
				mButtonArea.setScrollState(Scroll.SLIDEABLE);
				Cursor cursor = getContentResolver().query(mPackageInfo.getDownloadUri(),new String[] { "status" }, null, null, null);
				cursor.moveToFirst();
				int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
				cursor.close();

				// DownloadManager.isDownloadQueue decides the label, so a task that is waiting
				// rather than paused is not offered resume.
				if (DownloadManager.isDownloadQueue(downloadStatus)) {
					mDownloadingText.setText(R.string.btn_downloading);
					mDownloadingOperate.setTag(CMD_PAUSE_DOWNLOAD);
					mDownloadingOperate.setText(R.string.btn_pause);
					mDownloadingOperate.setImageIcon(R.drawable.app_item_status_paused_selector);
					mDownloadDelete.setTag(CMD_DELETE_DOWNLOAD);
					setVisibility(mDownloadingArea, true);
				} else {
					// A truly paused task shows the suspended text and a continue button tagged
					// CMD_RESUME_DOWNLOAD.
					mDownloadingText.setText(R.string.btn_suspended);
					mDownloadingOperate.setText(R.string.btn_continue);
					mDownloadingOperate.setImageIcon(R.drawable.app_item_status_continue_selector);
					mDownloadingOperate.setTag(CMD_RESUME_DOWNLOAD);
					mDownloadDelete.setTag(CMD_DELETE_DOWNLOAD);
				}
				mOperateButton.setText(R.string.btn_downloading);
				mOperateButton.setTextColor(TEXT_COLOR_FOCUS);
				mOperateButton.setImageIcon(R.drawable.app_item_status_downloading);
				mOperateButton.setEnabled(false);
				setVisibility(mDownloadingArea, true);
				updateProgress(mPackageInfo, mDownloadingProgressBar);
			} else if (PackageInfo.isStatusCanInstall(state)) {
				// For a record that can be installed, the existence of the downloaded file decides
				// the offer: install in both areas when it exists, otherwise a fresh download.
				mButtonArea.setScrollState(Scroll.DISLIDEABLE);
				File file = mPackageInfo.getDownloadedFile(getContentResolver());
				if (file != null && file.exists()) {
					mDownloadingText.setText(R.string.btn_downloaded);
					mDownloadingProgressBar.setText("100%");
					mDownloadingProgressBar.setProgress(100);
					mDownloadingOperate.setText(R.string.btn_install);
					mDownloadingOperate.setImageIcon(R.drawable.app_item_status_install_selector);
					mDownloadingOperate.setTag(CMD_INSTALL);
					mDownloadDelete.setTag(CMD_DELETE_DOWNLOAD);

					setVisibility(mOperateArea, true);
					mButtonArea.smoothScrollTo(0, 0);
					mOperateButton.setText(R.string.btn_install);
					mOperateButton.setImageIcon(R.drawable.app_item_status_install_selector);
					mOperateButton.setTag(CMD_INSTALL);
				} else {
					// The record says the app can be installed but the file is gone, so only a new
					// download is offered.
					mOperateButton.setText(R.string.btn_download);
					mOperateButton.setTag(CMD_DOWNLOAD);
					mOperateButton.setImageIcon(R.drawable.app_item_status_download_selector);
					setVisibility(mOperateArea, true);

				}
			} else {
				// A positive installed version code is treated as installed, and 0 or less falls
				// to the not-installed branch at the end. Comparing it with the server's version
				// picks update, downgrade or uninstall.
				int versionCode = GlobalUtil.getVersionCode(this, mApp.mPackageName);

				if (versionCode > 0) {
					// The server is newer, for example server 12 and installed 10. With an
					// INSTALLED record and its file still on disk, install is offered; otherwise
					// the update label is shown. onClick handles CMD_UPDATE and CMD_DOWNLOAD in
					// one case, so both end in downloadFile.
					if (mApp.mVersionCode > versionCode) {
						setVisibility(mOperateArea, true);
						if (state == PackageState.INSTALLED) {
							File file = mPackageInfo.getDownloadedFile(getContentResolver());
							if (file != null && file.exists()) {
								mOperateButton.setText(R.string.btn_install);
								mOperateButton.setTag(CMD_INSTALL);
								mOperateButton.setImageIcon(R.drawable.app_item_status_install_selector);
							}
						} else {
							// The update path locks sliding so the operate area stays in view.
							mButtonArea.setScrollState(Scroll.DISLIDEABLE);
							mOperateButton.setText(R.string.btn_update);
							mOperateButton.setTag(CMD_UPDATE);
							mOperateButton.setImageIcon(R.drawable.app_item_status_update_selector);
							mOperateButton.setTag(CMD_DOWNLOAD);
						}
					} else if (mApp.mVersionCode < versionCode) {
						// The installed version is newer, for example server 10 and installed 12.
						// From a manage tab with a file path, the local file is offered for
						// install. Otherwise a failed download record shows retry, and anything
						// else offers a download.
						if (isFromManageTab()) {
							mDownloadingText.setText(R.string.btn_downloaded);
							mDownloadingOperate.setText(R.string.btn_install);
							mDownloadingOperate.setImageIcon(R.drawable.app_item_status_install_selector);
							mDownloadingOperate.setTag(CMD_INSTALL);
							mDownloadingProgressBar.setText("100%");
							mDownloadingProgressBar.setProgress(100);
							mDownloadDelete.setTag(CMD_DELETE_DOWNLOAD);
							setVisibility(mOperateArea, true);
							mOperateButton.setText(R.string.btn_install);
							mOperateButton.setImageIcon(R.drawable.app_item_status_install_selector);
							mOperateButton.setTag(CMD_INSTALL);
						} else {
							// A download row whose status is an error leaves the retry button in
							// the downloading area and returns early, skipping the download offer
							// below. The cursor is closed on both paths.
							if(mPackageInfo != null){
								Uri downloaduri = mPackageInfo.getDownloadUri();
								final Cursor cursorDownload = getContentResolver().query(downloaduri, new String[] { "status" }, null, null, null);
								// moveToFirst guards against a record whose download row no longer
								// exists.
								if (cursorDownload.moveToFirst()) {
									int downloadStatus = cursorDownload.getInt(cursorDownload.getColumnIndexOrThrow("status"));
									if (DownloadManager.isDownloadError(downloadStatus)) {
										mDownloadingText.setText(R.string.download_error);
										mDownloadingOperate.setText(R.string.btn_retry);
										mDownloadingOperate.setImageIcon(R.drawable.app_item_status_retry_selector);
										mDownloadingOperate.setTag(CMD_DOWNLOAD);
										setVisibility(mDownloadingArea, true);
										cursorDownload.close();
										return;
									}
								}
								cursorDownload.close();
							}
							mOperateButton.setText(R.string.btn_download);
							mOperateButton.setTag(CMD_DOWNLOAD);
							mOperateButton.setImageIcon(R.drawable.app_item_status_download_selector);
							mButtonArea.setScrollState(Scroll.DISLIDEABLE);
							setVisibility(mOperateArea, true);

						}
					}  else if(versionCode > 0){
						// Equal versions, for example both 12, offer uninstall; the scroller
						// returns to the start and is locked.
						setVisibility(mOperateArea, true);
						mButtonArea.smoothScrollTo(0, 0);
						mButtonArea.setScrollState(Scroll.DISLIDEABLE);
						mOperateButton.setText(R.string.btn_uninstall);
						mOperateButton.setImageIcon(R.drawable.app_item_status_delete_selector);
						mOperateButton.setTag(CMD_UNINSTALL);
					}
				} else {
					// Not installed. From a manage tab with a file path, the file is shown as
					// downloaded at 100% with install in both areas.
					if (isFromManageTab()) {
						mButtonArea.setScrollState(Scroll.DISLIDEABLE);
						mDownloadingText.setText(R.string.btn_downloaded);
						mDownloadingOperate.setText(R.string.btn_install);
						mDownloadingOperate.setImageIcon(R.drawable.app_item_status_install_selector);
						mDownloadingOperate.setTag(CMD_INSTALL);
						mDownloadingProgressBar.setText("100%");
						mDownloadingProgressBar.setProgress(100);
						setVisibility(mDownloadingArea, true);
						mDownloadDelete.setTag(CMD_DELETE_DOWNLOAD);
						setVisibility(mOperateArea, true);
						mOperateButton.setText(R.string.btn_install);
						mOperateButton.setImageIcon(R.drawable.app_item_status_install_selector);
						mOperateButton.setTag(CMD_INSTALL);
					} else {
						// Same retry check as the newer-installed branch: an errored download row
						// offers retry and returns, and otherwise a plain download is offered.
						if(mPackageInfo != null){
							Uri downloaduri = mPackageInfo.getDownloadUri();
							final Cursor cursorDownload = getContentResolver().query(downloaduri, new String[] { "status" }, null, null, null);
							if (cursorDownload.moveToFirst()) {
								int downloadStatus = cursorDownload.getInt(cursorDownload
										.getColumnIndexOrThrow("status"));
								if (DownloadManager.isDownloadError(downloadStatus)) {
									mDownloadingText.setText(R.string.download_error);
									mDownloadingOperate.setText(R.string.btn_retry);
									mDownloadingOperate.setImageIcon(R.drawable.app_item_status_retry_selector);
									mDownloadingOperate.setTag(CMD_DOWNLOAD);
									setVisibility(mDownloadingArea, true);
									cursorDownload.close();
									return;
								}
							}
							cursorDownload.close();
						}
						mButtonArea.setScrollState(Scroll.DISLIDEABLE);
						mOperateButton.setText(R.string.btn_download);
						mOperateButton.setTag(CMD_DOWNLOAD);
						mOperateButton.setImageIcon(R.drawable.app_item_status_download_selector);
						setVisibility(mOperateArea, true);
					}
				}
			}
		}
	}

	/**
	 * Watches one download row and turns each change into MSG_UPDATE_PROGRESS on the given
	 * handler, so progress updates run where the handler runs. mHasRegister prevents onStart from
	 * registering it twice.
	 */
	private static class DownloadProgressObserver extends ContentObserver {

		/**
		 * Keeps the context for resolver calls and the id for the watched row URI.
		 */
		private final Context mContext;
		private final Handler mHandler;
		private final int mDownloadId;
		private boolean mHasRegister;

		/**
		 * Clears mHasRegister, so a later register() call registers again.
		 */
		private void unregister() {
			mContext.getContentResolver().unregisterContentObserver(this);
			mHasRegister = false;
			GlobalUtil.logV("unregister download id " + mDownloadId + " progress observer.");
		}

		/**
		 * Registers with notifyForDescendants true on the row URI built from Downloads.CONTENT_URI
		 * and the id.
		 */
		private void register() {
			if (mHasRegister) {
				GlobalUtil.logV("download id " + mDownloadId  + " has register progress observer.");
				return;
			}
			Uri uri = ContentUris.withAppendedId(Downloads.CONTENT_URI, mDownloadId
					);
			mContext.getContentResolver().registerContentObserver(uri, true,
					this);
			mHasRegister = true;
			GlobalUtil.logV("register download id " + mDownloadId  + " progress observer.");
		}

		/**
		 * Any change to the row, whatever the column, requests a progress refresh.
		 */
		@Override
		public void onChange(boolean selfChange) {
			if (mHandler != null) {
				mHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS);
			}
		}

		public DownloadProgressObserver(Context context, Handler handler, int downId) {
			// The Handler created here belongs to the calling thread's looper, the main thread in
			// updateProgress, so onChange runs there.
			super(new Handler());
			mContext = context;
			mHandler = handler;
			mDownloadId = downId;
		}
	}

	/**
	 * Fills the progress bar for a downloading or paused app and keeps a single progress observer
	 * matched to the download id it read. A null record counts as PackageState.UNKNOW, and a null
	 * bar makes it do nothing.
	 */
	private void updateProgress(PackageInfo pi, TextProgressBar progress) {
		if (progress != null) {
            PackageState state;
            if (pi == null) {
                state = PackageState.UNKNOW;
            } else {
                state = pi.getState();
            }
            // Stays -1 unless one of the four download states below finds its row.
            int downloadId = -1;
			// The four empty cases fall through to UPDATE_DOWNLOADING_PAUSED, so all four share
			// one query.
			switch (state) {
				case INSTALL_DOWNLOADING: {
				}
				case UPDATE_DOWNLOADING: {
				}
				case INSTALL_DOWNLOADING_PAUSED: {
				}
				case UPDATE_DOWNLOADING_PAUSED: {
					// Reads the row id and byte counts through DOWNLOAD_PROJECTION; a null cursor
					// or an empty result leaves the bar unchanged.
					Cursor cursor = getContentResolver().query(pi.getDownloadUri(), DOWNLOAD_PROJECTION, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							downloadId =  cursor.getInt(0);
							long current_bytes = cursor.getLong(1);
							long total_bytes = cursor.getLong(2);
							int percent = 0;
							// A total of zero or less, for example before the server reports a
							// size, gives 0% and no division.
							if (total_bytes <= 0) {
								percent = 0;
							} else {
								// The multiplication is done in long, so large files do not
								// overflow: 3,500,000 of 7,000,000 bytes gives 350,000,000 /
								// 7,000,000 = 50.
								percent = (int) (current_bytes * 100 / total_bytes);
							}
							progress.setText(percent + "%");
							progress.setProgress(percent);
						}
						cursor.close();
					}
				}
			}
			// The first id seen creates and registers an observer. A different id replaces the old
			// observer, so only one row is ever watched.
			if(mDownloadObserver == null && downloadId > -1){
				mDownloadObserver = new DownloadProgressObserver(this, mDetailHandler,
						downloadId);
				mDownloadObserver.register();
			} else if(mDownloadObserver != null && mDownloadObserver.mDownloadId != downloadId) {
				// The old observer is unregistered before the new one is created, so its callbacks
				// stop.
				mDownloadObserver.unregister();
				mDownloadObserver = null;
				mDownloadObserver = new DownloadProgressObserver(this, mDetailHandler,
						downloadId);
				mDownloadObserver.register();
			}
		}
	}

	/**
	 * A null-tolerant helper. false uses GONE, not INVISIBLE, so a hidden area takes no space.
	 */
	protected void setVisibility(View view, boolean isVisible) {
		if (view != null) {
			view.setVisibility(isVisible ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The first back press only closes an open menu. Otherwise the screenshots are dropped from
	 * IconCache before the default back handling.
	 */
	public void onBackPressed() {
		if(mMenuHandler.getVisibility() == View.VISIBLE){

			mMenuHandler.menuExit();

		}else{
			if(mApp != null && mApp.mSmallPicUrl != null) {
				IconCache.delete(this, mApp.mSmallPicUrl);
			}
			super.onBackPressed();
		}
	}

	/**
	 * Lifting a finger outside the open menu closes it, and the event still goes to the normal
	 * dispatch.
	 */
	public boolean dispatchTouchEvent(MotionEvent event){
		if(event.getAction() == MotionEvent.ACTION_UP){
			if (mMenuHandler.getVisibility() == View.VISIBLE && !isTouchMenu(event)) {
				mMenuHandler.menuExit();
			}
		}
		return super.dispatchTouchEvent(event);
	}

	/**
	 * Hit test of the event's x and y against the menu rectangle; for a rectangle (0, 100) to
	 * (200, 400), the point (200, 400) counts as inside.
	 */
	public boolean isTouchMenu(MotionEvent event){
		boolean result = false;
		Rect rect = mMenuHandler.getMenuRectPos();
		int x = (int)event.getX();
		int y = (int)event.getY();

		// The comparisons are inclusive, so points on the edge count as inside.
		if(x>= rect.left && x <= rect.right && y >= rect.top && y <= rect.bottom){
			result = true;
		}
		return result;
	}
	/**
	 * 根据用户的网络状况动态设置每次加载的数量
	 */
	private int getDiscussItemContOnePage(){
		// Comments per page: 30 on Wi-Fi and 15 otherwise. onCacheSuccess compares each answer
		// with this value to detect the last page, and it reads the network type again at that
		// point.
		int count = 15;
		switch (NetworkUtil.getNetworkType(this)) {
			case NetworkUtil.NETWORK_WIFI:
				count = 30;
				break;
			default:
				count = 15;
				break;
		}

		return count;
	}

	/**
	 * Shows the loading state and requests the details with the origin fields and the app's
	 * identity and version. The answer arrives as CACHE_ID_APP_DETAIL.
	 */
	@Override
	protected void setupData() {
		// The loading state stays until onCacheSuccess or onCacheFailed replaces it.
		changeContentViewState(true);
		mCacheManager.register(CACHE_ID_APP_DETAIL, RequestInfoFactory.getAppDetailRequest(getApplication(),
				mOneTabId, mOneTabName, mTwoTabId, mTwoTabName, mMenuId, mMenuName,
				mApp.mId, mApp.mPackageName,
                mApp.mName, mQueryChannel, mApp.mVersionCode, mApp.mVersionName),this);
	}

	/**
	 * Copies the server's fields into the existing mApp instead of replacing it, so everything
	 * holding mApp sees the new data. mFilePath is not copied, so a manage-tab file path survives.
	 */
	private void copyApp(App remoteApp, App localApp) {
		localApp.mId = remoteApp.mId;
		localApp.mPackageName = remoteApp.mPackageName;
		localApp.mIconUrl = remoteApp.mIconUrl;
		localApp.mFileUrl = remoteApp.mFileUrl;
		localApp.mRating = remoteApp.mRating;
		localApp.mDownloadNum = remoteApp.mDownloadNum;
		localApp.mVersionCode = remoteApp.mVersionCode;
		localApp.mCategoryName = remoteApp.mCategoryName;
		localApp.mFeeCode = remoteApp.mFeeCode;
		localApp.mDescription = remoteApp.mDescription;
		localApp.mAuthor = remoteApp.mAuthor;
		localApp.mLastUpdateDate = remoteApp.mLastUpdateDate;
		localApp.mSmallPicUrl = remoteApp.mSmallPicUrl;
		localApp.mScreenshotUrls = remoteApp.mScreenshotUrls;
		localApp.mShortDescription = remoteApp.mShortDescription;
		localApp.mCurVersionCode = remoteApp.mCurVersionCode;
		localApp.mCurVersionName = remoteApp.mCurVersionName;

		// On the local manage tab, the name, version name and sizes that came in with the intent
		// are kept and not overwritten.
		if (mTwoTabId != Constants.TABID_MANAGE_LOCAL) {
			localApp.mName = remoteApp.mName;
			localApp.mVersionName = remoteApp.mVersionName;
			localApp.mSize = remoteApp.mSize;
			localApp.mSizeText = remoteApp.mSizeText;
		}
	}

	/********************************************* 应用推荐结束**************************************************/

	/********************************************* 应用详情开始***************************************************/

	private void toggleDetailTextExpand() {
		// Works only when the more button is showing, that is when the description is longer than
		// mDescMaxWords.
		if (mDescMoreButton.getVisibility() != View.GONE) {
			// The button's current text records the state: the more label means folded, so the
			// full text is shown; any other label folds it back.
			if (TextUtils.equals(mDescMoreButton.getText(),
					getString(R.string.btn_desc_more))) {
				mDescTextView.setText(mApp.mDescription);
				mDescMoreButton.setText(R.string.btn_desc_less);
				mDescFold.setVisibility(View.GONE);
			} else {
				mDescTextView.setText(getDetailCollapseText());
				mDescMoreButton.setText(R.string.btn_desc_more);
				mDescFold.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Returns the first mDescMaxWords characters plus "...". With a limit of 100, a 250-character
	 * description becomes 100 characters and "...". A shorter description, or a null one, is
	 * returned as is.
	 */
	private String getDetailCollapseText() {
		String descCollapseText = null;

		if (mApp.mDescription != null
				&& mApp.mDescription.length() >= mDescMaxWords) {
			descCollapseText = mApp.mDescription.substring(0, mDescMaxWords);
			descCollapseText += "...";
		} else {
			descCollapseText = mApp.mDescription;
		}

		return descCollapseText;
	}

	/**
	 * Tag values stored on the buttons and read back in onClick's switch; they only need to be
	 * distinct from one another.
	 */
	private static final int CMD_SHARE = 0x7F000013;

	private static final int CMD_DOWNLOAD = 0x7F000008;
	private static final int CMD_RESUME_DOWNLOAD = 0x7F000010;
	private static final int CMD_PAUSE_DOWNLOAD = 0x7F000007;

	private static final int CMD_DELETE_DOWNLOAD = 0x7F000002;

	private static final int CMD_INSTALL = 0x7F000004;
	private static final int CMD_UPDATE = 0x7F000006;
	private static final int CMD_UNINSTALL = 0x7F000005;
	private static final int CMD_LAUNCH = 0x7F000003;
	private static final int CMD_COLLECT = 0x7F000011;
	private static final int CMD_COLLECTED = 0x7F000012;

	/**
	 * Dispatches on the Integer tag that setupViews or setupButtonStatus put on the view; a view
	 * without a tag is ignored.
	 */
	@Override
	public void onClick(View view) {
		Integer cmd = (Integer) view.getTag();

		if (cmd != null) {
			switch (cmd) {
				// Asks for confirmation before deleting. onClick itself only builds and shows the
				// dialog; the listener below does the work.
				case CMD_DELETE_DOWNLOAD: {
					DialogInterface.OnClickListener deleteListener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ContentResolver contentResolver = getContentResolver();

							// From a manage tab: if the record's downloaded file has the same path
							// as mApp.mFilePath, the provider record is deleted; otherwise the
							// file is deleted directly. The path is then cleared, a refresh
							// broadcast is sent and the page closes after a second.
							if (isFromManageTab()) {
								boolean isDeleteFromProvider = false;
								// The path comparison keeps the record of a different file from
								// being deleted when only a local file is meant.
								if (mPackageInfo != null) {
									File downloadedFile = mPackageInfo.getDownloadedFile(contentResolver);
									if (downloadedFile != null
											&& TextUtils
											.equals(downloadedFile.getAbsolutePath(),
													mApp.mFilePath)) {
										mPackageInfo.deletePackageInfo(contentResolver);
										isDeleteFromProvider = true;
									}
								}
								if (!isDeleteFromProvider) {
									File file = new File(mApp.mFilePath);
									file.delete();
								}
								// Clearing the path makes isFromManageTab false for the rest of
								// this page's life.
								mApp.mFilePath = null;
								GlobalUtil.shortToast(AppDetailActivity.this,
										getString(R.string.toast_delete_success, mApp.mName),
										getResources().getDrawable(R.drawable.ic_yes));
								// Other screens can refresh their lists through this broadcast and
								// its refresh flag.
								Intent intent = new Intent("sohu.intent.action.ACTION_DELETE");
								intent.putExtra("refresh_flag", true);
								sendBroadcast(intent);

								//显示删除成功后finish
								finishWaitToast(0);
							} else if(mPackageInfo != null){
								// Outside the manage tabs the record is deleted and the page stays
								// open. The scroller is reset and the buttons rebuilt so the
								// download offer comes back.
								mPackageInfo.deletePackageInfo(contentResolver);
								GlobalUtil.shortToast(AppDetailActivity.this,
										getString(R.string.toast_delete_success, mApp.mName),
										getResources().getDrawable(R.drawable.ic_yes));
								mButtonArea.smoothScrollTo(0, 0);
								mButtonArea.setScrollState(Scroll.DISLIDEABLE);
								setupButtonStatus();
								Intent intent = new Intent("sohu.intent.action.ACTION_DELETE");
								intent.putExtra("refresh_flag", true);
								sendBroadcast(intent);

							}
						}
					};

					// A failure to build or show the dialog is logged and otherwise ignored.
					try {
						WarnDialog warnDialog = new WarnDialog(this);
						warnDialog.setIcon(R.drawable.ic_dialog_question);
						warnDialog.setTitle(R.string.dialog_delete_title);
						warnDialog.setMessage(getString(R.string.dialog_delete_message, mApp.mName));
						warnDialog.setPositiveButton(R.string.btn_delete, deleteListener);
						warnDialog.setNegativeButton(R.string.btn_cancel, null);
						warnDialog.show();
					} catch (Exception e) {
						GlobalUtil.logE(e.toString(), e);
					}

				}
				break;
				// A record that can be installed is installed from that record.
				case CMD_INSTALL: {
					if (mPackageInfo != null&& PackageInfo.isStatusCanInstall(mPackageInfo.getState())) {
						// 有下载记录 (update), 設置PackageInfo 資料
						GlobalUtil.startApkInstall(this, mPackageInfo);
					} else {
						// Without such a record, the manage tabs install the local file at
						// mApp.mFilePath.
						if (isFromManageTab()) {
							// 設置硬盤安裝資料
							GlobalUtil.startApkInstallActivity(this, mApp.mPackageName,
									mApp.mVersionCode, Uri.fromFile(new File(mApp.mFilePath)));
						} else {
							// This branch relies on mPackageInfo being set, and installs the file
							// the record points to.
							File file = mPackageInfo.getDownloadedFile(getContentResolver());
							GlobalUtil.startApkInstallActivity(this, mApp.mPackageName, mApp.mVersionCode,
									Uri.fromFile(file));
						}
					}
				}
				break;
				case CMD_UNINSTALL: {
					GlobalUtil.startUninstallActivity(this, mApp.mPackageName, mApp.mVersionCode);
				}
				break;
				// Update and download share one path: downloadFile receives the app, the origin
				// fields and the query channel.
				case CMD_UPDATE:
				case CMD_DOWNLOAD: {
					downloadFile(mApp, new OnDownloadFileListener() {
						@Override
						public void onDownload(long downloadId, int errCode) {
							// A queued download (errCode 0 and a non-negative id) slides to the
							// downloading area and shows a toast; other results are only printed.
							// The buttons are rebuilt in both cases.
							if (errCode == 0 && downloadId >= 0) {
								mButtonArea.smoothScrollTo(mButtonArea.getWidth(), 0);
								mButtonArea.setScrollState(Scroll.SLIDEABLE);
								GlobalUtil.shortToast(AppDetailActivity.this, R.string.toast_download_queue, getResources().getDrawable(R.drawable.ic_yes));
							} else {
								System.out.println("downloadId: " + downloadId);
								System.out.println("status: " + errCode);
							}
							setupButtonStatus();
						}
					}, String.valueOf(mOneTabId), mOneTabName, String.valueOf(mTwoTabId),
							mTwoTabName, String.valueOf(mMenuId), mMenuName, mQueryChannel);
				}
				break;
				// Pause works only with a record, and the buttons are then rebuilt to show resume.
				case CMD_PAUSE_DOWNLOAD: {
					if(mPackageInfo != null){
						mPackageInfo.pauseDownload(this);
						setupButtonStatus();
					}
				}
				break;
				// Resume first checks the network, the SD card and the running-download limit. The
				// buttons are rebuilt even when the check refuses, since the check may have
				// changed the row's status.
				case CMD_RESUME_DOWNLOAD: {
					if(mPackageInfo != null){
						if (isNetworkAndSDCardAvailable())
							mPackageInfo.resumeDownload(this);
						setupButtonStatus();
					}
				}
				break;
				case CMD_SHARE: {
					// The button stays disabled while the chooser is built and started, which
					// blocks a second tap during that call.
					view.setEnabled(false);
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_SUBJECT, "SHARE");
					String shareMessage = getString(R.string.share_message,
							getString(R.string.app_name), mApp.mName,mApp.mFileUrl);
					intent.putExtra(Intent.EXTRA_TEXT, shareMessage);
					// NEW_TASK is set on the send intent, and the chooser built around it is
					// started.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(Intent.createChooser(intent,
							getString(R.string.share_to)));
					view.setEnabled(true);
				}
				break;
				case CMD_LAUNCH: {
					GlobalUtil.launchApp(this, mApp.mPackageName, mApp.mName);
				}
				break;
				// Inserts or updates the collect row for this package from the app's fields.
				case CMD_COLLECT: {
                    // The row stores the package, version, file URL, name, icon, category,
                    // download count and rating. Its status column is 400, and total_bytes
                    // receives the size text.
                    ContentValues values = new ContentValues();
                    values.put("package_name", mApp.mPackageName);
                    values.put("version_name", mApp.mVersionName);
                    values.put("version_code", mApp.mVersionCode);
					values.put("uri", mApp.mFileUrl);
					values.put("title", mApp.mName);
					values.put("icon_uri", mApp.mIconUrl);
					values.put("category", mApp.mCategoryName);
					values.put("download_count", mApp.mDownloadNum);
					values.put("star", mApp.mRating);
					values.put("status", 400);
					values.put("total_bytes", mApp.mSizeText);
					String selection = "package_name = ?";
					String[] selectionArgs = new String[] { String.valueOf(mApp.mPackageName) };
					Cursor cursor = getContentResolver().query(Collects.CONTENT_URI,
							null, selection, selectionArgs, null);
					StatusButton button = (StatusButton) view;
					// With no row yet, the row is inserted, and the button changes only when the
					// provider returns a URI under Collects.CONTENT_URI.
					if (cursor != null && cursor.getCount() == 0) {
						Uri uri = getContentResolver().insert(Collects.CONTENT_URI,
								values);
						if (uri != null && uri.toString().startsWith(Collects.CONTENT_URI.toString())) {
							button.setText(R.string.btn_collected);
							button.setTag(CMD_COLLECTED);
							GlobalUtil.shortToast(this, R.string.toast_collect_succeful,
									getResources().getDrawable(R.drawable.ic_dialog_yes));
						}
					} else if (cursor != null && cursor.getCount()== 1) {
						// 更新数据
						getContentResolver().update(Collects.CONTENT_URI, values, selection, selectionArgs);
						// With exactly one row, that row is updated in place and the button shows
						// collected.
						button.setText(R.string.btn_collected);
						button.setTag(CMD_COLLECTED);
						GlobalUtil.shortToast(this, R.string.toast_collect_succeful,
								getResources().getDrawable(R.drawable.ic_dialog_yes));
					}
					cursor.close();
				}
				break;
				// Deletes the one collect row for the package by its _id and turns the button back
				// into collect.
				case CMD_COLLECTED: {
					String selection = "package_name = ?";
					String[] selectionArgs = new String[] { String.valueOf(mApp.mPackageName) };
					String projection[] = new String[] { "_id" };
					Cursor cursor = getContentResolver().query(Collects.CONTENT_URI, projection,
							selection, selectionArgs, null);
					// Only exactly one matching row is deleted; zero rows or several leave the
					// table and the button unchanged.
					if (cursor != null && cursor.getCount() == 1) {
						cursor.moveToFirst();
						long collectId = cursor.getLong(cursor
								.getColumnIndexOrThrow("_id"));
						getContentResolver().delete(
								ContentUris.withAppendedId(Collects.CONTENT_URI, collectId),
								null, null);
						StatusButton button = (StatusButton) view;
						button.setText(R.string.btn_collect);
						button.setTag(CMD_COLLECT);
						GlobalUtil.shortToast(this, R.string.toast_collect_cancel,
								getResources().getDrawable(R.drawable.ic_dialog_yes));
					}
					cursor.close();
					// A page opened from the collection list closes one second later whether or
					// not a row was deleted.
					if (mIsCollectEnter) {
						mDetailHandler.sendEmptyMessageDelayed(MSG_DISMISS, 1000);
					}
				}
				break;
			}
		}
	}

	/**
	 * Checks, in order, the network, then the SD card when the download path is "sdcard", then how
	 * many download rows have status 192 and more than zero bytes. Each failure shows a toast and
	 * returns false. Two or more such rows also write status 198 to this app's download row. Used
	 * only before resume.
	 */
	private boolean isNetworkAndSDCardAvailable() {
		if(!NetworkUtil.isNetworkAvailable(this)){
			GlobalUtil.shortToast(this, R.string.toast_download_no_network,
					getResources().getDrawable(R.drawable.ic_exclamation));
			return false;
		}

		// Only the "sdcard" path needs mounted external media; other paths skip the check.
		String downloadPath = mSettingManager.getDownloadPath();
		if (StringUtil.equals("sdcard",
				downloadPath)) {
			if (!GlobalUtil.isExternalMediaMounted()) {
				GlobalUtil.shortToast(this, R.string.toast_download_no_sdcard,
						getResources().getDrawable(R.drawable.ic_exclamation));
				return false;
			}
		}

		// 检查正在下载的状态数 

		String whereClause = "status = '192' AND current_bytes > '0'";
		Cursor cursor = getContentResolver().query(Downloads.CONTENT_URI, null, whereClause, null, null);

		// The limit counts rows with status 192 and transferred bytes; at a count of 2 resume is
		// refused.
		if (cursor != null && cursor.getCount() >= 2) {
			GlobalUtil.shortToast(this,
					R.string.toast_download_two_download_running,
					getResources().getDrawable(R.drawable.ic_exclamation));
			cursor.close();

			// This branch needs mPackageInfo, which the resume case has already checked.
			ContentValues cv = new ContentValues();
			cv.put("status", 198);
			getContentResolver().update(mPackageInfo.getDownloadUri(), cv, null, null);

			return false;
		}
		if (cursor != null) {
			cursor.close();
		}
		return true;
	}

	/**
	 * Closes the page after a delay, which lets the toast shown just before appear first. Flag 0
	 * waits 1000 ms, flag 1 waits 3000 ms, and any other flag keeps 1000 ms.
	 */
	private void finishWaitToast(int flag) {
		int millis = 1000;
		switch (flag) {
			case 0 : {
				millis = 1000;
			}
			break;
			case 1 : {
				millis = 3000;
			}
			break;
		}
		// A new Handler on the calling thread runs finish after the delay.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				finish();
			}
		}, millis);
	}

	/**
	 * True only when the app has a local file path and the second tab is the download or local
	 * manage tab; an empty path is always false.
	 */
	private boolean isFromManageTab() {
		return !TextUtils.isEmpty(mApp.mFilePath)
				&& (mTwoTabId == Constants.TABID_MANAGE_DOWNLOAD || mTwoTabId == Constants.TABID_MANAGE_LOCAL);
	}

	/**
	 * Fills the detail tab from the merged mApp, builds the screenshot gallery when there are
	 * small images, and ends by rebuilding the buttons with the server's version.
	 */
	private void setupAppDetailInfo() {
		setAppDetailIcon();
		mNameTextView.setText(mApp.mName);
		mVersionTextView.setText(getString(R.string.version) + mApp.mVersionName);
		mSizeTextView.setText(getString(R.string.size) + mApp.mSizeText);
		mDateTextView.setText(getString(R.string.date) + DateUtil.format(mApp.mLastUpdateDate, "yyyy-MM-dd"));
		mCategoryTextView.setText(getString(R.string.category) + mApp.mCategoryName);
		mDownloadNumTextView.setText(getString(R.string.downlaodnum) + mApp.mDownloadNum);

		mScoreRatingBar.setRating(mApp.mRating);
		// A null author hides the line, so no "null" text shows.
		if (mApp.mAuthor != null) {
			mAuthorTextView.setText(getString(R.string.author) + mApp.mAuthor);
			mAuthorTextView.setVisibility(View.VISIBLE);
		} else {
			mAuthorTextView.setVisibility(View.GONE);
		}

		// An empty or null description hides the fold controls and leaves the text view as it was.
		if (!TextUtils.isEmpty(mApp.mDescription)) {
			// With a limit of 100, a description of exactly 100 characters is shown in full
			// without the more button, and one of 101 is folded.
			if (mApp.mDescription.length() > mDescMaxWords) {
				mDescTextView.setText(getDetailCollapseText());
				mDescMoreButton.setVisibility(View.VISIBLE);
				mDescFold.setVisibility(View.VISIBLE);
			} else {
				mDescTextView.setText(mApp.mDescription);
				mDescMoreButton.setVisibility(View.GONE);
				mDescFold.setVisibility(View.GONE);
			}
		} else {
			mDescMoreButton.setVisibility(View.GONE);
			mDescFold.setVisibility(View.GONE);
		}

		//set screen_shot
		if (mApp.mSmallPicUrl != null && mApp.mSmallPicUrl.length > 0) {
			// The adapter is rebuilt for every detail answer; onNewIntent frees the previous one
			// first.
			mScreenshotArea.setVisibility(View.VISIBLE);
			// Only small image URLs are shown in the gallery; taps open the viewer with
			// mScreenshotUrls.
			mScreenshotAdapter = new ScreenshotAdapter(this, mApp.mSmallPicUrl);
			mScreenshotGallery.setOnScrollChangeListener(new FlatGallery.OnScrollChangeListener() {

				public void onScrollChanged(int scrollX, int scrollRange) {
					if (mScreenshotAdapter != null) {
						int count = mScreenshotAdapter.getCount();
						// The indicator is twice the screen width divided by the image count, plus
						// 2. For a 480-pixel screen and 4 images: 480 / 4 * 2 + 2 = 242.
						float indicatorW = (float) mScreenWidth / count * 2 + 2;
						RelativeLayout.LayoutParams indicatorLP = new RelativeLayout.LayoutParams(
								(int) indicatorW, ViewGroup.LayoutParams.WRAP_CONTENT);
						// The left margin is the scroll fraction applied to the screen width;
						// scrollX 150 of a range of 300 on a 480-pixel screen gives 240.
						indicatorLP.leftMargin = mScreenWidth * scrollX
								/ scrollRange;
						mScreenshotIndicator.setLayoutParams(indicatorLP);
					}
				}
			});
			mScreenshotGallery.setAdapter(mScreenshotAdapter);
			mScreenshotGallery
					.setOnItemClickListener(new FlatGallery.OnItemClickListener() {

						// When images are hidden off Wi-Fi, the first tap only marks the URL false
						// and refreshes, which makes the adapter start loading it. A tap after it
						// loaded, when the flag is true, opens the full viewer together with the
						// map. A tap while still false does nothing.
						public void onItemClick(FlatGallery parent, View view,
												int position) {
							// The hiding mode applies only when the setting is on and Wi-Fi is not
							// available; otherwise a tap opens the viewer at once.
							if (SettingManager
									.getInstance(getApplicationContext())
									.isNoWifiHideIcon()
									&& !NetworkUtil
									.isWifiNetworkAvailable(AppDetailActivity.this)) {
								if (mApp.mSmallPicUrl != null) {
									String url = mApp.mSmallPicUrl[position];
									HashMap<String, Boolean> urlMap = getShowedImageUrlMap();
									Boolean mark = urlMap.get(url);
									// Marking the URL false is what adds it to the map, and the
									// adapter loads only URLs present in the map.
									if (mark == null) {
										urlMap.put(url, false);
										mScreenshotAdapter
												.notifyDataSetChanged();
									} else if (mark) {
										// The viewer receives the map too, so it knows which
										// images have already loaded.
										Intent intent = new Intent(
												AppDetailActivity.this,
												AppScreenshotActivity.class);
										intent.putExtra("extra_pos", position);
										intent.putExtra(
												"extra_screenshot_urls",
												mApp.mScreenshotUrls);
										intent.putExtra("extra_showed_urls",
												urlMap);
										startActivity(intent);
									}
								}
							} else {
								Intent intent = new Intent(
										AppDetailActivity.this,
										AppScreenshotActivity.class);
								intent.putExtra("extra_pos", position);
								intent.putExtra("extra_screenshot_urls",
										mApp.mScreenshotUrls);
								startActivity(intent);
							}
						}
					});
			// Asks FlatGallery to lay out the gallery 100 ms after the adapter is set.
			mScreenshotGallery.postDelayed(new Runnable() {

				public void run() {
					FlatGallery.onLayout(mScreenshotGallery);
				}
			}, 100);
		}
		// The button state depends on the server's version code that copyApp just merged in.
		setupButtonStatus();
	}

	/**
	 * Shows the cached icon at once, or the default icon while IconCache loads the real one, which
	 * the callback then sets.
	 */
	private void setAppDetailIcon(){
		Drawable icon = IconCache.get(this, mApp.mIconUrl, new IconCache.OnIconLoadCompleteListener(){
			public void onLoadComplete(String url, boolean success,
					Drawable drawable) {
				if (success && drawable != null) {
					mIconImageView.setImageDrawable(drawable);
					drawable.setCallback(null);
				}
			}
		}, true);

		// Each drawable's callback is cleared after it is set on the view.
		if (icon != null) {
			mIconImageView.setImageDrawable(icon);
			icon.setCallback(null);
		} else {
			mIconImageView.setImageResource(R.drawable.ic_default);
			mIconImageView.getDrawable().setCallback(null);
		}
	}

	/**
	 * Tells the base class which view holds the detail content.
	 */
	@Override
	protected View getContentView() {
		return mContentView;
	}

	/**
	 * Gallery adapter for the small screenshots. It lays two cells across the screen and loads
	 * images through IconCache, holding them back off Wi-Fi when the setting asks.
	 */
	private class ScreenshotAdapter extends ArrayAdapter<String> {

		/**
		 * Shown in any cell whose image is not loaded yet.
		 */
		private Drawable mDefaultDrawable;
		private String[] mItems;
		private LayoutInflater mInflater;
		private Gallery.LayoutParams params;

		/**
		 * A finished load redraws the gallery unless the page is paused; onResume refreshes it
		 * anyway.
		 */
		private IconCache.OnIconLoadCompleteListener mOnIconLoadCompleteListener = new IconCache.OnIconLoadCompleteListener() {

			public void onLoadComplete(String url, boolean success,
									   Drawable drawable) {
				if (success && !mIsPause) {
					ScreenshotAdapter.this.notifyDataSetChanged();
				}
			}
		};

		/**
		 * The item array is shared with the ArrayAdapter base and read by getCount and getItem.
		 */
		public ScreenshotAdapter(Context context, String[] items) {
			super(context, 0, items);
			mItems = items;
			mInflater = LayoutInflater.from(context);

			Resources res = context.getResources();
			// Two cells and three gaps fill the width: for a 480-pixel screen and a 10-pixel gap,
			// (480 - 30) / 2 + 1 = 226.
			int width = (int) (mScreenWidth - (3 * res
					.getDimension(R.dimen.screenshot_gallery_space))) / 2 + 1;
			// The height keeps the screen's aspect ratio: 800 * 226 / 480 = 376 for an
			// 800-pixel-high screen.
			int height = (int) (mScreenHeight * ((float) width / mScreenWidth));
			params = new Gallery.LayoutParams(width, height);

			mDefaultDrawable = context.getResources().getDrawable(
					R.drawable.ic_screenshot_icon);
		}

		/**
		 * A null array gives zero cells.
		 */
		public int getCount() {
			return mItems == null ? 0 : mItems.length;
		}

		/**
		 * Reuses the cell if possible, applying the computed size only when inflating. It then
		 * picks the image as described below.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.list_item_app_detail_screenshot, null);
				convertView.setLayoutParams(params);
			}

			String url = getItem(position);
			Drawable drawable = null;
			// When images are hidden off Wi-Fi, only URLs already in the map are loaded, with a
			// spinner; others show the default image without one.
			if (SettingManager.getInstance(getContext().getApplicationContext())
					.isNoWifiHideIcon()
					&& !NetworkUtil.isWifiNetworkAvailable(getContext())) {

				View progress = convertView.findViewById(R.id.screenshot_progress);
				View progressTxt = convertView.findViewById(R.id.screenshot_progress_text);
				HashMap<String, Boolean> urlMap = getShowedImageUrlMap();

				// Loading is started only after a tap has put the URL into the map.
				if (urlMap.containsKey(url)) {
					drawable = IconCache.get(getContext(), url,
							mOnIconLoadCompleteListener, false);
					progress.setVisibility(View.VISIBLE);
					progressTxt.setVisibility(View.VISIBLE);
				} else {
					progress.setVisibility(View.GONE);
					progressTxt.setVisibility(View.GONE);
				}

				// A loaded image flips the map entry to true, which lets a tap open it full
				// screen, and hides the spinner.
				if (drawable != null) {
					urlMap.put(url, true);
					progress.setVisibility(View.GONE);
					progressTxt.setVisibility(View.GONE);
				}
			} else {
				// Normal mode loads every cell's image.
				drawable = IconCache.get(getContext(), url,
						mOnIconLoadCompleteListener, false);
			}

			ImageView imageView = (ImageView) convertView
					.findViewById(R.id.screenshot_image);
			// A missing image falls back to the default drawable, and FIT_XY is set only for real
			// images.
			if (drawable != null) {
				imageView.setScaleType(ImageView.ScaleType.FIT_XY);
				imageView.setImageDrawable(drawable);
				drawable.setCallback(null);
			} else {
				if (mDefaultDrawable != null) {
					imageView.setImageDrawable(mDefaultDrawable);
					mDefaultDrawable.setCallback(null);
				}
			}

			return convertView;
		}

		/**
		 * Drops the default image reference; called from onNewIntent and onDestroy.
		 */
		public void recycle() {
			if (mDefaultDrawable != null) {
				mDefaultDrawable = null;
				System.gc();
			}
		}
	}

	/**
	 * Routes icon load results to the recommendation tiles waiting for them.
	 */
	private class IconListener implements IconCache.OnIconLoadCompleteListener {

		/**
		 * One tile per URL; adding a URL again replaces the tile.
		 */
		private HashMap<String, AppIconItem> mUrlMap = new HashMap<String, AppIconItem>();

		/**
		 * A URL with no tile or a failed load leaves the tile as it was.
		 */
		public void onLoadComplete(String url, boolean success, Drawable drawable) {
			AppIconItem item = getIndexByUrl(url);
			if (item != null && drawable != null) {
				item.setAppIcon(drawable);
			}
		}

		public void addUrl(String url, AppIconItem item) {
			mUrlMap.put(url, item);
		}

		public AppIconItem getIndexByUrl(String url) {
			return mUrlMap.get(url);
		}
	}

	/**
	 * Creates the map on first use, so callers never see null.
	 */
	private HashMap<String, Boolean> getShowedImageUrlMap() {
		if (mShowedImageUrlMap == null) {
			mShowedImageUrlMap = new HashMap<String, Boolean>();
		}
		return mShowedImageUrlMap;
	}

	/**
	 * Receives successful answers to every request this page registers and updates the matching
	 * views; unknown IDs go to the base class.
	 */
	@Override
	public void onCacheSuccess(int notifyID, RequestInfo info, Object data) {
		switch (notifyID) {
			// A detail answer that parses into an app is merged into mApp and shown. If parsing
			// fails, a toast appears and the page closes after one second.
			case CACHE_ID_APP_DETAIL : {
				changeContentViewState(false);
				App app = ApiParser.getAppDetail((String) data, this);

				if (app != null) {
					copyApp(app, mApp);
					setupAppDetailInfo();
				} else {
					GlobalUtil.shortToast(this, R.string.toast_not_app_detail,
							getResources().getDrawable(R.drawable.ic_exclamation));
					finishWaitToast(0);
				}
			}
			break;
			// discuss
			case CACHE_ID_APP_DISCUSS : {

				// Before merging, the loading state is swapped for the list.
				changeDiscussContentViewState(false);
				ArrayList<IDataItem> commentItems = ApiParser.getCommentInfoList((String) data, this);
				// An empty list simply takes the page. A non-empty list is replaced when the
				// request started at 0, such as the reload after sending a comment, and appended
				// to otherwise.
				if(mArrayList.size() == 0) {
					mArrayList.addAll(commentItems);
				} else if(commentItems != null && commentItems.size() > 0) {
					// mAppDiscussCurrentIndex is the start offset of the request that just
					// answered, which setupDiscussData recorded.
					if(mAppDiscussCurrentIndex == 0) {
						mArrayList.clear();
					}
					mArrayList.addAll(commentItems);
					mDiscussListView.onLoadComplete();
				}
				mListAdapter.notifyDataSetChanged();

				// The next page starts after what is shown: with 15 comments loaded, load-more
				// asks from 15.
				mAppDiscussStart = mListAdapter.getCount();
				// A short page ends loading more: with a page size of 15, 15 comments leave
				// load-more on, while 9 or 0 call onLoadFinish.
				if(commentItems == null || commentItems.size() == 0 || commentItems.size() < getDiscussItemContOnePage())
					mDiscussListView.onLoadFinish();

			}
			break;
			// A posted comment hides the no-comment view, closes the wait dialog with a success
			// toast, empties the comment box and reloads page one a second later through mHandler.
			case CACHE_ID_APP_DISCUSS_SEND : {
				if(mArrayList.size() == 0) {
					mDiscussListView.onLoadFinish();
				}
				showNoDiscuss(false);
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
					GlobalUtil.longToast(this, R.string.toast_feedback_success,getResources().getDrawable(R.drawable.ic_yes));
				}
				changeDiscussContentViewState(true);
				mDiscussEdit.setText("");
				// The reload starts at 0, so onCacheSuccess replaces the list and the new comment
				// appears in order.
				mHandler.sendEmptyMessageDelayed(LOAD_DISCUSS, 1000);
			}
			break;
			// The applause count was already raised when tapped; success only clears the in-flight
			// flag and closes the dialog.
			case CACHE_ID_APP_DISCUSS_SUPPORT : {
				mSending = false;
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				GlobalUtil.shortToast(this, R.string.support_successful);
				mListAdapter.notifyDataSetChanged();
			}
			break;
			// Saves the list in the shared holder for other pages, then draws it through the
			// handler with no delay.
			case CACHE_ID_APP_RELATION : {
				mRecomlist = ApiParser.getRecommendList((String)data, this);
				RecommendAppInfoList.getInstance(this).setAppList(mRecomlist);
				loadingRecomenAppList(0);
			}
			break;
			default :
				super.onCacheSuccess(notifyID, info, data);
		}
	}

	/**
	 * Handles failed requests by ID; unknown IDs go to the base class.
	 */
	@Override
	public void onCacheFailed(int notifyID, RequestInfo info, CacheException error) {
		switch (notifyID) {
			case CACHE_ID_APP_DETAIL : {
				// Error code 30002 is handled like a missing app: a toast, then the page closes
				// after one second. Any other error shows the network error state and keeps the
				// page.
				if (error.getErrorCode() == 30002) {
					GlobalUtil.shortToast(this, R.string.toast_not_app_detail,getResources().getDrawable(R.drawable.ic_exclamation));
					finishWaitToast(0);
                    return;
				}
				// With any other error the page stays open in the network error state.
				changeNetworkErrorState(false);
			}
			break;
			//discuss
			case CACHE_ID_APP_DISCUSS : {
				// A failed page with nothing loaded shows the no-comment view; otherwise load-more
				// is stopped, leaving the loaded comments.
				changeDiscussContentViewState( false);
				if(mListAdapter.getCount() == 0)
					showNoDiscuss(true);
				else {
					mDiscussListView.onLoadFinish();
				}
			}
			break;
			// A failed post closes the dialog with a no-network toast when offline, or with a
			// failure toast when online.
			case CACHE_ID_APP_DISCUSS_SEND: {
				// The network is checked at failure time, which picks the toast.
				if(!NetworkUtil.isNetworkAvailable(this)) {

					GlobalUtil.shortToast(this, R.string.toast_check_update_latest_no_network,getResources().getDrawable(R.drawable.ic_info));
					if(mDialog != null && mDialog.isShowing()){
						mDialog.dismiss();
					}
				} else {
					if(mDialog != null && mDialog.isShowing()){
						mDialog.dismiss();
						GlobalUtil.longToast(this, R.string.toast_feedback_failure,getResources().getDrawable(R.drawable.ic_no));
					}
				}
			}
			break;
			// Undoes the local +1 on the comment that was tapped, redraws, allows the next
			// applause and tells the user why it failed.
			case CACHE_ID_APP_DISCUSS_SUPPORT:{
				mSending = false;
				// mSupportComment is cleared after the undo, so a second failure callback cannot
				// lower the count again.
				if(mSupportComment != null) {
					mSupportComment.mSupport = mSupportComment.mSupport - 1;
					mSupportComment = null;
					mListAdapter.notifyDataSetChanged();
				}
				if(mDialog != null && mDialog.isShowing()){
					mDialog.dismiss();
				}
				if(!NetworkUtil.isNetworkAvailable(this)) {
					GlobalUtil.shortToast(this, R.string.toast_check_update_latest_no_network,getResources().getDrawable(R.drawable.ic_info));
				} else {
					GlobalUtil.shortToast(this, R.string.support_failed);
				}
			}
		    break;

			// A failed recommendation request shows the retry button.
			case CACHE_ID_APP_RELATION: {
				showNetErrorButton();
			}
			break;
			default :
				super.onCacheFailed(notifyID, info, error);
		}
	}

	/*********************************应用讨论************************************/

	private LinearLayout mListViewArea;
	/**
	 * Shown instead of the list area by showNoDiscuss.
	 */
	private LinearLayout mNoDiscuss;

	/**
	 * The comments on display. It is shared with mListAdapter, so it must be changed only on the
	 * main thread and followed by notifyDataSetChanged.
	 */
	private ArrayList<IDataItem> mArrayList;
	/**
	 * Offset for the next page, equal to the number of comments loaded; 0 until a page with
	 * comments arrives.
	 */
	private int mAppDiscussStart = 0;
	/**
	 * Offset of the comment request in flight; 0 tells onCacheSuccess to replace the list instead
	 * of appending.
	 */
	private int mAppDiscussCurrentIndex = 0;
	/**
	 * True while an applause request is in flight, which allows one at a time.
	 */
	private boolean mSending;
	/**
	 * The comment whose count was raised before sending, kept so a failure can undo it.
	 */
	private Comment mSupportComment;

	private RatingBar mDiscussRatingBar;

	private View mDiscussLoading;

	private EditText mDiscussEdit;

	/**
	 * The comment length limit from R.integer.discuss_max_words, enforced by LengthFilter.
	 */
	private int mDiscussMaxLength;

	/**
	 * Created in setUpDiscussViews and shown while a comment or applause is sent; finish dismisses
	 * it.
	 */
	private WaitDialog mDialog;

	private Button mDiscussButton;

	//load discuss data
	private static final int LOAD_DISCUSS = 1001;

	/**
	 * Delays the comment reload after a successful post.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// Shows the loading state and fetches page one, which replaces the list.
				case LOAD_DISCUSS: {
					changeDiscussContentViewState(true);
					setupDiscussData(0);
				}
				break;
			}
		}
	};

	/**
	 * Holds the row's views so getView looks them up once per inflated row.
	 */
	private static class ViewHolder {
		TextView name;
		TextView date;
		TextView time;
		TextView content;
		RatingBar RatingBar;
		TextView version;

		LinearLayout supportArea;
		TextView support;
	}

	/**
	 * Shows comments from the shared list. Auto-notify is off, so every caller that changes
	 * mArrayList must call notifyDataSetChanged itself.
	 */
	private class AppDiscussListAdapter extends ArrayAdapter<IDataItem> {

		private ArrayList<IDataItem> mItems;
		private LayoutInflater mLayoutInflater;

		/**
		 * The two-argument form passes no click listener; the three-argument form ignores it
		 * anyway.
		 */
		public AppDiscussListAdapter(Context context, ArrayList<IDataItem> items) {
			this(context, items, null);
		}

		public AppDiscussListAdapter(Context context, ArrayList<IDataItem> items, View.OnClickListener onClickListener) {
			super(context, 0, items);
			// Automatic notifying is switched off, so each change to the shared list is shown only
			// when the caller notifies.
			setNotifyOnChange(false);
			mItems = items;
			mLayoutInflater = LayoutInflater.from(context);
		}

		public int getCount() {
			return mItems == null ? 0 : mItems.size();
		}

		public int getPosition(IDataItem item) {
			return super.getPosition(item);
		}

		/**
		 * Reuses rows through ViewHolder and binds one Comment into them.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_discuss_item, null);

				holder = new ViewHolder();
				holder.name = (TextView) convertView.findViewById(R.id.name);
				holder.date = (TextView) convertView.findViewById(R.id.date);
				holder.time = (TextView) convertView.findViewById(R.id.time);
				holder.content = (TextView) convertView.findViewById(R.id.content);
				holder.RatingBar = (RatingBar) convertView.findViewById(R.id.rating);
				holder.version = (TextView) convertView.findViewById(R.id.version);
				holder.supportArea = (LinearLayout)convertView.findViewById(R.id.support_area);
				holder.supportArea.setOnClickListener(mSupportListener);
				holder.support = (TextView)holder.supportArea.findViewById(R.id.support);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Items are assumed to be Comment objects from ApiParser.getCommentInfoList.
			Comment comment = (Comment) getItem(position);
			// mSupportListener disables the area on a tap, so each bind enables it again and
			// stores the comment it acts on.
			holder.supportArea.setEnabled(true);
			holder.supportArea.setTag(comment);
			// Every row shows the same default user name, whatever the comment holds.
			holder.name.setText(R.string.app_discuss_default_user);
			holder.date.setText(getDate(comment.mDatetime));
			holder.time.setText(getTime(comment.mDatetime));
			holder.content.setText(comment.mContent);
			holder.RatingBar.setProgress(comment.mStar);
			holder.version.setText(comment.mAppVerName);
			holder.support.setText(String.valueOf(comment.mSupport));

			return convertView;
			}

		/**
		 * A new formatter per call gives the date part as year-month-day.
		 */
		private String getDate(Date date) {
			SimpleDateFormat  sDateFormat= new SimpleDateFormat("yyyy-MM-dd");
			String time = sDateFormat.format(date);
			return time;
		}

		/**
		 * Gives the 12-hour time with a leading space and no AM/PM marker, so 14:05:09 shows as "
		 * 02:05:09".
		 */
		private String getTime(Date date) {
			SimpleDateFormat  sDateFormat= new SimpleDateFormat(" hh:mm:ss");
			String  time = sDateFormat.format(date);
			return time;
		}
	}

	/**
	 * Input filter that caps the comment box at mMax characters and shows a toast when the box is
	 * already full.
	 */
	private class LengthFilter implements InputFilter {

		private int mMax;

		public LengthFilter(int max) {
			mMax = max;
		}

		/**
		 * Follows the InputFilter contract: null keeps the input, an empty string rejects it and a
		 * shorter sequence replaces it.
		 */
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			// keep is the room left after the replaced range is removed. With mMax 140, a
			// 138-character text and 5 typed characters replacing nothing, keep is 2.
			int keep = mMax - (dest.length() - (dend - dstart));
			CharSequence result;
			// No room left: the toast reports the limit and the input is dropped.
			if (keep <= 0) {
				GlobalUtil
						.shortToast(
								AppDetailActivity.this,
								getString(
										R.string.toast_discuss_character_max,
										mMax),
								getResources().getDrawable(
										R.drawable.ic_exclamation));
				result = "";
			} else if (keep >= end - start) {
				result = null;
			} else {
				// Partial room keeps the first keep characters; in the example above the first 2
				// of the 5 are inserted.
				result = source.subSequence(start, start + keep);
			}
			return result;
		}

	}

	//send discuss
	private View.OnClickListener mSendListener = new View.OnClickListener() {
		// Posts a comment only for an installed app, and never with empty or whitespace-only text.
		// It then shows the wait dialog and registers CACHE_ID_APP_DISCUSS_SEND.
		public void onClick(View v) {
			// Posting needs the app to be installed on this device.
			boolean isOnline = ApkUtil.isAppInstalled(AppDetailActivity.this, mApp.mPackageName);
			if (!isOnline) {
				GlobalUtil.shortToast(AppDetailActivity.this, R.string.toast_no_install, IconCache.getDrawableByResource(AppDetailActivity.this, R.drawable.ic_exclamation));
			} else {
				// The rating is truncated to an int, so 3.5 stars are sent as 3.
				int mStar = (int) mDiscussRatingBar.getRating();
				String mContent = mDiscussEdit.getText().toString();
				// Empty or whitespace-only text is refused with a toast and nothing is sent.
				if (mContent != null && (mContent.length() == 0 || StringUtil.isEmptyOrWhitespace(mContent))) {
					GlobalUtil.shortToast(AppDetailActivity.this, R.string.toast_no_discuss_content,
							IconCache.getDrawableByResource(AppDetailActivity.this, R.drawable.ic_exclamation));
				} else {
					// The dialog is shown before registering the request and closed by either
					// cache callback.
					mDialog.showProgress();
					RequestInfo info = RequestInfoFactory.getCommentSendRequest(
							getApplication(), mOneTabId, mOneTabName, mTwoTabId, mTwoTabName,
							mApp.mName, mApp.mPackageName, mApp.mVersionCode, mApp.mVersionName,
							mStar, mContent, System.currentTimeMillis());
					mCacheManager.register(CACHE_ID_APP_DISCUSS_SEND, info,
							AppDetailActivity.this);
				}
			}
		}
	};


	/**
	 * true shows the loading view and hides the list; false does the reverse. Null views are
	 * skipped, so it is safe to call before setUpDiscussViews.
	 */
	protected void changeDiscussContentViewState(boolean isShow) {
		if (isShow) {
			if (mDiscussLoading != null) {
				FuncGuide.show(mDiscussLoading);
			}if (mDiscussListView != null) {
				mDiscussListView.setVisibility(View.GONE);
			}
		} else {
			if (mDiscussLoading != null) {
				FuncGuide.hide(mDiscussLoading);
			} if (mDiscussListView != null) {
				mDiscussListView.setVisibility(View.VISIBLE);
			}
		}
	}

	//evalute data
	private static final int CACHE_ID_APP_DISCUSS_SUPPORT = 101;

	/**
	 * Applause handler, with CACHE_ID_APP_DISCUSS_SUPPORT as its notify ID. The tapped area is
	 * disabled at once. If no applause is in flight, the count rises locally, the comment is
	 * remembered for undo and the request is sent. A tap during a pending request stays disabled
	 * until the row is bound again.
	 */
	private View.OnClickListener mSupportListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Disabling first stops repeat taps on the same row before the answer comes.
			view.setEnabled(false);
			if(!mSending){
				Comment comment =  (Comment)view.getTag();
				// The count rises before the server confirms; onCacheFailed lowers it again.
				comment.mSupport = comment.mSupport + 1;
				mSupportComment = comment;
				RequestInfo requestInfo = RequestInfoFactory.getCommentApplaudRequest(
						getApplication(), mOneTabId, mOneTabName, mTwoTabId, mTwoTabName,
						comment.mId);
				mCacheManager.register(CACHE_ID_APP_DISCUSS_SUPPORT, requestInfo, AppDetailActivity.this);
				mSending = true;
				if(mDialog!=null){
					if(!mDialog.isShowing())
						mDialog.showProgress();
					else
						mDialog.updateForToast(R.string.dialog_sending_message, Toast.LENGTH_SHORT);
				}
			}
		}
	};

	//discuss view setting up
	private void setUpDiscussViews() {
		//progress bar
		Activity activity = getParent();
		// The dialog needs a window, so it is attached to the parent activity when hosted in one,
		// and to this activity otherwise.
		if(activity == null){
			activity = this;
		}
		// The one wait dialog for posting comments and sending applause.
		mDialog = new  WaitDialog(activity);
		mDialog.setMessage(R.string.dialog_sending_message);
		mDialog.setProgressVisibility(true);
		//empty content
		mNoDiscuss = (LinearLayout) findViewById(R.id.no_discuss_area);

		// The comment form and list are looked up inside the discussion tab's content frame.
		FrameLayout content = mTabWidget.getTabContentByIndex(INDEX_TAB_DISCUSS);
		mDiscussRatingBar = (RatingBar)content.findViewById(R.id.discuss_ratingbar);
		mDiscussEdit = (EditText) content.findViewById(R.id.discuss_edit);
		// The limit comes from resources and is enforced through the filter, which also shows the
		// toast at the limit.
		mDiscussMaxLength = getResources().getInteger(R.integer.discuss_max_words);
		mDiscussEdit.setFilters(new InputFilter[] { new LengthFilter(mDiscussMaxLength) });
		mDiscussButton = (Button) content.findViewById(R.id.discuss_send);
		mDiscussButton.setOnClickListener(mSendListener);

		//List
		mListViewArea = (LinearLayout) content.findViewById(R.id.listview_area);
		// The list sits in a list-view area that showNoDiscuss swaps with the no-comment view.
		mDiscussListView = (EnhanceListView) mListViewArea.findViewById(android.R.id.list);
		mDiscussListView.setBackgroundColor(android.graphics.Color.WHITE);

		LinearLayout loadMoreView = (LinearLayout)mDiscussListView.findViewById(R.id.load_item_hack);
		loadMoreView.setBackgroundResource(R.drawable.list_app_discuss_item);
		//listener ,when the bottom is reached
		mDiscussListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {
			// Scrolling to the bottom asks for the next page from the current count.
			public void onLoadMore() {
				setupDiscussData(mAppDiscussStart);
			}
		});

		//load discuss
		mDiscussLoading = (LinearLayout) content.findViewById(R.id.func_guide_frame);

		// The list and adapter are created here; onScrollToTab, onNewIntent and the comment
		// callbacks expect them to exist.
		mArrayList = new ArrayList<IDataItem>();
		mListAdapter = new AppDiscussListAdapter(this, mArrayList);
		mDiscussListView.setAdapter(mListAdapter);

		// The discussion tab starts in the loading state until the first page is requested and
		// answered.
		changeDiscussContentViewState(true);
	}

	//discuss data setting up
	private void setupDiscussData(int start) {
		// Records the offset so the answer knows whether to replace or append, then shows loading
		// and requests one page of the current size.
		mAppDiscussCurrentIndex = start;
		changeDiscussContentViewState( true);
		// The page size is computed from the current network, and onCacheSuccess compares against
		// a fresh value.
		mCacheManager.register(CACHE_ID_APP_DISCUSS, RequestInfoFactory.getCommentInfoRequest(
				getApplication(), mOneTabId, mOneTabName, mTwoTabId, mTwoTabName,
				mApp.mName, mApp.mPackageName, mApp.mVersionCode, mApp.mVersionName,
				start, getDiscussItemContOnePage()), this);
	}

	/**
	 * true shows the no-comment view instead of the list area; false shows the list area.
	 */
	protected void showNoDiscuss(boolean isShow) {
		if (isShow) {
			mNoDiscuss.setVisibility(View.VISIBLE);
			mListViewArea.setVisibility(View.GONE);
		} else {
			mListViewArea.setVisibility(View.VISIBLE);
			mNoDiscuss.setVisibility(View.GONE);
		}
	}

	/*********************************应用详情结束**************************************/
}
