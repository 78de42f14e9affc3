/*
 * Shows three ranking lists (all, apps, games) in a horizontally scrolling tab widget, each tab
 * with its own list view, adapter, visible item list, preload buffer, request offset, progress
 * view and error view. setupData registers a request with the cache manager, and onCacheSuccess
 * splits each reply between the visible list and the buffer, prefetches buffered icons in the
 * background and stores the tab's next offset. When a list reaches its end, its load-more listener
 * posts a delayed message to mRankHandler, which moves up to one page from the buffer into view
 * and then requests the next chunk. The mCurrent* fields and the inherited mListAdapter and
 * mListView are shared pointers that each callback reassigns to the tab it handles, so they refer
 * to the last tab handled, which need not be the tab on screen. onCreate must attach the tab pages
 * before setupViews, because setupViews finds each list inside its tab page.
 */
package com.sohu.store.ui;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.ResType;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.ui.view.EnhanceListView;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;

import java.util.ArrayList;
import java.util.HashSet;

public final class NewRankMainActivity extends AbsEnhanceListActivity implements HorizonScrollTabWidget.OnScrollListenner{

	/**
	 * Tab host; its positions 0 to 2 differ from the request tab ids in Constants, and the lookup
	 * methods below translate between them.
	 */
	private HorizonScrollTabWidget mTabWidget;
	
	/**
	 * Widget positions of the three tabs; getTabIdByIndex and getTabNameByIndex turn them into the
	 * id and name sent with requests.
	 */
	private final int INDEX_TAB_ALL = 0;
	private final int INDEX_TAB_APP = 1;
	private final int INDEX_TAB_GAME = 2;
	
	private EnhanceListView mAllListView;
	private EnhanceListView mAppListView;
	private EnhanceListView mGameListView;

	private AppListAdapter mAllAdapter;
	private AppListAdapter mAppAdapter;
	private AppListAdapter mGameAdapter;
	
	/**
	 * Per-tab visible lists, bound by instance to the adapters in setupViews, so they are filled
	 * and drained in place and never replaced.
	 */
	private ArrayList<IDataItem> mAllAppList;
	private ArrayList<IDataItem> mAppAppList;
	private ArrayList<IDataItem> mGameAppList;
	/**
	 * Per-tab buffers of items already received but not yet shown; mRankHandler moves them into
	 * view a page at a time.
	 */
	private ArrayList<IDataItem> mPreLoadAllAppList;
	private ArrayList<IDataItem> mPreLoadAppAppList;
	private ArrayList<IDataItem> mPreLoadGameAppList;
	
	/**
	 * Per-tab offset for the next request, set in onCacheSuccess to shown rows plus buffered
	 * items; zero means no reply has arrived for that tab yet.
	 */
	private int mAllStartIndex = 0;
	private int mAppStartIndex = 0;
	private int mGameStartIndex = 0;
	/**
	 * Buffer size recorded by mRankHandler just before it drains the buffer; onCacheSuccess reads
	 * it to decide how many items of the next reply go straight into view.
	 */
	private int mAllPreLoadSize = 0;
	private int mAppPreLoadSize = 0;
	private int mGamePreLoadSize = 0;
	/**
	 * Offset last computed in onCacheSuccess or read in onCacheFailed, shared by all tabs.
	 */
	private int mCurrentStartIndex = 0;

	/**
	 * Tab ids whose first-page request from onScrollToTab is in flight.
	 */
	private final HashSet<Integer> mFirstPageTabs = new HashSet<Integer>();
	
	/**
	 * Message codes for mRankHandler, one per tab, posted by the load-more listeners.
	 */
	private final int MSG_PRELOAD_ALL_APP = 1;
	private final int MSG_PRELOAD_APP_APP = 2;
	private final int MSG_PRELOAD_GAME_APP = 3;
	
	/**
	 * Per-tab loading views, toggled by changeContentViewStateByTabId and
	 * changeNetworkErrorStateByTabId.
	 */
	private View mAllProgressView;
	private View mAppProgressView;
	private View mGameProgressView;
	
	/**
	 * Per-tab full-screen error views; their click listener retries the request.
	 */
	private View mAllFullscreenErrorView;
	private View mAppFullscreenErrorView;
	private View mGameFullscreenErrorView;
	
