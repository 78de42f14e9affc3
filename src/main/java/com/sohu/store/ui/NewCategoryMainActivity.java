/*
 * Shows three category tabs (apps, games, essentials) in a horizontal tab widget, each with its
 * own list, adapter, row list, progress view, error view and row offset, and opens a category's
 * app list when a row is tapped. Showing a tab, loading more rows or tapping the error area calls
 * setupData, which registers a page request with the cache manager. onCacheSuccess and
 * onCacheFailed map the request back to its tab, then append rows, move that tab's offset forward,
 * or show a footer or full-screen error. An offset of 0 means the tab has no rows yet, and
 * mFirstPageTabs keeps one first-page request per tab in flight. Each tab's scroll listener tells
 * its adapter when the list is moving, so icons are looked up without a load listener until
 * scrolling stops.
 */
package com.sohu.store.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.Category;
import com.sohu.store.model.IDataItem;
import com.sohu.store.ui.view.EnhanceListView;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.util.IconCache;

import java.util.ArrayList;
import java.util.HashSet;

public final class NewCategoryMainActivity extends AbsEnhanceListActivity implements
		HorizonScrollTabWidget.OnScrollListenner {

	/**
	 * Notify id for category list requests; onCacheSuccess and onCacheFailed switch on it, and
	 * other ids go to the inherited handling.
	 */
	private final int CACHE_ID_CATEGORY_LIST = 1;
	private final int INDEX_TAB_APP = 0;
	private final int INDEX_TAB_GAME = 1;
	private final int INDEX_TAB_NECESSARY = 2;

	private HorizonScrollTabWidget mTabWidget;
	/**
	 * Tab position last passed to onScrollToTab; getCurrentTabId and getCurrentTabName read it,
	 * while getCurrentListView and the getRequestTwo methods read the widget's own current index.
	 */
	private int mCurrentIndex;
	/**
	 * Scratch value shared by the cache callbacks: the row count after a success, or the failed
	 * tab's offset on a failure.
	 */
	private int mCurrentStartIndex = 0;

	/**
	 * Tab ids whose first-page request from onScrollToTab is in flight.
	 */
	private final HashSet<Integer> mFirstPageTabs = new HashSet<Integer>();
	/**
	 * Rows asked for per request; onCacheSuccess compares a response's size with it to detect the
	 * last page.
	 */
	private int mPageSize;

	/**
	 * Per-tab row offsets, each equal to the number of rows loaded into that tab and sent as the
	 * start index of the next request; accessed by tab id through getStartIndexByTabId and
	 * setStartIndexByTabId.
	 */
	private int mAppStartIndex;
	private int mGameStartIndex;
	private int mNecessaryStartIndex;

	private EnhanceListView mAppListView;
	private CategoryListAdapter mAppAdapter;
	private ArrayList<IDataItem> mAppAppList;
	private EnhanceListView mGameListView;
	private CategoryListAdapter mGameAdapter;
	private ArrayList<IDataItem> mGameAppList;
	private EnhanceListView mNecessaryListView;
	private CategoryListAdapter mNecessaryAdapter;
	private ArrayList<IDataItem> mNecessaryAppList;
	private ArrayList<IDataItem> mCurrentAppList;
	private View mAppProgressView;
	private View mAppFullscreenErrorView;
	private View mGameProgressView;
	private View mGameFullscreenErrorView;
	private View mNecessaryProgressView;
	private View mNecessaryFullscreenErrorView;

	private boolean TAB_CHANGED = false;

	/**
	 * The tab contents must exist before setupViews looks up their lists, and setCurrentTab runs
	 * last so any callback it triggers finds the adapters and page size ready.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.new_activity_manager);

		// 初始化TabWidget相关的
		mTabWidget = (HorizonScrollTabWidget) findViewById(R.id.horizon_scroll_tab_widget);
		mTabWidget.initTabViews(getResources().getStringArray(R.array.tab_category));
		mTabWidget.setOnScrollListenner(this);

		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_APP);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_GAME);
		mTabWidget.setContentViewToTab(R.layout.activity_list, INDEX_TAB_NECESSARY);

		this.setupViews();

		mPageSize = this.getPageSize();

		this.mTabWidget.setCurrentTab(INDEX_TAB_APP);
	}

	/**
	 * Redraws every tab's rows on return to the activity; null checks guard adapters not yet
	 * built.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (this.mAppAdapter != null) {
			this.mAppAdapter.notifyDataSetChanged();
		}
		if (this.mGameAdapter != null) {
			this.mGameAdapter.notifyDataSetChanged();
		}
		if (this.mNecessaryAdapter != null) {
			this.mNecessaryAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onScrollToTab(int index) {
		TAB_CHANGED = true;
		int currentTabId = getTabIdByIndex(index);
		String currentTabName = getTabNameByIndex(index);
		int currentStartIndex = getStartIndexByTabId(currentTabId);

		mCurrentIndex = index;

		// Points the inherited mListAdapter at the shown tab so the redraw below, and later
		// inherited use, act on that tab.
		mListAdapter = getCurrentListAdapter(getTabIdByIndex(index));

		// A start index of 0 means the tab has no loaded rows yet, so it fetches the first page.
		// Otherwise the rows are only redrawn. An empty first response also leaves the index at 0,
		// so that tab refetches each time it is shown again, unless that request is on its way.
		if (currentStartIndex == 0 && mFirstPageTabs.add(currentTabId)) {
			setupData(currentTabId, currentTabName);
		} else
			mListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		this.setUpAppViews();
		this.setUpGameViews();
		this.setUpNecessaryViews();

	}

	public int getCurrentIndex() {
		return this.mCurrentIndex;
	}

	private int getCurrentTabId() {
		return getTabIdByIndex(mCurrentIndex);
	}

	private String getCurrentTabName() {
		return getTabNameByIndex(mCurrentIndex);
	}

	/**
	 * Maps a tab position (0, 1, 2) to its tab id constant; any other position gives -1, which
	 * onCacheSuccess and onCacheFailed treat as "no tab" and ignore.
	 */
	public int getTabIdByIndex(int index) {
		int tabId = -1;
		switch (index) {
			case INDEX_TAB_APP:
				tabId = Constants.TABID_CAT_APP;
				break;
			case INDEX_TAB_GAME:
				tabId = Constants.TABID_CAT_GAME;
				break;
			case INDEX_TAB_NECESSARY:
				tabId = Constants.TABID_CAT_NECESSARY;
				break;
			default:
				break;
		}
		return tabId;
	}

	public String getTabNameByIndex(int index) {
		String tabName = "";
		switch (index) {
			case INDEX_TAB_APP:
				tabName = getString(R.string.menu_cat_app);
				break;
			case INDEX_TAB_GAME:
				tabName = getString(R.string.menu_cat_game);
				break;
			case INDEX_TAB_NECESSARY:
				tabName = getString(R.string.menu_cat_necessary);
				break;
			default:
				break;
		}
		return tabName;
	}

	/**
	 * Same mapping as getTabIdByIndex, but taken from the widget's current position; onItemClick
	 * uses it to fill the second-level tab extras.
	 */
	public int getRequestTwoTabId(HorizonScrollTabWidget tabWidget) {
		int tabIndex = tabWidget.getCurrentTabIndex();
		int tabId = -1;
		switch (tabIndex) {
			case INDEX_TAB_APP:
				tabId = Constants.TABID_CAT_APP;
				break;
			case INDEX_TAB_GAME:
				tabId = Constants.TABID_CAT_GAME;
				break;
			case INDEX_TAB_NECESSARY:
				tabId = Constants.TABID_CAT_NECESSARY;
				break;
			default:
				break;
		}
		return tabId;
	}

	public String getRequestTwoTabName(HorizonScrollTabWidget tabWidget) {
		int tabIndex = tabWidget.getCurrentTabIndex();
		String tabName = "";
		switch (tabIndex) {
			case INDEX_TAB_APP:
				tabName = getString(R.string.menu_cat_app);
				break;
			case INDEX_TAB_GAME:
				tabName = getString(R.string.menu_cat_game);
				break;
			case INDEX_TAB_NECESSARY:
				tabName = getString(R.string.menu_cat_necessary);
				break;
			default:
				break;
		}
		return tabName;
	}

	public EnhanceListView getCurrentListViewByTabId(int tabId) {
		EnhanceListView listView = null;
		switch (tabId) {
			case Constants.TABID_CAT_APP:
				listView = mAppListView;
				break;
			case Constants.TABID_CAT_GAME:
				listView = mGameListView;
				break;
			case Constants.TABID_CAT_NECESSARY:
				listView = mNecessaryListView;
				break;
			default:
				break;
		}
		return listView;

	}

	/**
	 * Uses the widget's current position rather than mCurrentIndex; returns null for an unknown
	 * position.
	 */
	public EnhanceListView getCurrentListView() {
		int index = mTabWidget.getCurrentTabIndex();
		EnhanceListView listView = null;
		switch (index) {
			case INDEX_TAB_APP:
				listView = mAppListView;
				break;
			case INDEX_TAB_GAME:
				listView = mGameListView;
				break;
			case INDEX_TAB_NECESSARY:
				listView = mNecessaryListView;
				break;
			default:
				break;
		}
		return listView;

	}

	public View getProgressViewByTabId(int tabId) {
		View progressView = null;
		switch (tabId) {
			case Constants.TABID_CAT_APP:
				progressView = mAppProgressView;
				break;
			case Constants.TABID_CAT_GAME:
				progressView = mGameProgressView;
				break;
			case Constants.TABID_CAT_NECESSARY:
				progressView = mNecessaryProgressView;
				break;
			default:
				break;
		}
		return progressView;
	}

	public View getFullscreenErrorViewByTabId(int tabId) {
		View errorView = null;
		switch (tabId) {
			case Constants.TABID_CAT_APP:
				errorView = mAppFullscreenErrorView;
				break;
			case Constants.TABID_CAT_GAME:
				errorView = mGameFullscreenErrorView;
				break;
			case Constants.TABID_CAT_NECESSARY:
				errorView = mNecessaryFullscreenErrorView;
				break;
			default:
				break;
		}
		return errorView;
	}

	/**
	 * Unknown tab ids are ignored, and getStartIndexByTabId returns 0 for them.
	 */
	public void setStartIndexByTabId(int tabId, int startIndex) {
		switch (tabId) {
			case Constants.TABID_CAT_APP:
				mAppStartIndex = startIndex;
				break;
			case Constants.TABID_CAT_GAME:
				mGameStartIndex = startIndex;
				break;
			case Constants.TABID_CAT_NECESSARY:
				mNecessaryStartIndex = startIndex;
				break;
			default:
				break;
		}
	}

	public int getStartIndexByTabId(int tabId) {
		int startIndex = 0;
		switch (tabId) {
			case Constants.TABID_CAT_APP:
				startIndex = mAppStartIndex;
				break;
			case Constants.TABID_CAT_GAME:
				startIndex = mGameStartIndex;
				break;
			case Constants.TABID_CAT_NECESSARY:
				startIndex = mNecessaryStartIndex;
				break;
			default:
				break;
		}
		return startIndex;
	}

	public ArrayList<IDataItem> getCurrentDataList(int tabId) {
		ArrayList<IDataItem> list = null;
		switch (tabId) {
			case Constants.TABID_CAT_APP:
				list = mAppAppList;
				break;
			case Constants.TABID_CAT_GAME:
				list = mGameAppList;
				break;
			case Constants.TABID_CAT_NECESSARY:
				list = mNecessaryAppList;
				break;
			default:
				break;
		}
		return list;
	}

	public CategoryListAdapter getCurrentListAdapter(int tabId) {
		CategoryListAdapter adapter = null;
		switch (tabId) {
			case Constants.TABID_CAT_APP:
				adapter = mAppAdapter;
				break;
			case Constants.TABID_CAT_GAME:
				adapter = mGameAdapter;
				break;
			case Constants.TABID_CAT_NECESSARY:
				adapter = mNecessaryAdapter;
				break;
			default:
				break;
		}
		return adapter;
	}

	/**
	 * isLoading true shows the progress view and hides the list; false does the reverse. The
	 * full-screen error view is left as it is.
	 */
	protected void changeContentViewStateByTabId(boolean isLoading, int tabId) {
		View progressView = this.getProgressViewByTabId(tabId);
		EnhanceListView listView = this.getCurrentListViewByTabId(tabId);
		if (isLoading) {
			if (progressView != null) {
				FuncGuide.show(progressView);
			}

			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		} else {
			if (progressView != null) {
				FuncGuide.hide(progressView);
			}

			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * isLoading true hides the error view and shows progress (the retry path); false shows the
	 * error view and hides progress. The list is hidden in both cases.
	 */
	protected void changeNetworkErrorStateByTabId(boolean isLoading, int tabId) {
		View progressView = this.getProgressViewByTabId(tabId);
		View errorView = this.getFullscreenErrorViewByTabId(tabId);
		EnhanceListView listView = this.getCurrentListViewByTabId(tabId);
		if (isLoading) {
			if (errorView != null) {
				errorView.setVisibility(View.GONE);
			}

			if (progressView != null) {
				FuncGuide.show(progressView);
			}

			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		} else {
			if (errorView != null) {
				errorView.setVisibility(View.VISIBLE);
			}

			if (progressView != null) {
				FuncGuide.hide(progressView);
			}

			if (listView != null) {
				listView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Requests the tab's next page, starting at its stored offset, so the same method serves the
	 * first page, load-more and retry. Results arrive in onCacheSuccess or onCacheFailed under
	 * CACHE_ID_CATEGORY_LIST.
	 */
	protected void setupData(int tabId, String tabName) {

		// Reads the page size again on each request so onCacheSuccess compares against the same
		// value that was sent.
		mPageSize = this.getPageSize();
		RequestInfo requestInfo = RequestInfoFactory.getAppListRequest(this,
				Constants.TABID_CAT, getString(R.string.menu_category), tabId, tabName, 0,
				"", getStartIndexByTabId(tabId), mPageSize);
		mCacheManager.register(CACHE_ID_CATEGORY_LIST, requestInfo, this);
	}

	private void setUpAppViews() {

		// add list views
		mAppListView = (EnhanceListView) this.mTabWidget.getTabContentByIndex(INDEX_TAB_APP)
				.findViewById(android.R.id.list);
		mAppListView.setOnItemClickListener(this);
		mAppListView.setOnScrollListener(mAppScrollListener);
		mAppListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				// If the launching intent set the "load_mose" extra, sets the static flag on
				// SearchAppListActivity before the next page is requested.
				boolean isLoadMore = getIntent().getBooleanExtra("load_mose", false);
				if (isLoadMore) {
					SearchAppListActivity.isLoadMore = true;
				}

				setupData(Constants.TABID_CAT_APP, getString(R.string.menu_cat_app));
			}
		});

		// add status and hint views
		mAppProgressView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_APP).findViewById(
				R.id.func_guide_frame);
		mAppFullscreenErrorView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_APP).findViewById(
				R.id.fullscreen_error_area);
		// Looks up the same view as mAppFullscreenErrorView; tapping it retries the current tab
		// through mClickListenner.
		View errorView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_APP).findViewById(
				R.id.fullscreen_error_area);
		if (errorView != null) {
			errorView.setOnClickListener(mClickListenner);
		}

		// The adapter wraps this same list object, so rows appended to it in onCacheSuccess show
		// once the adapter is notified.
		mAppAppList = new ArrayList<IDataItem>();
		mAppAdapter = new CategoryListAdapter(this, mAppAppList, mIconLoadCompleteListener);
		mAppListView.setAdapter(mAppAdapter);

		// Each tab starts in its loading state, with progress shown and the list hidden, until its
		// first response arrives.
		this.changeContentViewStateByTabId(true, Constants.TABID_CAT_APP);
	}

	/**
	 * Game tab setup, built the same way as the app tab: list, load-more request, adapter over a
	 * fresh row list, progress and error views, then the loading state.
	 */
	private void setUpGameViews() {
		// add list views
		mGameListView = (EnhanceListView) this.mTabWidget.getTabContentByIndex(INDEX_TAB_GAME)
				.findViewById(android.R.id.list);
		mGameListView.setOnItemClickListener(this);
		mGameListView.setOnScrollListener(mGameScrollListener);
		mGameListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				boolean isLoadMore = getIntent().getBooleanExtra("load_mose", false);
				if (isLoadMore) {
					SearchAppListActivity.isLoadMore = true;
				}
				setupData(Constants.TABID_CAT_GAME, getString(R.string.menu_cat_game));
			}
		});

		mGameAppList = new ArrayList<IDataItem>();
		mGameAdapter = new CategoryListAdapter(this, mGameAppList, mIconLoadCompleteListener);
		mGameListView.setAdapter(mGameAdapter);

		// add status and hint views
		mGameProgressView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_GAME).findViewById(
				R.id.func_guide_frame);
		mGameFullscreenErrorView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_GAME)
				.findViewById(R.id.fullscreen_error_area);
		View errorView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_GAME).findViewById(
				R.id.fullscreen_error_area);
		if (errorView != null) {
			errorView.setOnClickListener(mClickListenner);
		}

		this.changeContentViewStateByTabId(true, Constants.TABID_CAT_GAME);
	}

	/**
	 * Essentials tab setup, built the same way as the other two tabs.
	 */
	private void setUpNecessaryViews() {
		// add list views
		mNecessaryListView = (EnhanceListView) this.mTabWidget
				.getTabContentByIndex(INDEX_TAB_NECESSARY).findViewById(android.R.id.list);
		mNecessaryListView.setOnItemClickListener(this);
		mNecessaryListView.setOnScrollListener(mNecessaryScrollListener);
		mNecessaryListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {

			@Override
			public void onLoadMore() {
				boolean isLoadMore = getIntent().getBooleanExtra("load_mose", false);
				if (isLoadMore) {
					SearchAppListActivity.isLoadMore = true;
				}
				setupData(Constants.TABID_CAT_NECESSARY, getString(R.string.menu_cat_necessary));
			}
		});

		mNecessaryAppList = new ArrayList<IDataItem>();
		mNecessaryAdapter = new CategoryListAdapter(this, mNecessaryAppList,
				mIconLoadCompleteListener);
		mNecessaryListView.setAdapter(mNecessaryAdapter);

		// add status and hint views
		mNecessaryProgressView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_NECESSARY)
				.findViewById(R.id.func_guide_frame);
		mNecessaryFullscreenErrorView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_NECESSARY)
				.findViewById(R.id.fullscreen_error_area);
		View errorView = this.mTabWidget.getTabContentByIndex(INDEX_TAB_NECESSARY).findViewById(
				R.id.fullscreen_error_area);
		if (errorView != null) {
			errorView.setOnClickListener(mClickListenner);
		}

		this.changeContentViewStateByTabId(true, Constants.TABID_CAT_NECESSARY);
	}

	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {

		// Finds the owning tab from the request itself, because several tabs' requests can be in
		// flight at once and the shown tab may have changed.
		int tabId = RequestInfoFactory.getTabIdByRequestInfo(requestInfo);
		if (tabId == -1)
			return;
		mListAdapter = getCurrentListAdapter(tabId);
		mListView = this.getCurrentListViewByTabId(tabId);
		ArrayList<IDataItem> list = this.getCurrentDataList(tabId);
		switch (notifyID) {
			case CACHE_ID_CATEGORY_LIST:
				// Clears the in-flight mark so onScrollToTab can refetch this tab if it is still
				// empty.
				mFirstPageTabs.remove(tabId);
				ArrayList<IDataItem> tempAppList = ApiParser.getCategoryList((String) response, this);

				if (tempAppList != null && tempAppList.size() > 0) {
					// Only a non-empty page changes the rows; an empty or unparsable response
					// leaves them and the offset unchanged.
					list.addAll(tempAppList);
					mListView.onLoadComplete();
					mListAdapter.notifyDataSetChanged();
				}

				this.changeContentViewStateByTabId(false, tabId);
				// The new offset is the tab's total row count. Example: with page size 20, a first
				// page of 20 rows gives offset 20, the next request starts at 20, and a second
				// page of 7 gives 27.
				mCurrentStartIndex = mListAdapter.getCount();
				this.setStartIndexByTabId(tabId, mCurrentStartIndex);

				// A page shorter than mPageSize, or empty, is taken as the last one, so load-more
				// stops; in the example above, 7 < 20 ends paging.
				if (tempAppList == null || tempAppList.size() == 0 || tempAppList.size() < mPageSize) {
					mListView.onLoadFinish();
				}
				break;
			default:
				super.onCacheSuccess(notifyID, requestInfo, response);
				break;
		}
	}

	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {

		int tabId = RequestInfoFactory.getTabIdByRequestInfo(requestInfo);
		if (tabId == -1)
			return;
		mListView = this.getCurrentListViewByTabId(tabId);
		// A positive offset means the tab already shows rows, which picks the footer error over
		// the full-screen one.
		mCurrentStartIndex = this.getStartIndexByTabId(tabId);

		switch (notifyID) {
			case CACHE_ID_CATEGORY_LIST:
				mFirstPageTabs.remove(tabId);
				// Error code 30002 ends paging and leaves the loading state, and the rows already
				// loaded stay visible.
				if (error.getErrorCode() == 30002) {
					this.mListView.onLoadFinish();
					this.changeContentViewStateByTabId(false, tabId);
				} else if (mCurrentStartIndex > 0) {
					// Rows already shown stay visible and only the list's load-more footer reports
					// the error.
					this.mListView.onLoadError();
				} else {
					// Nothing is loaded yet, so the full-screen error with its retry tap replaces
					// the progress view.
					this.changeNetworkErrorStateByTabId(false, tabId);
				}
				break;
			default:
				this.changeNetworkErrorStateByTabId(false, tabId);
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Rows are treated as Category items; a null item does nothing.
		Category data = (Category) parent.getAdapter().getItem(position);
		if (data != null) {

			Intent intent = new Intent(this, AppListActivity.class);
			intent.putExtra("extra_onetabid", Constants.TABID_CAT);
			intent.putExtra("extra_onetabname", getString(R.string.menu_category));
			// Passes the category tab the user is on and the tapped category's id and name to
			// AppListActivity.
			intent.putExtra("extra_twotabid", this.getRequestTwoTabId(mTabWidget));
			intent.putExtra("extra_twotabname", this.getRequestTwoTabName(mTabWidget));
			intent.putExtra("extra_menuid", data.mId);
			intent.putExtra("extra_menuname", data.mName);
			intent.putExtra("extra_show_header", true);
			intent.putExtra("extra_title", data.mName);
			intent.putExtra("extra_is_category", true);
			this.startActivity(intent);

		}
	}

	/**
	 * Caches a row's child views in its tag so reused rows skip findViewById.
	 */
	private static class ViewHolder {
		ImageView iconImageView;
		TextView titleTextView;
		TextView descriptionView;
	}

	/**
	 * List adapter for the category tabs.
	 */
	public class CategoryListAdapter extends ArrayAdapter<IDataItem> {
		private ArrayList<IDataItem> mItems;
		private LayoutInflater mLayoutInflater;
		private IconCache.OnIconLoadCompleteListener mIconListener;
		private Drawable mDefaultDrawable;
		/**
		 * True while the list is moving; getView then looks up icons without the load listener.
		 */
		private boolean SCROLLING = false;

		public CategoryListAdapter(Context context, ArrayList<IDataItem> items,
				IconCache.OnIconLoadCompleteListener listener) {
			super(context, 0, items);
			// Adapter-level change notices are turned off; rows are added straight to the shared
			// list and the owner calls notifyDataSetChanged itself.
			this.setNotifyOnChange(false);
			mItems = items;
			mIconListener = listener;
			mLayoutInflater = LayoutInflater.from(context);
			mDefaultDrawable = context.getResources().getDrawable(R.drawable.ic_default);
		}

		/**
		 * Called by the tab's scroll listener when the list starts moving.
		 */
		public void setScrollState(boolean scrolling) {
			SCROLLING = scrolling;
		}

		@Override
		public void notifyDataSetChanged() {
			// Any redraw ends scroll mode, so the rows drawn next use the listener lookup.
			if (SCROLLING)
				SCROLLING = false;

			super.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			// Counts the shared list directly, so appended rows are included at once.
			return mItems == null ? 0 : mItems.size();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder vHolder;
			// Inflates and fills a holder only for new rows; reused rows take their holder from
			// the tag.
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.list_item_category, null);

				vHolder = new ViewHolder();
				vHolder.iconImageView = (ImageView) convertView.findViewById(R.id.icon);
				vHolder.titleTextView = (TextView) convertView.findViewById(R.id.title);
				vHolder.descriptionView = (TextView) convertView.findViewById(R.id.description);
				convertView.setTag(vHolder);
			} else {
				vHolder = (ViewHolder) convertView.getTag();
			}

			// Alternates two background selectors by position parity, so even and odd rows differ.
			if (position % 2 == 0) {
				convertView.setBackgroundResource(R.drawable.list_item_bg_event_selector);
			} else {
				convertView.setBackgroundResource(R.drawable.list_item_bg_odd_selector);
			}

			Category item = (Category) getItem(position);
			Drawable icon;
			// While scrolling, only the one-argument IconCache lookup runs; once idle,
			// getIconCachedDrawable passes mIconListener so a finished load can refresh the list.
			if (SCROLLING) {
				icon = IconCache.get(item.mIconUrl);
			} else {
				icon = getIconCachedDrawable(item.mIconUrl);
			}
			if (icon == null) {
				vHolder.iconImageView.setImageDrawable(mDefaultDrawable);
				// Clears the callback that setImageDrawable set, so the shared default drawable
				// keeps no reference to the last ImageView it was shown in.
				mDefaultDrawable.setCallback(null);
			} else {
				vHolder.iconImageView.setImageDrawable(icon);
				icon.setCallback(null);
			}

			vHolder.titleTextView.setText(item.mName);
			vHolder.descriptionView.setText(item.mDescription);

			return convertView;
		}

		/**
		 * An empty or null icon URL gives null, which getView draws as the default icon.
		 */
		public Drawable getIconCachedDrawable(String iconUrl) {
			return TextUtils.isEmpty(iconUrl) ? null : IconCache.get(getContext()
					.getApplicationContext(), iconUrl, mIconListener, true);
		}

	}

	/**
	 * Tapping a full-screen error area switches the current tab back to its loading state, then
	 * retries.
	 */
	public View.OnClickListener mClickListenner = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// Uses mCurrentIndex, the tab last shown through onScrollToTab.
			changeNetworkErrorStateByTabId(true, getCurrentTabId());
			doExecutory(Constants.RESULT_CODE_NETWORK_RETRY);
		}
	};

	/**
	 * Only the network-retry code acts; it re-requests the current tab from its stored offset,
	 * which is 0 if no rows have loaded yet.
	 */
	@Override
	public void doExecutory(int executoryWay) {
		switch (executoryWay) {
			case Constants.RESULT_CODE_NETWORK_RETRY:
				int tabId = this.getCurrentTabId();
				String tabName = this.getCurrentTabName();
				setupData(tabId, tabName);
				break;
			default:
				break;
		}
	}

	// add scrolling flag
	private AbsListView.OnScrollListener mAppScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Any moving state, such as touch scrolling or fling, sets both the inherited
			// mInScroll flag and the adapter's scroll mode.
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mInScroll = true;
				mAppAdapter.setScrollState(true);
			} else {
				mInScroll = false;
				// When the list stops, notifyDataSetChanged clears scroll mode and redraws, so
				// visible rows fetch their icons with the listener.
				mAppAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	/**
	 * Scroll handling for the game tab, the same as for the app tab.
	 */
	private AbsListView.OnScrollListener mGameScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mInScroll = true;
				mGameAdapter.setScrollState(true);
			} else {
				mInScroll = false;
				mGameAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

	/**
	 * Scroll handling for the essentials tab, the same as for the app tab.
	 */
	private AbsListView.OnScrollListener mNecessaryScrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				mInScroll = true;
				mNecessaryAdapter.setScrollState(true);
			} else {
				mInScroll = false;
				mNecessaryAdapter.notifyDataSetChanged();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
				int totalItemCount) {
		}
	};

}
