/*
 * Runs a three-tab screen of recommended apps: editor picks, latest and hot. Each tab has its own
 * list view, adapter, visible list, preload buffer, start index and progress and error views, and
 * the editor tab also has a rotating banner as its list header. Requests go through the cache
 * manager under a notify id, and onCacheSuccess and onCacheFailed pick the tab from the request
 * before they touch the shared current-tab fields. The first request for a tab fetches two pages.
 * Each load-more moves one page from the preload buffer into view and asks the server for the next
 * page at the tab's saved start index. On resume the screen also registers a device id, reports
 * store start times, fills in missing coordinates and resends stored download logs, each once per
 * activity instance.
 */
package com.sohu.store.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.ResType;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.location.OnGetLocationListener;
import com.sohu.store.location.SohuLocationManager;
import com.sohu.store.log.DownloadLog;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.ui.view.EnhanceListView;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.ui.view.LowSpeedGallery;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.PreferenceUtil;
import com.sohu.store.util.RecommendAppInfoList;
import com.sohu.store.util.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uses mCacheManager, mListAdapter, mListView, mListHandler, mInScroll and getPageSize, which this
 * class does not declare; mListAdapter and mListView are repointed at whichever tab a callback
 * concerns, so every handler sets them from a tab id before using them.
 */
public final class NewRecommendMainActivity extends AbsEnhanceListActivity implements
		HorizonScrollTabWidget.OnScrollListenner {

	/**
	 * Local notify ids for the cache manager; together with Constants.CACHE_ID_APP_LIST they are
	 * the cases that onCacheSuccess and onCacheFailed switch on.
	 */
	private static final int CACHE_ID_BANNER_LIST = 0x001;

	private static final int CACHE_ID_DEV_ID = 0x002;

	private static final int CACHE_ID_STORE_STARTID = 0x003;

	private static final int CACHE_ID_DOWNLOAD_LOG = 0x004;
	private static final int CACHE_ID_INSTALL_LOG = 0x005;

	/**
	 * Banner header of the editor tab; its adapter is replaced each time banner data arrives, and
	 * the listeners below reduce positions modulo the adapter's item count.
	 */
	private LowSpeedGallery mBannerGallery;
	private BannerHandler mBannerHandler;
	private LinearLayout mBannerIndicatorView;
	private View mBannerProgress;
	private View mBannerView;
	private PreferenceUtil mPreferenceUtil;

	private EnhanceListView mHotListView;
	private EnhanceListView mLatestListView;
	private EnhanceListView mEditListView;

	private AppListAdapter mHotAdapter;
	private AppListAdapter mLatestAdapter;
	private AppListAdapter mEditAdapter;

	private ArrayList<IDataItem> mHotAppList;
	private ArrayList<IDataItem> mLatestAppList;
	private ArrayList<IDataItem> mEditAppList;

	/**
	 * Per-tab buffers of items already fetched but not yet shown; load-more draws one page from
	 * here before it asks the server again.
	 */
	private ArrayList<IDataItem> mPreLoadHotAppList;
	private ArrayList<IDataItem> mPreLoadLatestAppList;
	private ArrayList<IDataItem> mPreLoadEditAppList;

	/**
	 * Point at the visible and preload lists of the tab the current callback is working on; they
	 * are reassigned at the top of the handler, the tab switch and both cache callbacks.
	 */
	private ArrayList<IDataItem> mCurrentAppList;
	private ArrayList<IDataItem> mCurrentPreLoadAppList;

	private HorizonScrollTabWidget mTabWidget;
	/**
	 * Reread from getPageSize before each request, so paging arithmetic in one request/response
	 * pair uses the value current at that time.
	 */
	private int mPageSize;
	private int mCurrentIndex;

	private ArrayList<IDataItem> mRecomlist;

	/**
	 * Positions in the tab widget; the cache requests and most lookup methods use the
	 * Constants.TABID_RECOMMEND_* ids instead, and getTabIdByIndex maps between them.
	 */
	private final int INDEX_TAB_EDITOR = 0;
	private final int INDEX_TAB_LATEST = 1;
	private final int INDEX_TAB_HOT = 2;

	/**
	 * Milliseconds the live network location listener may run before getLocationPosition gives up
	 * and reports null.
	 */
	private final long LOCATION_LISTEN_NETWORK_WAIT_TIME = 30 * 1000;
	private SohuLocationManager mSohuLocationManager;
	private LocationListener mLocationListener;
	private Handler mLocationHandler;
	private Runnable mHandlerCallback;

	// tab of editor
	private View mEditProgressView;
	private View mEditFullscreenErrorView;
	/**
	 * Server offset of the next page for the editor tab: visible plus preloaded item count after
	 * the last response, or 0 if the tab has not loaded yet.
	 */
	private int mEditStartIndex = 0;
	/**
	 * Size of the editor preload buffer when load-more last ran, before a page was moved out of
	 * it; onCacheSuccess uses it to split the next response.
	 */
	private int mEditPreLoadSize = 0;

	// tab of latest
	private View mLatestProgressView;
	private View mLatestFullscreenErrorView;
	private int mLatestStartIndex = 0;
	private int mLatestPreLoadSize = 0;

	// tab of hot
	private View mHotProgressView;
	private View mHotFullscreenErrorView;
	private int mHotStartIndex = 0;
	private int mHotPreLoadSize = 0;

	/**
	 * Once-only flags: each request method sets its flag on first call, so the calls in onResume
	 * run once per activity instance, not on every resume.
	 */
	private boolean mIsStartReq = false;
	private boolean mIsDevIdReq = false;
	private boolean mIsGetLocInfo = false;
	private boolean mIsDownloadLogReq = false;

	/**
	 * Scratch value written after each list response and copied into the tab's own start index;
	 * onCacheFailed also loads it from the tab.
	 */
	private int mCurrentStartIndex = 0;

	/**
	 * Tab ids whose first-page request from onScrollToTab is in flight.
	 */
	private final HashSet<Integer> mFirstPageTabs = new HashSet<Integer>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The three tab contents must be attached before setupViews, because every setUp method
		// looks up its list and state views inside those contents.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_manager);
		mTabWidget = (HorizonScrollTabWidget) findViewById(R.id.horizon_scroll_tab_widget);
		mTabWidget.initTabViews(getResources().getStringArray(
				R.array.tab_recommend));
		mTabWidget.setOnScrollListenner(this);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_EDITOR);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_LATEST);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_HOT);

		mPreferenceUtil = PreferenceUtil.getInstance(getApplicationContext());
		mPageSize = getPageSize();
		setupViews();

		mTabWidget.setCurrentTab(INDEX_TAB_EDITOR);
		mBannerHandler = new BannerHandler();
		getSohuApplication().registerOnAppInstallStateChangeListener(
				mOnInstallStateChangeListener);

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Each of these four returns at once after its first run, because of its once-only flag.
		reqDevId();
		storeStartReq();
		getLocInfo();
		downloadLogReq();

		// Every adapter is refreshed, not only the visible one, so all three lists redraw their
		// rows on return.
		if (mEditAdapter != null) {
			mEditAdapter.notifyDataSetChanged();
		}
		if (mLatestAdapter != null) {
			mLatestAdapter.notifyDataSetChanged();
		}
		if (mHotAdapter != null) {
			mHotAdapter.notifyDataSetChanged();
		}
		// The banner rotation is restarted only while the editor tab is showing; onPause removes
		// message 0 so no rotation runs while paused.
		if (getCurrentIndex() == INDEX_TAB_EDITOR) {
			mBannerGallery.requestLayout();
			mBannerHandler.sendEmptyMessageDelayed(0, Constants.BANNER_RUN_DURATION);
		}

	}

	@Override
	protected void onPause() {
		// Removing message 0 breaks the BannerHandler loop, which otherwise reposts itself
		// forever.
		super.onPause();
		if (mBannerHandler != null) {
			mBannerHandler.removeMessages(0);
		}
	}

	@Override
	protected void onDestroy() {
		// Unregisters the listener registered in onCreate, so the application no longer calls into
		// this destroyed activity.
		getSohuApplication().removeOnAppInstallStateChangeListener(
				mOnInstallStateChangeListener);
		super.onDestroy();
	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	/**
	 * Returns -1 when mCurrentIndex is not one of the three tab indexes, through getTabIdByIndex.
	 */
	private int getCurrentTabId() {
		return getTabIdByIndex(mCurrentIndex);
	}

	private String getCurrentTabName() {
		return getTabNameByIndex(mCurrentIndex);
	}

	// 监听消息是否有变更的，如果安装成功，则刷新列表
	private final SohuApplication.OnAppInstallStateChangeListener mOnInstallStateChangeListener = new SohuApplication.OnAppInstallStateChangeListener() {
		// Only installs cause a refresh, and only the current tab's adapter is notified; it must
		// be non-null for the tab id mCurrentIndex maps to.
		public void onChange(boolean isInstall, String packageName,
				boolean updateChange) {
			GlobalUtil.logV("call OnAppInstallStateChangeListener in NewRecommendMainActivity");

			if (isInstall) {
				int mCurrentTabId = getCurrentTabId();
				mListAdapter = getCurrentListAdapter(mCurrentTabId);
				mListAdapter.notifyDataSetChanged();
			}
		}
	};


	@Override
	public void onScrollToTab(int index) {
		// Repoints the shared current list, adapter and list view at the new tab before deciding
		// whether to load, so later callbacks and refreshes act on this tab.
		mCurrentIndex = index;
		mCurrentAppList = getCurrentDataList(getTabIdByIndex(index));
		mListAdapter = getCurrentListAdapter(getTabIdByIndex(index));
		mListView = getCurrentListView();
		int currentStartIndex = getStartIndexByTabId(getTabIdByIndex(index));
		// A start index of 0 means this tab has never loaded. The first visit requests data, plus
		// the banner for tab 0. Later visits, and visits while that request is on its way, only
		// refresh the adapter.
		if (currentStartIndex == 0 && mFirstPageTabs.add(getTabIdByIndex(index))) {
			if (index == INDEX_TAB_EDITOR) {
				setupBannerData();
			}
			mPageSize = getPageSize();
			setupData(getTabIdByIndex(mCurrentIndex),
					getTabNameByIndex(mCurrentIndex), getDataStartIndex());
		} else {
			mListAdapter.notifyDataSetChanged();
		}
	}

	protected void setupData(int tabId, String tabName, int startIndex) {
		// Example: with a page size of 20, a first request asks for 40 items starting at 0, and a
		// later one at start index 40 asks for 20.
		int request_num = mPageSize;
		// the first page also fetches a second page to preload
		if (startIndex == 0) {
			request_num = mPageSize * 2;
		}
		RequestInfo requestInfo = RequestInfoFactory.getAppListRequest(
				getApplicationContext(), Constants.TABID_RECOMMEND,
				getString(R.string.menu_recommend), tabId, tabName, 0, "",
				startIndex, request_num);
		// All three tabs share one notify id; onCacheSuccess recovers the tab from the request
		// info, which is why the tab id is passed here.
		mCacheManager.register(Constants.CACHE_ID_APP_LIST, requestInfo, this);
	}

	/**
	 * Index 0, 1, 2 map to the editor, latest and hot tab ids; any other index yields -1, which
	 * callers treat as no tab.
	 */
	public int getTabIdByIndex(int index) {
		int mCurrentTabId = -1;
		switch (index) {
			case INDEX_TAB_EDITOR :
				mCurrentTabId = Constants.TABID_RECOMMEND_EDITOR;
				break;
			case INDEX_TAB_LATEST :
				mCurrentTabId = Constants.TABID_RECOMMEND_LATEST;
				break;
			case INDEX_TAB_HOT :
				mCurrentTabId = Constants.TABID_RECOMMEND_HOT;
				break;
			default :
				break;
		}
		return mCurrentTabId;
	}

	public String getTabNameByIndex(int index) {
		String mCurrentTabName = "";
		switch (index) {
			case INDEX_TAB_EDITOR :
				mCurrentTabName = getString(R.string.menu_recommend_editor);
				break;
			case INDEX_TAB_LATEST :
				mCurrentTabName = getString(R.string.menu_latest);
				break;
			case INDEX_TAB_HOT :
				mCurrentTabName = getString(R.string.menu_hot);
				break;
			default :
				break;
		}
		return mCurrentTabName;
	}

	/**
	 * Same mapping as getTabIdByIndex, but it reads the index from the widget rather than from
	 * mCurrentIndex; used when opening app details so the tab is reported.
	 */
	public int getRequestTabId(HorizonScrollTabWidget widget) {
		int index = widget.getCurrentTabIndex();
		int mCurrentTabId = -1;
		switch (index) {
			case INDEX_TAB_EDITOR :
				mCurrentTabId = Constants.TABID_RECOMMEND_EDITOR;
				break;
			case INDEX_TAB_LATEST :
				mCurrentTabId = Constants.TABID_RECOMMEND_LATEST;
				break;
			case INDEX_TAB_HOT :
				mCurrentTabId = Constants.TABID_RECOMMEND_HOT;
				break;
			default :
				break;
		}
		return mCurrentTabId;
	}

	public String getRequestTabName(HorizonScrollTabWidget widget) {
		int index = widget.getCurrentTabIndex();
		String mCurrentTabName = "";
		switch (index) {
			case INDEX_TAB_EDITOR :
				mCurrentTabName = getString(R.string.menu_recommend_editor);
				break;
			case INDEX_TAB_LATEST :
				mCurrentTabName = getString(R.string.menu_latest);
				break;
			case INDEX_TAB_HOT :
				mCurrentTabName = getString(R.string.menu_hot);
				break;
			default :
				break;
		}
		return mCurrentTabName;
	}

	/**
	 * Chooses by the widget's current index, while getCurrentListViewByTabId chooses by tab id;
	 * both return null for an unknown value.
	 */
	public EnhanceListView getCurrentListView() {
		int index = mTabWidget.getCurrentTabIndex();
		EnhanceListView tempView = null;
		switch (index) {
			case INDEX_TAB_EDITOR :
				tempView = mEditListView;
				break;
			case INDEX_TAB_LATEST :
				tempView = mLatestListView;
				break;
			case INDEX_TAB_HOT :
				tempView = mHotListView;
				break;
			default :
				break;
		}
		return tempView;
	}

	/**
	 * Returns the tab's visible list, or null for an unknown tab id; callers in the handler and
	 * cache callbacks only pass ids already checked against -1.
	 */
	public ArrayList<IDataItem> getCurrentDataList(int tabId) {
		ArrayList<IDataItem> appList = null;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				appList = mEditAppList;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				appList = mLatestAppList;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				appList = mHotAppList;
				break;
			default :
				break;
		}
		return appList;
	}

	public ArrayList<IDataItem> getCurrentPreLoadDataList(int tabId) {
		ArrayList<IDataItem> preLoadList = null;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				preLoadList = mPreLoadEditAppList;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				preLoadList = mPreLoadLatestAppList;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				preLoadList = mPreLoadHotAppList;
				break;
			default :
				break;
		}
		return preLoadList;

	}

	/**
	 * Returns null for unknown ids; the install listener calls notifyDataSetChanged on the result
	 * without a null check.
	 */
	public AppListAdapter getCurrentListAdapter(final int tabId) {
		AppListAdapter tempAdapter = null;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				tempAdapter = mEditAdapter;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				tempAdapter = mLatestAdapter;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				tempAdapter = mHotAdapter;
				break;
			default :
				break;
		}
		return tempAdapter;
	}

	public EnhanceListView getCurrentListViewByTabId(final int tabId) {
		EnhanceListView tempView = null;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				tempView = mEditListView;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				tempView = mLatestListView;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				tempView = mHotListView;
				break;
			default :
				break;
		}
		return tempView;
	}

	public View getProgressViewByTabId(final int tabId) {
		View progressView = null;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				progressView = mEditProgressView;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				progressView = mLatestProgressView;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				progressView = mHotProgressView;
				break;
			default :
				break;
		}
		return progressView;
	}

	public View getFullscreenErrorViewByTabId(final int tabId) {
		View fullErrorView = null;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				fullErrorView = mEditFullscreenErrorView;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				fullErrorView = mLatestFullscreenErrorView;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				fullErrorView = mHotFullscreenErrorView;
				break;
			default :
				break;
		}
		return fullErrorView;
	}

	/**
	 * Returns 0 for an unknown tab id, which onScrollToTab would read as a tab that has never
	 * loaded.
	 */
	public int getStartIndexByTabId(int tabId) {
		int startIndex = 0;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				startIndex = mEditStartIndex;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				startIndex = mLatestStartIndex;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				startIndex = mHotStartIndex;
				break;
			default :
				break;
		}
		return startIndex;
	}

	/**
	 * Reads the value saved by setPreLoadSizeByTabId in the load-more handler; it is 0 until the
	 * first load-more of that tab.
	 */
	public int getPreLoadSizeByTabId(int tabId) {
		int preloadSize = 0;
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				preloadSize = mEditPreLoadSize;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				preloadSize = mLatestPreLoadSize;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				preloadSize = mHotPreLoadSize;
				break;
			default :
				break;
		}
		return preloadSize;
	}

	/**
	 * Unknown tab ids are silently ignored, as in setStartIndexByTabId.
	 */
	public void setPreLoadSizeByTabId(int tabId, int preLoadSize) {
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				mEditPreLoadSize = preLoadSize;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				mLatestPreLoadSize = preLoadSize;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				mHotPreLoadSize = preLoadSize;
				break;
			default :
				break;
		}
	}

	public void setStartIndexByTabId(int tabId, int startIndex) {
		switch (tabId) {
			case Constants.TABID_RECOMMEND_EDITOR :
				mEditStartIndex = startIndex;
				break;
			case Constants.TABID_RECOMMEND_LATEST :
				mLatestStartIndex = startIndex;
				break;
			case Constants.TABID_RECOMMEND_HOT :
				mHotStartIndex = startIndex;
				break;
			default :
				break;
		}
	}

	/**
	 * Unlike getStartIndexByTabId this returns -1, not 0, when the widget index is not one of the
	 * three tabs.
	 */
	public int getDataStartIndex() {
		int index = mTabWidget.getCurrentTabIndex();
		int startIndex = -1;
		switch (index) {
			case INDEX_TAB_EDITOR :
				startIndex = mEditStartIndex;
				break;
			case INDEX_TAB_LATEST :
				startIndex = mLatestStartIndex;
				break;
			case INDEX_TAB_HOT :
				startIndex = mHotStartIndex;
				break;
			default :
				break;
		}
		return startIndex;
	}

	/**
	 * Only toggles the progress view and the list; the full-screen error view keeps whatever
	 * visibility it had.
	 */
	protected void changeContentViewStateByTabId(boolean hideResultView,
			final int tabId) {
		// 请求数据显示这个
		View progressView = getProgressViewByTabId(tabId);
		EnhanceListView listView = getCurrentListViewByTabId(tabId);
		// true means a request is starting: the progress guide is shown through FuncGuide and the
		// list is hidden; false shows the list and hides the guide.
		if (hideResultView) {
			if (progressView != null) {
				FuncGuide.show(progressView);
			}
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		}
		// 请求完成，显示结果
		else {
			if (progressView != null) {
				FuncGuide.hide(progressView);
			}
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	protected void changeNetworkErrorStateByTabId(boolean hideContentView,
			final int tabId) {
		View progressView = getProgressViewByTabId(tabId);
		View fullErrorView = getFullscreenErrorViewByTabId(tabId);
		EnhanceListView listView = getCurrentListViewByTabId(tabId);

		// true is the retry state: error hidden, progress shown, list hidden; false is the failed
		// state, where only the error view stays visible.
		if (hideContentView) {
			if (fullErrorView != null) {
				fullErrorView.setVisibility(View.GONE);
			}
			if (progressView != null) {
				progressView.setVisibility(View.VISIBLE);
			}
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		}
		else {
			if (fullErrorView != null) {
				fullErrorView.setVisibility(View.VISIBLE);
			}
			if (progressView != null) {
				progressView.setVisibility(View.GONE);
			}
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setupViews() {
		// Builds the editor, latest and hot tabs in that order; each leaves its tab in the loading
		// state until its first response arrives.
		setUpAllViews();
		setUpAppViews();
		setUpGameViews();
	}

	private void setupBannerIndicatorView(final int count) {
		// Rebuilds the dots from scratch, one blank ImageView per banner; their images are set
		// later by the gallery's onItemSelected.
		mBannerIndicatorView.removeAllViews();
		ImageView indicatorView = null;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = (int) getResources().getDimension(
				R.dimen.indicator_padding);
		// Every dot shares the same layout params, so each gets the same left margin.
		for (int i = 0; i < count; i++) {
			indicatorView = new ImageView(this);
			mBannerIndicatorView.addView(indicatorView, lp);
		}
	}

	@Override
	protected void setupBannerData() {
		// mIsLoadingBanner keeps a second banner request from being registered while one is
		// pending; both cache callbacks clear it.
		if(! mIsLoadingBanner) {
			mIsLoadingBanner = true;
			RequestInfo requestInfo = RequestInfoFactory.getSpecAppListRequest(
					getApplicationContext(), Constants.TABID_RECOMMEND,
					getString(R.string.menu_recommend),
					Constants.TABID_RECOMMEND_EDITOR,
					getString(R.string.menu_recommend_editor));
			mCacheManager.register(CACHE_ID_BANNER_LIST, requestInfo, this);
		}
	}

	public void setUpAllViews() {
		// Wires the editor tab: list listeners, the banner header with its gallery listeners, the
		// adapter over the editor lists and the progress and error views.
		mEditListView = (EnhanceListView) mTabWidget.getTabContentByIndex(
				INDEX_TAB_EDITOR).findViewById(android.R.id.list);
		mEditListView.setOnItemClickListener(this);
		mEditListView.setOnScrollListener(mEditScrollListener);
		mEditListView
				.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {
					// The intent extra only sets a static flag on SearchAppListActivity; the
					// actual paging runs through mRecommendHandler after a 100 ms delay.
					public void onLoadMore() {
						boolean load_more = NewRecommendMainActivity.this
								.getIntent().getBooleanExtra("load_mose",
										false);
						if (load_more) {
							SearchAppListActivity.isLoadMore = true;
						}
						mRecommendHandler.sendEmptyMessageDelayed(MSG_PRELOAD_EDIT_APP, 100);
					}
				});
		mBannerView = LayoutInflater.from(this).inflate(R.layout.banner_area,
				null);
		mBannerView.setBackgroundResource(R.drawable.ic_banner_default);
		mBannerProgress = mBannerView.findViewById(R.id.banner_loading_area);
		// The banner is added as a list header before setAdapter is called on the list.
		mEditListView.addHeaderView(mBannerView);
		mBannerIndicatorView = (LinearLayout) mBannerView
				.findViewById(R.id.banner_indicator);
		mBannerGallery = (LowSpeedGallery) mBannerView
				.findViewById(R.id.banner_gallery);
		mBannerGallery
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View v, int position, long id) {
						// Example: with 5 banners and the initial selection of 500, the position
						// maps to 500 % 5 = 0, so the first dot is checked and all others are set
						// to the normal image.
						int mPosition = position
								% ((BannerListAdapter) mBannerGallery
										.getAdapter()).getItemCount();
						ImageView view = null;
						for (int i = 0, size = mBannerIndicatorView
								.getChildCount(); i < size; i++) {
							view = (ImageView) mBannerIndicatorView
									.getChildAt(i);

							if (i == mPosition) {
								view.setImageResource(R.drawable.ic_point_checked);
							} else {
								view.setImageResource(R.drawable.ic_point_normal);
							}
						}
					}

					public void onNothingSelected(AdapterView<?> arg0) {
					}

				});
		mBannerGallery
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					public void onItemClick(AdapterView<?> parent, View view, int position,
							long id) {
						// Positions are reduced modulo the banner count in the same way as in
						// onItemSelected, so any position maps back to one of the loaded banners.
						BannerListAdapter bannerAdapter = (BannerListAdapter) parent.getAdapter();
						App app = bannerAdapter
								.getItem(position
										% bannerAdapter.getItemCount());
						// The banner's mCategoryName decides the action: the app type opens the
						// app detail screen and the list type opens an app list; the brand and web
						// types, and any other value, do nothing.
						if (TextUtils.equals(app.mCategoryName,
								String.valueOf(Constants.BANNER_TYPE_APP))) {
							GlobalUtil.startAppDetailActivity(
									NewRecommendMainActivity.this, app,
									Constants.TABID_RECOMMEND,
									getString(R.string.menu_recommend),
									Constants.TABID_RECOMMEND_EDITOR,
									getString(R.string.menu_recommend_editor),
									0, "", 0);
						} else if (TextUtils.equals(app.mCategoryName,
								String.valueOf(Constants.BANNER_TYPE_LIST))) {
							GlobalUtil
									.startAppListActivity(
											NewRecommendMainActivity.this,
											app,
											Constants.TABID_RECOMMEND,
											getString(R.string.menu_recommend),
											Constants.TABID_RECOMMEND_EDITOR,
											getString(R.string.menu_recommend_editor),
											0, "");
						} else if (TextUtils.equals(app.mCategoryName,
								String.valueOf(Constants.BANNER_TYPE_BRAND))) {

						} else if (TextUtils.equals(app.mCategoryName,
								String.valueOf(Constants.BANNER_TYPE_WEB))) {

						}
					}
				});
		// Fresh lists are created here and handed to the adapter, so the adapter and the
		// getCurrentDataList lookups share the same list objects.
		mEditAppList = new ArrayList<IDataItem>();
		mPreLoadEditAppList = new ArrayList<IDataItem>();
		mEditAdapter = new AppListAdapter(this, mEditAppList,
				mEditIconLoadCompleteListener,
				Constants.TABID_RECOMMEND,
				getString(R.string.menu_recommend),
				Constants.TABID_RECOMMEND_EDITOR,
				getString(R.string.menu_recommend_editor), 0, "");
		mEditListView.setAdapter(mEditAdapter);
		mEditProgressView = mTabWidget.getTabContentByIndex(INDEX_TAB_EDITOR)
				.findViewById(R.id.func_guide_frame);
		mEditFullscreenErrorView = mTabWidget
				.getTabContentByIndex(INDEX_TAB_EDITOR).findViewById(
						R.id.fullscreen_error_area);
		// Looks up the same view as the full-screen error area, so tapping anywhere on that area
		// triggers the retry listener.
		View retryBtn = mTabWidget.getTabContentByIndex(INDEX_TAB_EDITOR)
				.findViewById(R.id.fullscreen_error_area);
		if (retryBtn != null) {
			retryBtn.setOnClickListener(mClickListenner);
		}
		// Starts the tab in the loading state: progress shown, list hidden until the first
		// response.
		changeContentViewStateByTabId(true, Constants.TABID_RECOMMEND_EDITOR);
		mTabWidget.setNotScrollArea(mBannerGallery);
	}

	/**
	 * Wires the latest tab the same way as the editor tab, without a banner; its adapter takes
	 * three extra boolean arguments.
	 */
	public void setUpAppViews() {
		mLatestListView = (EnhanceListView) mTabWidget.getTabContentByIndex(
				INDEX_TAB_LATEST).findViewById(android.R.id.list);
		mLatestListView.setOnItemClickListener(this);
		mLatestListView
				.setOnScrollListener(mLatestScrollListener);
		mLatestListView
				.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {
					public void onLoadMore() {
						boolean load_more = NewRecommendMainActivity.this
								.getIntent().getBooleanExtra("load_mose",
										false);
						if (load_more) {
							SearchAppListActivity.isLoadMore = true;
						}
						mRecommendHandler.sendEmptyMessageDelayed(MSG_PRELOAD_LATEST_APP, 100);
					}
				});
		mLatestAppList = new ArrayList<IDataItem>();
		mPreLoadLatestAppList = new ArrayList<IDataItem>();
		mLatestAdapter = new AppListAdapter(this, mLatestAppList,
				mLatestIconLoadCompleteListener,
				Constants.TABID_RECOMMEND,
				getString(R.string.menu_recommend),
				Constants.TABID_RECOMMEND_LATEST,
				getString(R.string.menu_latest), 0, "", false, true, true);
		mLatestListView.setAdapter(mLatestAdapter);
		mLatestProgressView = mTabWidget.getTabContentByIndex(INDEX_TAB_LATEST)
				.findViewById(R.id.func_guide_frame);
		mLatestFullscreenErrorView = mTabWidget.getTabContentByIndex(
				INDEX_TAB_LATEST).findViewById(R.id.fullscreen_error_area);
		View retryBtn = mTabWidget.getTabContentByIndex(INDEX_TAB_LATEST)
				.findViewById(R.id.fullscreen_error_area);
		if (retryBtn != null) {
			retryBtn.setOnClickListener(mClickListenner);
		}
		changeContentViewStateByTabId(true, Constants.TABID_RECOMMEND_LATEST);
	}

	/**
	 * Wires the hot tab the same way as the latest tab, with the shorter adapter constructor used
	 * for the editor tab.
	 */
	public void setUpGameViews() {
		mHotListView = (EnhanceListView) mTabWidget.getTabContentByIndex(
				INDEX_TAB_HOT).findViewById(android.R.id.list);
		mHotListView.setOnItemClickListener(this);
		mHotListView
				.setOnScrollListener(mHotScrollListener);
		mHotListView
				.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {
					public void onLoadMore() {
						boolean load_more = NewRecommendMainActivity.this
								.getIntent().getBooleanExtra("load_mose",
										false);
						if (load_more) {
							SearchAppListActivity.isLoadMore = true;
						}
						mRecommendHandler.sendEmptyMessageDelayed(MSG_PRELOAD_HOT_APP, 100);
					}
				});
		mHotAppList = new ArrayList<IDataItem>();
		mPreLoadHotAppList = new ArrayList<IDataItem>();
		mHotAdapter = new AppListAdapter(this, mHotAppList,
				mHotIconLoadCompleteListener,
				Constants.TABID_RECOMMEND,
				getString(R.string.menu_recommend),
				Constants.TABID_RECOMMEND_HOT, getString(R.string.menu_hot),
				0, "");
		mHotListView.setAdapter(mHotAdapter);
		mHotProgressView = mTabWidget.getTabContentByIndex(INDEX_TAB_HOT)
				.findViewById(R.id.func_guide_frame);
		mHotFullscreenErrorView = mTabWidget.getTabContentByIndex(INDEX_TAB_HOT).findViewById(
				R.id.fullscreen_error_area);
		View retryBtn = mTabWidget.getTabContentByIndex(INDEX_TAB_HOT)
				.findViewById(R.id.fullscreen_error_area);
		if (retryBtn != null) {
			retryBtn.setOnClickListener(mClickListenner);
		}
		changeContentViewStateByTabId(true, Constants.TABID_RECOMMEND_HOT);
	}

	/**
	 * 如果为空才去请求DevId
	 */
	public void reqDevId() {
		// The flag is set before the empty check, so even when a device id already exists the
		// check is not repeated on later resumes.
		if (!mIsDevIdReq) {
			mIsDevIdReq = true;
			if (StringUtil.equals(getSohuApplication().getDevId(), "")) {
				// The location is looked up first so the coordinates can be stored on the
				// application before the device id request is built.
				getLocationPosition(new OnGetLocationListener() {
					public void onGetLocation(Location loc) {
						if (loc != null) {
							getSohuApplication().setCoordX(
									String.valueOf(loc.getLatitude()));
							getSohuApplication().setCoordY(
									String.valueOf(loc.getLongitude()));
						}
						// The device id request is registered whether or not a location was found;
						// a null location only leaves the coordinates unset.
						RequestInfo requestInfo = RequestInfoFactory
								.getRegistDevIdRequest(getApplicationContext());
						mCacheManager.register(CACHE_ID_DEV_ID, requestInfo,
								NewRecommendMainActivity.this);
					}
				});
			}
		}
	}

	public void getLocInfo() {
		// Only fills coordinates when one is missing and a device id already exists; when the id
		// is empty, reqDevId does the location lookup instead.
		if (!mIsGetLocInfo) {
			mIsGetLocInfo = true;
			if ((TextUtils.isEmpty(getSohuApplication().getCoordX()) || TextUtils
					.isEmpty(getSohuApplication().getCoordY()))
					&& !StringUtil
							.equals(getSohuApplication().getDevId(), "")) {

				getLocationPosition(new OnGetLocationListener() {
					public void onGetLocation(Location loc) {
						if (loc != null) {
							getSohuApplication().setCoordX(
									String.valueOf(loc.getLatitude()));
							getSohuApplication().setCoordY(
									String.valueOf(loc.getLongitude()));
						}
					}
				});
			}
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// The adapter item is cast to App; a null item opens nothing.
		App app = (App) parent.getAdapter().getItem(position);
		if (app != null) {
			GlobalUtil.startAppDetailActivity(this, app,
					Constants.TABID_RECOMMEND,
					getString(R.string.menu_recommend),
					getRequestTabId(mTabWidget),
					getRequestTabName(mTabWidget), 0, "", 2);
		}

	}

	/**
	 * Serves the load-more messages: it maps the message to a tab, moves up to one page from that
	 * tab's preload buffer into view, then requests the next page at the tab's saved start index.
	 */
	private Handler mRecommendHandler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			int mRequestTabId = -1;
			String mRequestTabName = "";
			if (msg.what == MSG_PRELOAD_EDIT_APP) {
				mRequestTabId = Constants.TABID_RECOMMEND_EDITOR;
				mRequestTabName = getString(R.string.menu_recommend_editor);
			} else if (msg.what == MSG_PRELOAD_LATEST_APP) {
				mRequestTabId = Constants.TABID_RECOMMEND_LATEST;
				mRequestTabName = getString(R.string.menu_latest);
			} else if (msg.what == MSG_PRELOAD_HOT_APP) {
				mRequestTabId = Constants.TABID_RECOMMEND_HOT;
				mRequestTabName = getString(R.string.menu_hot);
			}
			if (mRequestTabId != -1) {
				mCurrentAppList = getCurrentDataList(mRequestTabId);
				mCurrentPreLoadAppList = getCurrentPreLoadDataList(mRequestTabId);
				mListAdapter = getCurrentListAdapter(mRequestTabId);
				mPageSize = getPageSize();
				// start is the index of the first item this call will append, used below to find
				// those items again when removing them from the preload list.
				int start = mCurrentAppList.size();
				int preloadsize = mCurrentPreLoadAppList.size();
				// Saved before the move, so onCacheSuccess later knows how much the buffer held
				// when this load-more began.
				setPreLoadSizeByTabId(mRequestTabId, preloadsize);
				// move one page from the preload list into the visible list
				if (preloadsize > 0 && NetworkUtil
						.isNetworkAvailable(NewRecommendMainActivity.this)) {
					// Example with a page size of 20: a buffer of 8 is moved in whole and emptied;
					// a buffer of 25 gives its first 20 items and keeps 5. With no network nothing
					// moves, but the request below is still sent.
					if (preloadsize < mPageSize) {
						mCurrentAppList.addAll(mCurrentPreLoadAppList);
						mCurrentPreLoadAppList.clear();
						mListAdapter.notifyDataSetChanged();
					} else {
						for (int i = 0; i < mPageSize; i++) {
							mCurrentAppList.add(mCurrentPreLoadAppList.get(i));
						}

						// Removes by object, using the items just appended at positions start to
						// start plus page size minus one of the visible list.
						for (int i = 0; i < mPageSize; i++) {
							mCurrentPreLoadAppList
									.remove(mCurrentAppList.get(start + i));
						}
						mListAdapter.notifyDataSetChanged();
					}
				}
				// The request runs even when nothing was moved, and uses the start index saved
				// from the last response, not the visible list size.
				setupData(mRequestTabId, mRequestTabName,
						getStartIndexByTabId(mRequestTabId));
			}
		}
	};

	/**
	 * Retry on the full-screen error: switches the current tab back to progress, then reissues its
	 * request through doExecutory.
	 */
	public View.OnClickListener mClickListenner = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			changeNetworkErrorStateByTabId(true, getCurrentTabId());
			doExecutory(Constants.RESULT_CODE_NETWORK_RETRY,
					getCurrentTabId());
		}
	};

	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo,
			Object response) {
		int requestTabId = -1;
		// Only list and banner responses carry a tab id; a request whose tab cannot be recovered
		// is dropped, and other notify ids keep -1.
		if (Constants.CACHE_ID_APP_LIST == notifyID
				|| CACHE_ID_BANNER_LIST == notifyID) {
			requestTabId = RequestInfoFactory
					.getTabIdByRequestInfo(requestInfo);
			if (requestTabId == -1) {
				return;
			}
		}

		String data = null;
		// Repoints the shared current fields at the responding tab, because the response may
		// belong to a tab other than the one on screen.
		if (requestTabId != -1) {
			mCurrentAppList = getCurrentDataList(requestTabId);
			mCurrentPreLoadAppList = getCurrentPreLoadDataList(requestTabId);
			mListAdapter = getCurrentListAdapter(requestTabId);
			mListView = getCurrentListViewByTabId(requestTabId);
		}

		ArrayList<App> appList = null;
		ArrayList<IDataItem> dataList = null;
		switch (notifyID) {
			case CACHE_ID_BANNER_LIST :
				data = (String) response;
				appList = ApiParser.getSpecAppList(data);
				if (appList != null && appList.size() > 0) {
					setupBannerIndicatorView(appList.size());
					BannerListAdapter adapter = new BannerListAdapter(this,
							appList);
					mBannerGallery.setAdapter(adapter);

					// Example: with 5 banners the selection starts at 500; it is a multiple of the
					// count, so it maps to the first banner, and the gallery can still be scrolled
					// backwards.
					mBannerGallery.setSelection(appList.size() * 100);
				}
				mIsLoadingBanner = false;
				// The banner spinner is hidden even when the parsed list is null or empty, leaving
				// the default background showing.
				mBannerProgress.setVisibility(View.GONE);
				break;
			case CACHE_ID_DEV_ID :
				data = (String) response;
				final String tempuserIdentity = ApiParser.getUserIdentity(data);
				// Keeps any existing device id when the response has an empty or blank identity.
				if (!StringUtil.isEmptyOrWhitespace(tempuserIdentity)) {
					getSohuApplication().setDevId(tempuserIdentity);
				}
				break;
			case CACHE_ID_STORE_STARTID :
				data = (String) response;
				mRecomlist = ApiParser.getRecommendList(data, this);
				RecommendAppInfoList.getInstance(this).setAppList(mRecomlist);
				break;
			case CACHE_ID_DOWNLOAD_LOG :
				// the log was sent, so the local record is removed
				ContentResolver contentResolver = getContentResolver();
				// The log to delete is identified by package name and version code read back from
				// the request body; if parsing fails, "" and -1 are passed to the delete.
				JSONObject json = requestInfo.getPostValues();
				String pkg_name = "";
				int version_code = -1;
				try {
					JSONObject json_download = json.getJSONObject("download");
					pkg_name = json_download.getString("app_pkg_name");
					version_code = NumberUtil.toInt(json_download.getString("app_ver_code"), -1);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				DownloadLog.deleteDownloadLogInfo(contentResolver, pkg_name, version_code);
				break;
			case Constants.CACHE_ID_APP_LIST :
				// Clears the in-flight mark set by onScrollToTab, so a later visit to this tab can
				// start a first-page load again while its start index is 0.
				mFirstPageTabs.remove(requestTabId);
				data = (String) response;
				dataList = ApiParser.getAppList(data, this);
				// An empty visible list means this is the first page: up to one page is shown and
				// the rest goes to the preload buffer.
				if (mCurrentAppList.size() == 0) {

					changeContentViewStateByTabId(false, requestTabId);
					// Example with a page size of 20: a response of 40 shows items 0 to 19 and
					// preloads 20 to 39; a response of 15 shows all 15 and preloads nothing.
					if (dataList.size() <= mPageSize) {
						mCurrentAppList.addAll(dataList);
					} else {

						for (int i = 0; i < mPageSize; i++) {
							mCurrentAppList.add(dataList.get(i));
						}

						for (int i = mPageSize; i < dataList.size(); i++) {
							mCurrentPreLoadAppList.add(dataList.get(i));
						}
					}
					mListAdapter.notifyDataSetChanged();
				} else {

					if (dataList != null && dataList.size() > 0) {
						// Uses the buffer size saved when load-more ran. Example with a page size
						// of 20: saved 20 puts the whole response in the buffer; saved 8 shows 12
						// new items and buffers the rest; saved 8 with only 5 items shows all 5.
						int preloadSize = getPreLoadSizeByTabId(requestTabId);
						if (preloadSize >= mPageSize) {
							mCurrentPreLoadAppList.addAll(dataList);
						} else if (dataList.size() >= (mPageSize - preloadSize)) {
							for (int i = 0; i < (mPageSize - preloadSize); i++) {
								mCurrentAppList.add(dataList.get(i));
							}

							for (int i = (mPageSize - preloadSize); i < dataList
									.size(); i++) {
								mCurrentPreLoadAppList.add(dataList.get(i));
							}
						} else {
							mCurrentAppList.addAll(dataList);
						}

						mListAdapter.notifyDataSetChanged();
						mListView.onLoadComplete();
					}
				}
				// The background task works on a copy of the buffer, so the UI thread can keep
				// changing the live preload list while icons are fetched.
				final ArrayList<IDataItem> preLoadItems = new ArrayList<IDataItem>(
						mCurrentPreLoadAppList);
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {
						try {
							int k = 0;
							for (k = 0; k < preLoadItems.size(); k++) {
								final App item = (App) preLoadItems
										.get(k);
								preLoadIconCachedDrawable(item.mIconUrl);
								// Waits 50 ms between icons; an exception, including an interrupt,
								// ends the loop and is only logged.
								Thread.sleep(50);

							}
						} catch (Exception e) {
							Log.e("call onCacheSuccess in NewReconmmendMainActivity", e.getMessage());
						}
						return null;
					}

				}.execute();
				// Example: 20 items in the adapter and 20 buffered give 40, the offset sent with
				// the next page request for this tab.
				mCurrentStartIndex = mListAdapter.getCount()
						+ mCurrentPreLoadAppList.size();
				setStartIndexByTabId(requestTabId, mCurrentStartIndex);
				// An empty buffer after a response marks the list as finished, so the footer stops
				// offering more.
				if ((mCurrentAppList == null || mCurrentPreLoadAppList
						.size() == 0)) {
					mListView.onLoadFinish();
				}
				break;
			default :
				// Notify ids not handled here go to the inherited handler.
				super.onCacheSuccess(notifyID, requestInfo, response);
				break;
		}
	}

	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo,
			CacheException error) {

		// Mirrors onCacheSuccess: list and banner failures are matched to their tab and the shared
		// fields are repointed, also loading the tab's saved start index.
		int requestTabId = -1;
		if (Constants.CACHE_ID_APP_LIST == notifyID
				|| CACHE_ID_BANNER_LIST == notifyID) {
			requestTabId = RequestInfoFactory
					.getTabIdByRequestInfo(requestInfo);
			if (requestTabId == -1) {
				return;
			}
		}

		if (requestTabId != -1) {
			mCurrentAppList = getCurrentDataList(requestTabId);
			mListAdapter = getCurrentListAdapter(requestTabId);
			mListView = getCurrentListViewByTabId(requestTabId);
			mCurrentPreLoadAppList = getCurrentPreLoadDataList(requestTabId);
			mCurrentStartIndex = getStartIndexByTabId(requestTabId);
		}

		if (notifyID == Constants.CACHE_ID_APP_LIST) {
			mFirstPageTabs.remove(requestTabId);
			// Error code 30002 ends loading without an error: the footer stays ready when preload
			// items remain, otherwise the list is marked finished. The tab leaves the loading state.
			if (error.getErrorCode() == 30002) {
				if (mCurrentPreLoadAppList.size() != 0) {
					mListView.onLoadComplete();
				} else {
					mListView.onLoadFinish();
				}
				changeContentViewStateByTabId(false, requestTabId);
			} else {
				// A start index above 0 means the tab already has items, so only the list footer
				// shows an error; on a first load an api request switches the tab to the
				// full-screen error.
				if (mCurrentStartIndex > 0) {
					mListView.onLoadError();
				} else {
					if (requestInfo.mType == ResType.api) {
						changeNetworkErrorStateByTabId(false, requestTabId);
					}
				}
			}
		} else if (notifyID == CACHE_ID_BANNER_LIST) {
			mIsLoadingBanner = false;
			mBannerProgress.setVisibility(View.GONE);
		} else if (notifyID == CACHE_ID_DEV_ID) {

		} else if (notifyID == CACHE_ID_STORE_STARTID) {

		} else if (notifyID == CACHE_ID_DOWNLOAD_LOG) {
			// keep the log locally so it can be sent again later
			ContentResolver contentResolver = getContentResolver();
			// A failed send keeps the log as a local record so downloadLogReq can send it again on
			// a later activity instance; nothing is written when a record for that package and
			// version exists.
			JSONObject json = requestInfo.getPostValues();
			try {
				JSONObject json_download = json.getJSONObject("download");
				String pkg_name = json_download.getString("app_pkg_name");
				int version_code = NumberUtil.toInt(json_download.getString("app_ver_code"), -1);
				// Any missing required field throws JSONException, so no record is written and the
				// exception is only printed.
				if (DownloadLog.getDownloadLog(contentResolver, pkg_name, version_code) == null) {
					String one_tabid = json.getString("one_tabid");
					String one_tab_name = json.getString("one_tab_name");
					String two_tabid = json.getString("two_tabid");
					String two_tab_name = json.getString("two_tab_name");
					String menu_id = json.getString("menu_id");
					String menu_name = json.getString("menu_name");
					String app_name = json_download.getString("app_name");
					String app_ver_name = json_download.getString("app_ver_name");
					String current_app_ver_name = "";
					// The current version name and code are optional in the body and default to ""
					// and -1.
					try {
						current_app_ver_name = json_download.getString("current_app_ver_name");
					} catch (JSONException e) {

					}
					int current_app_ver_code = -1;
					try {
						current_app_ver_code = NumberUtil.toInt(json_download.getString("current_app_ver_code"), -1);
					} catch (JSONException e) {

					}
					long size = json_download.getLong("size");
					int download_channel = json_download.getInt("download_channel");
					long starttime = -1;
					long endtime = -1;
					JSONArray jarray = json_download.getJSONArray("downtime");
					// Each entry overwrites the previous, so the last downtime entry supplies the
					// times; with an empty array both stay -1.
					for (int i=0; i<jarray.length(); i++){
						JSONObject dtjson = jarray.getJSONObject(i);
						starttime  = NumberUtil.toInt(dtjson.getString("starttime"), -1);
						endtime = NumberUtil.toInt(dtjson.getString("endtime"), -1);
					}
					DownloadLog.createNew(contentResolver, one_tabid, one_tab_name, two_tabid, two_tab_name,
							menu_id, menu_name, pkg_name, app_name, app_ver_name, version_code, current_app_ver_name, 
							current_app_ver_code, size, download_channel, starttime, endtime);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Only the network-retry action is handled; it re-requests the current tab, plus the banner
	 * when the retried tab is the editor tab.
	 */
	public void doExecutory(int acttype, int requestTabId) {
		switch (acttype) {
			case Constants.RESULT_CODE_NETWORK_RETRY :
				if (requestTabId == Constants.TABID_RECOMMEND_EDITOR) {
					setupBannerData();
				}
				int mRequestTabId = getCurrentTabId();
				String mRequestTabName = getCurrentTabName();
				mPageSize = getPageSize();
				setupData(mRequestTabId, mRequestTabName,
						getStartIndexByTabId(mRequestTabId));
				break;
			default :
				break;
		}
	}

	private boolean isNeedToCheckLocation() {
		// With no stored time the default -1 is used, so the check passes at any current time.
		long checkTime = mPreferenceUtil.getSharedLong(
				"location_checktime", -1);
		// check again once three hours have passed
		if (System.currentTimeMillis() > (Constants.CHECK_LOCATION_DURATION + checkTime)) {
			return true;
		}
		return false;
	}

	public void endListenForLocation(String status) {
		GlobalUtil.logD(status);
		// Removes only the listener and timeout held in the fields, which getLocationPosition
		// overwrites on each live lookup, so only the most recent lookup is cancelled.
		if (mSohuLocationManager != null && mLocationListener != null) {
			mSohuLocationManager.removeUpdates(mLocationListener);

		}
		if (mLocationHandler != null && mHandlerCallback != null) {
			mLocationHandler.removeCallbacks(mHandlerCallback);
		}

	}

	private void getLocationPosition(OnGetLocationListener listener) {
		// Tries three sources in order: the last known network location, then a CDMA base-station
		// position, then live network updates with a timeout. The listener is called at once for
		// the first two and later for the third.
		mSohuLocationManager = SohuLocationManager
				.getInstance(getApplicationContext());
		try {
			LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// A null result is normal when no network fix is cached and moves on to the telephony
			// check.
			Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location != null) {
			    if (listener != null) {
			    	listener.onGetLocation(location);

			    }
			} else {
				TelephonyManager telephonyManager = (TelephonyManager) getApplicationContext()
						.getSystemService(Context.TELEPHONY_SERVICE);
				int networkType = telephonyManager.getNetworkType();
				// on CDMA networks the base station position is used
				if(networkType == TelephonyManager.NETWORK_TYPE_CDMA
						||networkType == TelephonyManager.NETWORK_TYPE_1xRTT
						||networkType == TelephonyManager.NETWORK_TYPE_EVDO_0
						||networkType == TelephonyManager.NETWORK_TYPE_EVDO_A){
					telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
					CdmaCellLocation myCDMACellLoc = (CdmaCellLocation) telephonyManager.getCellLocation();
					// The raw base-station values are divided by 14400 to get the degree values
					// passed to setLatitude and setLongitude.
					double latitude = myCDMACellLoc.getBaseStationLatitude() / 14400d;
					double longitude = myCDMACellLoc.getBaseStationLongitude() / 14400d;
					location = new Location("network");
					location.setLatitude(latitude);
					location.setLongitude(longitude);
				}

				if (location == null) {
					if (location == null) {
						// The listener, handler and timeout are stored in fields so
						// endListenForLocation can cancel both the updates and the timeout.
						mLocationListener = new LocationListenerImpl(listener);
						mLocationHandler = new Handler();
						mHandlerCallback = new Runnable() {
							public void run() {
								endListenForLocation("Unable to determine current location.");
								if (listener != null) {
									listener.onGetLocation(null);
								}
							}
						};
						mSohuLocationManager.requestLocationUpdates(
								LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
								mLocationListener);
						// After 30 s without a callback the timeout stops listening and reports
						// null to the caller.
						mLocationHandler.postDelayed(mHandlerCallback,
								LOCATION_LISTEN_NETWORK_WAIT_TIME);
					} else {
						if (listener != null) {
							listener.onGetLocation(location);
						}
					}
				} else {
					if (listener != null) {
						listener.onGetLocation(location);
					}

				}
			}

		} catch (Exception e) {
			// Any exception in the lookup, including a missing service, reports null so the
			// caller's request still runs.
			GlobalUtil.logE(e.toString(), e);
			if (listener != null) {
				listener.onGetLocation(null);
			}
		}
	}

	/**
	 * Forwards live location events to one OnGetLocationListener; every terminal event stops
	 * listening before the caller is notified.
	 */
	private class LocationListenerImpl implements LocationListener {
		public OnGetLocationListener mListener;

		public LocationListenerImpl(OnGetLocationListener listener) {
			this.mListener = listener;
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
			GlobalUtil.logD("Status changed to " + status);
			// Only OUT_OF_SERVICE ends the lookup with null; AVAILABLE and TEMPORARILY_UNAVAILABLE
			// keep it running until an update or the timeout.
			switch (status) {
				case LocationProvider.OUT_OF_SERVICE :
					endListenForLocation("Location provider OUT OF SERVICE, unable to determine location at the current time.");
					if (mListener != null) {
						mListener.onGetLocation(null);
					}
					break;
				case LocationProvider.AVAILABLE :
					break;
				case LocationProvider.TEMPORARILY_UNAVAILABLE :
					break;
			}

		}

		public void onLocationChanged(Location loc) {
			GlobalUtil.logD("Location changed to " + loc);
			// The first update ends listening, so the caller is notified at most once from here; a
			// null location is passed through as null.
			if (loc == null) {
				endListenForLocation("Current location (taken from on location changed event): null / null");
			} else {
				endListenForLocation("Current location (taken from on location changed event): "
						+ loc.getLatitude() + " / " + loc.getLongitude());
			}
			if (mListener != null)
				mListener.onGetLocation(loc);
		}

		public void onProviderDisabled(String provider) {
			endListenForLocation("Location provider disabled, unable to determine location at the current time.");
			if (mListener != null) {
				mListener.onGetLocation(null);
			}
		}

		public void onProviderEnabled(String provider) {
		}
	}

	public void storeStartReq() {
		if (!mIsStartReq) {
			mIsStartReq = true;
			// Example: saved start 5000 with end 0 sends 5000 and 5000; saved start 0 sends 0 and
			// 0; both nonzero are sent as stored.
			long startId = getSohuApplication().getStoreStartTime();
			long endId = getSohuApplication().getStoreEndTime();
			if (0 != startId) {
				if (0 == endId) {
					endId = startId;
				}
			} else {
				endId = 0;
			}

			RequestInfo requestInfo = RequestInfoFactory
					.getStoreStartInfoRequest(getApplicationContext(), startId, endId);
			mCacheManager.register(CACHE_ID_STORE_STARTID, requestInfo, this);
			// Records this launch as the new start and clears the end, for the next activity
			// instance to report.
			getSohuApplication().setStoreStartTime(System.currentTimeMillis());
			getSohuApplication().setStoreEndTime(0);
		}
	}

	public void downloadLogReq() {
		if (!mIsDownloadLogReq) {
			mIsDownloadLogReq = true;
			ContentResolver contentResolver = getContentResolver();
			// Loads every stored log with no selection, and sends one request per log under the
			// same notify id; each response is matched back to its log through the request body.
			DownloadLog[] downloadLogs = DownloadLog
					.getDownloadLogs(contentResolver, null, null);
			if (downloadLogs != null) {
				for (int i = 0; i < downloadLogs.length; i++) {
					RequestInfo requestInfo = RequestInfoFactory
							.getDownloadLogRequest(getApplicationContext(),
									downloadLogs[i].getOneTabId(),
									downloadLogs[i].getOneTabName(),
									downloadLogs[i].getTwoTabId(),
									downloadLogs[i].getTwoTabName(),
									downloadLogs[i].getMenuId(),
									downloadLogs[i].getMenuName(),
									downloadLogs[i].getPackageName(),
									downloadLogs[i].getAppName(),
									downloadLogs[i].getVerName(),
									downloadLogs[i].getVerCode(),
									downloadLogs[i].getCurVerName(),
									downloadLogs[i].getCurVerCode(),
									downloadLogs[i].getPackageSize(),
									downloadLogs[i].getDownloadChannel(),
									downloadLogs[i].getDownloadStartTime(),
									downloadLogs[i].getDownloadEndTime());
					CacheManager.getInstance(getApplicationContext())
							.register(CACHE_ID_DOWNLOAD_LOG, requestInfo, this);
				}
			}
		}
	}

	private AbsListView.OnScrollListener mEditScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// While the list moves the adapter is told it is scrolling; on idle one icon-ready
			// message is sent after removing pending ones, so at most one is queued.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mEditAdapter.setScrollState(true);
				mInScroll = true;
			} else {
				mEditAdapter.setScrollState(false);

				mInScroll = false;

				mListHandler.removeMessages(Constants.MSG_ICON_READY);
				mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	private AbsListView.OnScrollListener mLatestScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Same behaviour as the editor listener, for the latest tab's adapter.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mLatestAdapter.setScrollState(true);
				mInScroll = true;
			} else {
				mLatestAdapter.setScrollState(false);
				mInScroll = false;

				mListHandler.removeMessages(Constants.MSG_ICON_READY);
				mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	private AbsListView.OnScrollListener mHotScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Same behaviour as the editor listener, for the hot tab's adapter.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mHotAdapter.setScrollState(true);
				mInScroll = true;
			} else {
				mHotAdapter.setScrollState(false);
				mInScroll = false;

				mListHandler.removeMessages(Constants.MSG_ICON_READY);
				mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}
	};

	protected final IconCache.OnIconLoadCompleteListener mEditIconLoadCompleteListener = new IconCache.OnIconLoadCompleteListener() {
		public void onLoadComplete(String source, boolean success,
				Drawable drawable) {
			if (success) {
				// Removing before sending folds many icon completions into one pending icon-ready
				// message.
				mListHandler.removeMessages(Constants.MSG_ICON_READY);
				mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			} else {
				GlobalUtil.logV("icon drawable load failure: " + source);
			}
		}
	};

	protected final IconCache.OnIconLoadCompleteListener mLatestIconLoadCompleteListener = new IconCache.OnIconLoadCompleteListener() {
		public void onLoadComplete(String source, boolean success,
				Drawable drawable) {
			if (success) {
				mListHandler.removeMessages(Constants.MSG_ICON_READY);
				mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			} else {
				GlobalUtil.logV("icon drawable load failure: " + source);
			}
		}
	};

	protected final IconCache.OnIconLoadCompleteListener mHotIconLoadCompleteListener = new IconCache.OnIconLoadCompleteListener() {
		public void onLoadComplete(String source, boolean success,
				Drawable drawable) {
			if (success) {
				mListHandler.removeMessages(Constants.MSG_ICON_READY);
				mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			} else {
				GlobalUtil.logV("icon drawable load failure: " + source);
			}
		}
	};

	/**
	 * Message ids for mRecommendHandler, one per tab; the load-more listeners post them and the
	 * handler maps each back to a tab id.
	 */
	private final int MSG_PRELOAD_EDIT_APP = 1;
	private final int MSG_PRELOAD_LATEST_APP = 2;
	private final int MSG_PRELOAD_HOT_APP = 3;
	/**
	 * Set by setupBannerData and cleared by both cache callbacks when a banner response or failure
	 * arrives.
	 */
	private boolean mIsLoadingBanner = false;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Checked on release only: a tap on an empty banner area retries the banner load; the
		// event is always passed on.
		if(ev.getAction() == MotionEvent.ACTION_UP && mBannerView != null && mBannerGallery != null) {
			if(isTouchBanner(ev)) {
				BannerListAdapter adapter = (BannerListAdapter) mBannerGallery.getAdapter();
				// reload the banner when touched while it is still empty
				if(adapter == null || (adapter != null && adapter.getItemCount() == 0)){
					mBannerProgress.setVisibility(View.VISIBLE);
					setupBannerData();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	public boolean isTouchBanner(MotionEvent event) {
		if(getCurrentIndex() == INDEX_TAB_EDITOR) {
			Rect mRect = new Rect();
			Rect mIndicatorRect = new Rect();
			mBannerGallery.getGlobalVisibleRect(mRect);
			mBannerIndicatorView.getGlobalVisibleRect(mIndicatorRect);
			int x = (int)event.getX();
			int y = (int)event.getY();
			// Example: a gallery from y 100 to 400 with a 30 px indicator accepts 100 < y < 370,
			// so touches on the dot strip at the bottom are ignored.
			if(x >= mRect.left && x <= mRect.right && ((y > mRect.top) && (y < (mRect.bottom - mIndicatorRect.height())))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Advances the banner every BANNER_RUN_DURATION; it overrides dispatchMessage, so every
	 * message posted to it triggers a step.
	 */
	private class BannerHandler extends Handler {

		public void dispatchMessage(Message msg) {
			// advance the banner unless the user is touching it
			if (!mBannerGallery.IS＿TOUCHED) {
				// The gallery is not advanced while its IS＿TOUCHED flag is set, but the next step
				// is still scheduled.
				mBannerGallery.setSelection(
						mBannerGallery.getSelectedItemPosition() + 1, true);
			}

			// Reposts to itself, so the loop runs until onPause removes message 0.
			msg.getTarget().sendEmptyMessageDelayed(0, Constants.BANNER_RUN_DURATION);
		}

	}
}