	/**
	 * Widget position last reported to onScrollToTab; getCurrentTabId and doExecutory read it.
	 */
	private int mCurrentIndex;
	
	/**
	 * Shared pointers to the lists of whichever tab the running callback handles.
	 */
	private ArrayList<IDataItem> mCurrentAppList;
	private ArrayList<IDataItem> mCurrentPreLoadAppList;
	/**
	 * Items per page from getPageSize, refreshed before each request and each buffer drain.
	 */
	private int mPageSize;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_manager);
		
		mTabWidget = (HorizonScrollTabWidget)findViewById(R.id.horizon_scroll_tab_widget);
		// Tab pages must exist before setupViews, which looks up the list and status views inside
		// each page.
		mTabWidget.initTabViews(getResources().getStringArray(R.array.tab_rank));
		mTabWidget.setOnScrollListenner(this);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_ALL);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_APP);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_GAME);
		
		mPageSize = getPageSize();
		setupViews();
		// Runs after setupViews, so the list views and adapters for every tab are already in
		// place.
		mTabWidget.setCurrentTab(INDEX_TAB_ALL);
		
		getSohuApplication().registerOnAppInstallStateChangeListener(mOnInstallStateChangeListener);// 监听应用 安装、卸载 状态事件
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		if (mAllAdapter != null) {
			mAllAdapter.notifyDataSetChanged();
		}
		
		if (mAppAdapter != null) {
			mAppAdapter.notifyDataSetChanged();
		}
		
		if (mGameAdapter != null) {
			mGameAdapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so the application object stops calling into this
		// activity once it is gone.
		getSohuApplication().removeOnAppInstallStateChangeListener(mOnInstallStateChangeListener);// 取消监听应用 安装、卸载 状态事件
		super.onDestroy();
	}
	
	/**
	 * Returns the widget position from the last onScrollToTab, not the widget's own current
	 * position.
	 */
	public int getCurrentIndex() {
		return mCurrentIndex;
	}
	
	private int getCurrentTabId() {
		return getTabIdByIndex(mCurrentIndex);
	}
	
	private String getCurrentTabName() {
		return getTabNameByIndex(mCurrentIndex);
	}
	
	@Override
	public void onScrollToTab(int index) {
		mCurrentIndex = index;
		mCurrentAppList = getCurrentDataList(index);
		mListAdapter = getCurrentListAdapter(getTabIdByIndex(index));
		int currentStartIndex = getStartIndexByTabId(getTabIdByIndex(index));
		if (currentStartIndex == 0 && mFirstPageTabs.add(getTabIdByIndex(index))) {
			mPageSize = getPageSize();
			setupData(getTabIdByIndex(mCurrentIndex), getTabNameByIndex(mCurrentIndex), getDataStartIndex());
		} else {
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * The first request (offset 0) asks for two pages, so with a page of 20 it fetches 40 items,
	 * enough to fill the screen and the buffer; later requests ask for one page. Results return
	 * through onCacheSuccess or onCacheFailed under CACHE_ID_APP_LIST.
	 */
	protected void setupData(int tabId, String tabName, int startIndex) {
		int request_num = mPageSize;
		if (startIndex == 0) {
			request_num = mPageSize * 2;
		}
		RequestInfo requestInfo = RequestInfoFactory
				.getAppListRequest(this, Constants.TABID_RANK, getString(R.string.menu_rank),
						tabId, tabName, 0, "", startIndex, request_num);
		(mCacheManager).register(Constants.CACHE_ID_APP_LIST, requestInfo, this);
	}
	
	/**
	 * Maps a widget position to a request tab id; any other position gives -1, which the cache
	 * callbacks treat as no tab.
	 */
	public int getTabIdByIndex(int index) {
		int tabId;
		switch (index) {
		case INDEX_TAB_ALL:
			tabId = Constants.TABID_RANK_ALL;
			break;
			
		case INDEX_TAB_APP:
			tabId = Constants.TABID_RANK_APP;
			break;
			
		case INDEX_TAB_GAME:
			tabId = Constants.TABID_RANK_GAME;
			break;

		default:
			tabId = -1;
			break;
		}
		
		return tabId;
	}
	
	/**
	 * Maps a widget position to its tab name string; any other position gives an empty string.
	 */
	public String getTabNameByIndex(int index) {
		String tabName;
		switch (index) {
		case INDEX_TAB_ALL:
			tabName = getString(R.string.menu_rank_all);
			break;
			
		case INDEX_TAB_APP:
			tabName = getString(R.string.menu_rank_app);
			break;
			
		case INDEX_TAB_GAME:
			tabName = getString(R.string.menu_rank_game);
			break;

		default:
			tabName = "";
			break;
		}
		
		return tabName;
	}
	
	/**
	 * Returns null for any id that is not one of the three rank tabs.
	 */
	public EnhanceListView getListViewByTabId(int tabId) {
		EnhanceListView listView;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			listView = mAllListView;
			break;
			
		case Constants.TABID_RANK_APP:
			listView = mAppListView;
			break;
			
		case Constants.TABID_RANK_GAME:
			listView = mGameListView;
			break;
			
		default:
			listView = null;
			break;
		}
		return listView;
	}
	
	/**
	 * Takes a tab id, not a widget position, and returns that tab's visible list or null for other
	 * ids.
	 */
	public ArrayList<IDataItem> getCurrentDataList(int tabId) {
		ArrayList<IDataItem> dataList;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			dataList = mAllAppList;
			break;
			
		case Constants.TABID_RANK_APP:
			dataList = mAppAppList;
			break;
			
		case Constants.TABID_RANK_GAME:
			dataList = mGameAppList;
			break;

		default:
			dataList = null;
			break;
		}
		return dataList;
	}

	/**
	 * Returns the tab's buffer of received but unshown items, or null for other ids.
	 */
	public ArrayList<IDataItem> getCurrentPreLoadDataList(int tabId) {
		ArrayList<IDataItem> preLoadList;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			preLoadList = mPreLoadAllAppList;
			break;
			
		case Constants.TABID_RANK_APP:
			preLoadList = mPreLoadAppAppList;
			break;
			
		case Constants.TABID_RANK_GAME:
			preLoadList = mPreLoadGameAppList;
			break;

		default:
			preLoadList = null;
			break;
		}
		return preLoadList;
	}
	
	/**
	 * Returns the adapter bound to the tab's visible list, or null for other ids.
	 */
	public AppListAdapter getCurrentListAdapter(int tabId) {
		AppListAdapter adapter;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			adapter = mAllAdapter;
			break;
			
		case Constants.TABID_RANK_APP:
			adapter = mAppAdapter;
			break;
			
		case Constants.TABID_RANK_GAME:
			adapter = mGameAdapter;
			break;

		default:
			adapter = null;
			break;
		}
		return adapter;
	}
	
	/**
	 * Returns null for unknown ids; the view-state methods check for null before using the result.
	 */
	public EnhanceListView getCurrentListViewByTabId(int tabId) {
		EnhanceListView listView;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			listView = mAllListView;
			break;
			
		case Constants.TABID_RANK_APP:
			listView = mAppListView;
			break;
			
		case Constants.TABID_RANK_GAME:
			listView = mGameListView;
			break;

		default:
			listView = null;
			break;
		}
		return listView;
	}
	
	/**
	 * Unknown ids are ignored, so no offset changes.
	 */
	public void setStartIndexByTabId(int tabId, int startIndex) {
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			mAllStartIndex = startIndex;
			break;
			
		case Constants.TABID_RANK_APP:
			mAppStartIndex = startIndex;
			break;
			
		case Constants.TABID_RANK_GAME:
			mGameStartIndex = startIndex;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Unknown ids read as zero, the same value as a tab with nothing loaded.
	 */
	public int getStartIndexByTabId(int tabId) {
		int startIndex;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			startIndex = mAllStartIndex;
			break;
			
		case Constants.TABID_RANK_APP:
			startIndex = mAppStartIndex;
			break;
			
		case Constants.TABID_RANK_GAME:
			startIndex = mGameStartIndex;
			break;
			
		default:
			startIndex = 0;
			break;
		}
		return startIndex;
	}
	
	/**
	 * Reads the widget's current position rather than mCurrentIndex; an unknown position gives -1.
	 */
	public int getDataStartIndex() {
		int startIndex;
		int index = mTabWidget.getCurrentTabIndex();
		switch (index) {
		case INDEX_TAB_ALL:
			startIndex = mAllStartIndex;
			break;

		case INDEX_TAB_APP:
			startIndex = mAppStartIndex;
			break;
			
		case INDEX_TAB_GAME:
			startIndex = mGameStartIndex;
			break;

		default:
			startIndex = -1;
			break;
		}
		return startIndex;
	}
	
	/**
	 * Returns null for unknown ids; callers check before showing or hiding.
	 */
	public View getProgressViewByTabId(int tabId) {
		View progressView;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			progressView = mAllProgressView;
			break;
			
		case Constants.TABID_RANK_APP:
			progressView = mAppProgressView;
			break;
			
		case Constants.TABID_RANK_GAME:
			progressView = mGameProgressView;
			break;

		default:
			progressView = null;
			break;
		}
		return progressView;
	}
	
	/**
	 * Returns null for unknown ids; callers check before changing visibility.
	 */
	public View getFullscreenErrorViewByTabId(int tabId) {
		View errorView;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			errorView = mAllFullscreenErrorView;
			break;
			
		case Constants.TABID_RANK_APP:
			errorView = mAppFullscreenErrorView;
			break;
			
		case Constants.TABID_RANK_GAME:
			errorView = mGameFullscreenErrorView;
			break;

		default:
			errorView = null;
			break;
		}
		return errorView;
	}
	
	/**
	 * Unknown ids read as zero, so onCacheSuccess treats such a tab as having no buffered items.
	 */
	public int getPreLoadSizeByTabId(int tabId) {
		int preLoadSize;
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			preLoadSize = mAllPreLoadSize;
			break;
			
		case Constants.TABID_RANK_APP:
			preLoadSize = mAppPreLoadSize;
			break;
			
		case Constants.TABID_RANK_GAME:
			preLoadSize = mGamePreLoadSize;
			break;

		default:
			preLoadSize = 0;
			break;
		}
		return preLoadSize;
	}

	/**
	 * Unknown ids are ignored.
	 */
	public void setPreLoadSizeByTabId(int tabId, int preLoadSize) {
		switch (tabId) {
		case Constants.TABID_RANK_ALL:
			mAllPreLoadSize =preLoadSize;
			break;
			
		case Constants.TABID_RANK_APP:
			mAppPreLoadSize =preLoadSize;
			break;
			
		case Constants.TABID_RANK_GAME:
			mGamePreLoadSize =preLoadSize;
			break;

		default:
			break;
		}
	}
	
	/**
	 * Load-more step on the main thread. With a page of 20 and 20 buffered, it records 20, moves
	 * 20 into view and empties the buffer; with 8 buffered it records 8 and moves all 8. Either
	 * way it then requests the next chunk from the tab's stored offset, and onCacheSuccess uses
	 * the recorded size to top up the page.
	 */
	private Handler mRankHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Unknown message codes leave tabId at -1 and do nothing.
			int tabId = -1;
			String tabName = "";
			if (msg.what == MSG_PRELOAD_ALL_APP) {
				tabId = Constants.TABID_RANK_ALL;
				tabName = getString(R.string.menu_rank_all);
			} else if (msg.what == MSG_PRELOAD_APP_APP) {
				tabId = Constants.TABID_RANK_APP;
				tabName = getString(R.string.menu_rank_app);
			} else if (msg.what == MSG_PRELOAD_GAME_APP) {
				tabId = Constants.TABID_RANK_GAME;
				tabName = getString(R.string.menu_rank_game);
			}
			
			if (tabId != -1) {
				mCurrentAppList = getCurrentDataList(tabId);
				mCurrentPreLoadAppList = getCurrentPreLoadDataList(tabId);
				mListAdapter = getCurrentListAdapter(tabId);
				mPageSize = getPageSize();
				// Visible size before appending, so start + i addresses each item just appended.
				int start = mCurrentAppList.size();
				int preLoadsize = mCurrentPreLoadAppList.size();
				setPreLoadSizeByTabId(tabId, preLoadsize);
				// With an empty buffer or no network nothing moves, but the request below is still
				// sent and its failure path updates the list.
				if (preLoadsize > 0 && NetworkUtil.isNetworkAvailable(NewRankMainActivity.this)) {
					if (preLoadsize < mPageSize) {
						mCurrentAppList.addAll(mCurrentPreLoadAppList);
						mCurrentPreLoadAppList.clear();
						mListAdapter.notifyDataSetChanged();
					} else {
						for (int i=0; i<mPageSize; i++) {
							mCurrentAppList.add(mCurrentPreLoadAppList.get(i));
						}
						for (int i=0; i<mPageSize; i++) {
							// Removes by equality, taking out the first matching element in the
							// buffer for each item moved into view.
							mCurrentPreLoadAppList.remove(mCurrentAppList.get(start+i));
						}
						mListAdapter.notifyDataSetChanged();
					}
				}
				// The offset counts buffered items too, so the request continues after the last
				// item received, not after the last one shown.
				setupData(tabId, tabName, getStartIndexByTabId(tabId));
			}

		}
	};

	/**
	 * True shows the progress view and hides the list, false does the reverse; null views for
	 * unknown ids are skipped.
	 */
	protected void changeContentViewStateByTabId(boolean hideContent, int tabId) {
		View currentProgressView = getProgressViewByTabId(tabId);
		EnhanceListView currentListView = getCurrentListViewByTabId(tabId);
		if (hideContent) {
			if (currentProgressView != null) {
				FuncGuide.show(currentProgressView);
			}
			if (currentListView != null) {
				currentListView.setVisibility(View.GONE);
			}
		} else {
			if (currentProgressView != null) {
				FuncGuide.hide(currentProgressView);
			}
			if (currentListView != null) {
				currentListView.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * True is the retry state: error hidden, progress shown. False shows the error and hides
	 * progress. The list stays hidden in both cases.
	 */
	protected void changeNetworkErrorStateByTabId(boolean hideError, int tabId) {
		View currentProgressView = getProgressViewByTabId(tabId);
		View currentFullErrorView = getFullscreenErrorViewByTabId(tabId);
		EnhanceListView currentListView = getCurrentListViewByTabId(tabId);
		
		if (hideError) {
			if (currentFullErrorView != null) {
				currentFullErrorView.setVisibility(View.GONE);
			}
			if (currentProgressView != null) {
				FuncGuide.show(currentProgressView);
			}
			if (currentListView != null) {
				currentListView.setVisibility(View.GONE);
			}
		} else {
			if (currentFullErrorView != null) {
				currentFullErrorView.setVisibility(View.VISIBLE);
			}
			if (currentProgressView != null) {
				FuncGuide.hide(currentProgressView);
			}
			if (currentListView != null) {
				currentListView.setVisibility(View.GONE);
			}
		}
	}
	
	@Override
	protected void setupViews() {
		setUpAllViews();
		setUpAppViews();
		setUpGameViews();
	}

	public void setUpAllViews() {
		// The list, progress and error views are looked up inside this tab's own page, since all
		// three pages use the same layout and ids.
		mAllListView=(EnhanceListView)mTabWidget.getTabContentByIndex(INDEX_TAB_ALL).findViewById(android.R.id.list);
		mAllListView.setOnItemClickListener(this);
		mAllListView.setOnScrollListener(mAllScrollListener);
		mAllListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// Sets the static flag on SearchAppListActivity only when the launching intent
				// carries "load_mose" as true.
				boolean load_more = getIntent().getBooleanExtra("load_mose", false);
				if (load_more) {
					SearchAppListActivity.isLoadMore = true;
				}
				// Posted with a 100 ms delay; mRankHandler then drains this tab's buffer and
				// requests more.
				mRankHandler.sendEmptyMessageDelayed(MSG_PRELOAD_ALL_APP, 100);
			}
		});
		
		mAllAppList = new ArrayList<IDataItem>();
		mPreLoadAllAppList = new ArrayList<IDataItem>();
		// The adapter holds mAllAppList itself, so later changes to that list show after
		// notifyDataSetChanged.
		mAllAdapter = new AppListAdapter(this,
				mAllAppList, mIconLoadCompleteListener, Constants.TABID_RANK, getString(R.string.menu_rank), Constants.TABID_RANK_ALL, getString(R.string.menu_rank_all), 0, "");
		mAllListView.setAdapter(mAllAdapter);
		
		mAllProgressView = mTabWidget.getTabContentByIndex(INDEX_TAB_ALL).findViewById(R.id.func_guide_frame);
		mAllFullscreenErrorView = mTabWidget.getTabContentByIndex(INDEX_TAB_ALL).findViewById(R.id.fullscreen_error_area);
		// Found by the same id as the error area, so a click anywhere on that area starts a retry.
		View retryBtn = mTabWidget.getTabContentByIndex(INDEX_TAB_ALL).findViewById(R.id.fullscreen_error_area);
		if (retryBtn != null) {
			retryBtn.setOnClickListener(mClickListenner);
		}
		// The tab starts hidden behind its progress view until the first reply arrives.
		changeContentViewStateByTabId(true, Constants.TABID_RANK_ALL);
	}

	public void setUpAppViews() {
		// Same setup as the all tab, for the app tab and its own lists, views and message code.
		mAppListView=(EnhanceListView)mTabWidget.getTabContentByIndex(INDEX_TAB_APP).findViewById(android.R.id.list);
		mAppListView.setOnItemClickListener(this);
		mAppListView.setOnScrollListener(mAppScrollListener);
		mAppListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				boolean load_more = getIntent().getBooleanExtra("load_mose", false);
				if (load_more) {
					SearchAppListActivity.isLoadMore = true;
				}
				mRankHandler.sendEmptyMessageDelayed(MSG_PRELOAD_APP_APP, 100);
			}
		});
		mAppAppList = new ArrayList<IDataItem>();
		mPreLoadAppAppList = new ArrayList<IDataItem>();
		mAppAdapter = new AppListAdapter(this,
				mAppAppList, mIconLoadCompleteListener, Constants.TABID_RANK, getString(R.string.menu_rank), Constants.TABID_RANK_APP, getString(R.string.menu_rank_app), 0, "");
		mAppListView.setAdapter(mAppAdapter);
		
		mAppProgressView = mTabWidget.getTabContentByIndex(INDEX_TAB_APP).findViewById(R.id.func_guide_frame);
		mAppFullscreenErrorView = mTabWidget.getTabContentByIndex(INDEX_TAB_APP).findViewById(R.id.fullscreen_error_area);
		View retryBtn = mTabWidget.getTabContentByIndex(INDEX_TAB_APP).findViewById(R.id.fullscreen_error_area);
		if (retryBtn != null) {
			retryBtn.setOnClickListener(mClickListenner);
		}
		changeContentViewStateByTabId(true, Constants.TABID_RANK_APP);
	}
	
	public void setUpGameViews() {
		// Same setup as the all tab, for the game tab and its own lists, views and message code.
		mGameListView=(EnhanceListView)mTabWidget.getTabContentByIndex(INDEX_TAB_GAME).findViewById(android.R.id.list);
		mGameListView.setOnItemClickListener(this);
		mGameListView.setOnScrollListener(mGameScrollListener);
		mGameListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				boolean load_more = getIntent().getBooleanExtra("load_mose", false);
				if (load_more) {
					SearchAppListActivity.isLoadMore = true;
				}
				mRankHandler.sendEmptyMessageDelayed(MSG_PRELOAD_GAME_APP, 100);
			}
		});
		
		mGameAppList = new ArrayList<IDataItem>();
		mPreLoadGameAppList = new ArrayList<IDataItem>();
		mGameAdapter = new AppListAdapter(this,
				mGameAppList, mIconLoadCompleteListener, Constants.TABID_RANK, getString(R.string.menu_rank), Constants.TABID_RANK_GAME, getString(R.string.menu_rank_game), 0, "");
		mGameListView.setAdapter(mGameAdapter);
		
		mGameProgressView = mTabWidget.getTabContentByIndex(INDEX_TAB_GAME).findViewById(R.id.func_guide_frame);
		mGameFullscreenErrorView = mTabWidget.getTabContentByIndex(INDEX_TAB_GAME).findViewById(R.id.fullscreen_error_area);
		View retryBtn = mTabWidget.getTabContentByIndex(INDEX_TAB_GAME).findViewById(R.id.fullscreen_error_area);
		if (retryBtn != null) {
			retryBtn.setOnClickListener(mClickListenner);
		}
		changeContentViewStateByTabId(true, Constants.TABID_RANK_GAME);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Rows are cast to App; the detail screen gets the tab id and name for the widget's
		// current position as its source.
		App app = (App) parent.getAdapter().getItem(position);
		if (app != null)
			GlobalUtil.startAppDetailActivity(this, app, Constants.TABID_RANK,
					getString(R.string.menu_rank), getTabIdByIndex(mTabWidget.getCurrentTabIndex()), getTabNameByIndex(mTabWidget.getCurrentTabIndex()), 0, "", 2);
		
	}
	/*
	 * 分别处理三种不同Tag数据的回调
	 */
	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
		// The tab comes from the request, so a reply updates the tab that asked for it even if the
		// user has since switched tabs.
		int tabId = RequestInfoFactory.getTabIdByRequestInfo(requestInfo);
		if (tabId != -1) {
			mCurrentAppList = getCurrentDataList(tabId);
			mCurrentPreLoadAppList = getCurrentPreLoadDataList(tabId);
			mListAdapter = getCurrentListAdapter(tabId);
			mListView = getCurrentListViewByTabId(tabId);
			switch (notifyID) {
			case Constants.CACHE_ID_APP_LIST:
				// Clearing the flag lets onScrollToTab ask again if the tab's offset is still
				// zero.
				mFirstPageTabs.remove(tabId);
				ArrayList<IDataItem> appList = ApiParser.getAppList((String)response, this);
				// An empty visible list marks the first reply: the list is revealed, the first
				// page shown and the rest buffered. With a page of 20, a reply of 40 shows 20 and
				// buffers 20; a reply of 15 shows all 15.
				if (mCurrentAppList.size() == 0) {
					changeContentViewStateByTabId(false, tabId);
					if (appList.size() <= mPageSize) {
						mCurrentAppList.addAll(appList);
					} else {
						for (int i=0; i<mPageSize; i++) {
							mCurrentAppList.add(appList.get(i));
						}
						for (int i=mPageSize; i<appList.size(); i++) {
							mCurrentPreLoadAppList.add(appList.get(i));
						}
					}
					mListAdapter.notifyDataSetChanged();
				} else {
					// Later replies top up the page. With a page of 20 and a recorded buffer of 8,
					// the first 12 items go into view and the rest are buffered; a reply of 5 goes
					// entirely into view. A recorded buffer of 20 or more sends the whole reply to
					// the buffer.
					if (appList != null && appList.size() > 0) {
						int preLoadSize = getPreLoadSizeByTabId(tabId);
						if (preLoadSize >= mPageSize) {
							mCurrentPreLoadAppList.addAll(appList);
						} else {
							if (appList.size() >= mPageSize - preLoadSize) {
								for (int i=0; i<mPageSize - preLoadSize; i++) {
									mCurrentAppList.add(appList.get(i));
								}
								for (int i=mPageSize - preLoadSize; i<appList.size(); i++) {
									mCurrentPreLoadAppList.add(appList.get(i));
								}
							} else {
								mCurrentAppList.addAll(appList);
							}
						}
						mListAdapter.notifyDataSetChanged();
						// Reached only when the reply has items; an empty later reply skips the
						// redraw and the footer reset.
						mListView.onLoadComplete();
					}
				}
				
				// The background task iterates this copy while the main thread goes on changing
				// the buffer.
				final ArrayList<IDataItem> preLoadSnapshot = new ArrayList<IDataItem>(mCurrentPreLoadAppList);
				(new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						try {
							int i = 0;
							while (true) {
								if (i < preLoadSnapshot.size()) {
									App item = (App)preLoadSnapshot.get(i);
									preLoadIconCachedDrawable(item.mIconUrl);
									// preload下一个
									// 休眠50ms
									Thread.sleep(50);
									i++;
								} else {
									break;
								}
							}
							
						} catch (Exception e) {
							Log.e("call onCacheSuccess in NewRankMainActivity.java", e.getMessage());
						}
						return null;
					}

				}).execute(new Void[0]);
				// Counts every item received so far for this tab, e.g. 20 shown plus 20 buffered
				// gives an offset of 40 for the next request.
				mCurrentStartIndex = mListAdapter.getCount() + mCurrentPreLoadAppList.size();
				setStartIndexByTabId(tabId, mCurrentStartIndex);
				// An empty buffer after a reply marks the list finished.
				if (mCurrentAppList == null || mCurrentPreLoadAppList.size() == 0) {
					mListView.onLoadFinish();
				}
				break;

			default:
				// Other notify ids go to the base class handling.
				super.onCacheSuccess(notifyID, requestInfo, response);
				break;
			}
		}
	}
	
	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {
		// Failures are routed to the requesting tab the same way as successes.
		int tabId = RequestInfoFactory.getTabIdByRequestInfo(requestInfo);
		if (tabId != -1) {
			mListView = getCurrentListViewByTabId(tabId);
			mCurrentPreLoadAppList = getCurrentPreLoadDataList(tabId);
			mCurrentStartIndex = getStartIndexByTabId(tabId);
			if (notifyID == Constants.CACHE_ID_APP_LIST) {
				// Clearing the flag allows a fresh first-page request from onScrollToTab.
				mFirstPageTabs.remove(tabId);
				// For error code 30002, the list stays loadable while held-back items remain and
				// ends once they are gone. The tab leaves the loading state.
				if (error.getErrorCode() == 30002) {
					if (mCurrentPreLoadAppList.size() != 0) {
						mListView.onLoadComplete();
					} else {
						mListView.onLoadFinish();
					}
					changeContentViewStateByTabId(false, tabId);
				} else {
					// With some pages already loaded, the failure shows in the list footer; on a
					// first-page failure an api-type request replaces the progress view with the
					// full-screen error.
					if (mCurrentStartIndex > 0) {
						mListView.onLoadError();
					} else {
						if (requestInfo.mType == ResType.api) {
							changeNetworkErrorStateByTabId(false, tabId);
						}
					}
				}
			} else {
				// For other notify ids, api-type failures likewise show the full-screen error for
				// the tab.
				if (requestInfo.mType == ResType.api) {
					changeNetworkErrorStateByTabId(false, tabId);
				}
			}
		}
	}

	@Override
	public void doExecutory(int resultCode) {
		if (resultCode == Constants.RESULT_CODE_NETWORK_RETRY) {
			boolean show_banner = getIntent().getBooleanExtra("extra_show_banner", false);
			if (show_banner) {
				setupBannerData();
			}
			int currentTabId = getCurrentTabId();
			String currentTabName = getCurrentTabName();
			mPageSize = getPageSize();
			setupData(currentTabId, currentTabName, getStartIndexByTabId(currentTabId));
		}
	}
	
	public View.OnClickListener mClickListenner = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The error view gives way to the progress view before the request is sent again.
			changeNetworkErrorStateByTabId(true, getCurrentTabId());
			doExecutory(Constants.RESULT_CODE_NETWORK_RETRY);
		}
	};
	
	// 应用 安装、卸载 监听器
	private final SohuApplication.OnAppInstallStateChangeListener mOnInstallStateChangeListener = new SohuApplication.OnAppInstallStateChangeListener() {
		@Override
		public void onChange(boolean isInstall, String packageName, boolean updateChange) {
			// Only install events redraw, and only the adapter for the tab at mCurrentIndex; other
			// tabs are redrawn in onResume or when scrolled to after loading.
			GlobalUtil.logV("call OnAppInstallStateChangeListener in NewRankMainActivity");
			if (isInstall) {
				int tabId = getCurrentTabId();
				mListAdapter = getCurrentListAdapter(tabId);
				mListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	/*--------------------------------滚动监听-------------------------------------------------*/
	private AbsListView.OnScrollListener mAllScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// While the list moves, the adapter is told it is scrolling and mInScroll is set. On
			// idle both are cleared and any queued MSG_ICON_READY is replaced by a single
			// immediate one, so at most one is pending.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mAllAdapter.setScrollState(true);
				mInScroll = true;
			} else {
				mAllAdapter.setScrollState(false);
				mInScroll = false;
				mListHandler.removeMessages(Constants.MSG_ICON_READY);
				mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
			}
		}

		// Scroll position is not tracked here; end-of-list loading comes from the load-more
		// listener.
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	};
	private AbsListView.OnScrollListener mAppScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mAppAdapter.setScrollState(true);
				mInScroll = true;
			} else {
				mAppAdapter.setScrollState(false);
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
	private AbsListView.OnScrollListener mGameScrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mGameAdapter.setScrollState(true);
				mInScroll = true;
			} else {
				mGameAdapter.setScrollState(false);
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

}
