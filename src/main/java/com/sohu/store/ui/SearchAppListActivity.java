/*
 * Shows paged app search results. A "sohu.intent.action.SEARCH" broadcast resets the paging state
 * and registers a request with mCacheManager. onCacheSuccess then either builds a new
 * AppListAdapter or appends to the current one, moves mStartIndex to the adapter's count and
 * decides whether the last page has been reached. setupData only requests while mReachEnd is
 * false, so a new query must clear it first. Back, the return text, or a pause that is not caused
 * by opening an app detail asks the parent SearchMainActivity to switch to its first tab.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.ui.dialog.WarnDialog;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;

import java.util.ArrayList;

/**
 * 搜索APP列表Activity
 */
public final class SearchAppListActivity extends AbsEnhanceListActivity {

	/**
	 * Intent extra key; SearchMainActivity puts true under it when it builds the result tab.
	 */
	public static final String LOAD_MORE = "load_mose";
	/**
	 * Static flag read by onCacheSuccess: while false, each response replaces the list instead of
	 * being appended to it; the code in this class only ever sets it to false.
	 */
	public static boolean isLoadMore = false;
	/** 记录上一页位置 */
	private int mStartIndex;
	/**
	 * Reread from getPageSize before each request, and compared with the size of the returned page
	 * to detect the last page.
	 */
	private int mPageSize;
	/**
	 * Set once an empty or short page arrives; while true, setupData sends nothing, and only a new
	 * SEARCH broadcast clears it.
	 */
	private boolean mReachEnd;

	/** 搜索的关键词 */
	private String mSearchText;
	/** 搜索的类型 */
	private int mSearchType;
	private TextView mSearchResultTextView;
	/**
	 * Recommendation header inside the list, made visible only when a search returns zero results.
	 */
	private View mRecommendHeaderView;
	/**
	 * True from onResume until an item is clicked; onPause uses it to tell leaving for an app
	 * detail (false) from other pauses (true).
	 */
	private boolean mBackToHotSearch;
	private Handler mHandler = new Handler();
	

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this stays ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_list);

		mPageSize = getPageSize();

		setupViews();

		// Registered here and unregistered in onDestroy; the two calls must stay paired or
		// unregisterReceiver throws.
		registerIntentReceivers();

		// Removed again in onDestroy so the application stops calling back into a destroyed
		// activity.
		getSohuApplication().registerOnAppInstallStateChangeListener(mOnInstallStateChangeListener);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		unregisterIntentReceivers();

		getSohuApplication().removeOnAppInstallStateChangeListener(mOnInstallStateChangeListener);

		super.onDestroy();
	}

	/**
	 * 注册广播监听器
	 */
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("sohu.intent.action.SEARCH");
		registerReceiver(mReceiver, filter);
	}

	/**
	 * 反注册广播监听器
	 */
	private void unregisterIntentReceivers() {
		unregisterReceiver(mReceiver);
	}

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("sohu.intent.action.SEARCH")) {
				mSearchText = intent.getStringExtra("extra_search");
				// A broadcast without a type falls back to Constants.TYPE_SEARCH_KEYWORD.
				mSearchType = intent.getIntExtra("extra_search_type", Constants.TYPE_SEARCH_KEYWORD);
				mSearchResultTextView.setText(null);

				// Restart from the first page; if mReachEnd stayed true from the previous query,
				// setupData would send no request.
				mStartIndex = 0;
				mReachEnd = false;

				// Dropping the adapter makes the next onCacheSuccess take the new-adapter branch,
				// which also rewrites the result count text.
				if (mListAdapter != null) {
					((ArrayAdapter<?>) mListAdapter).clear();
					mListAdapter = null;
				}

				changeContentViewState(true);

				setupData();
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupViews() {
		super.setupViews();
		
		// Taps on empty space broadcast HIDE_KEYBOARD, which SearchMainActivity handles.
		findViewById(R.id.search_list_root).setOnClickListener(mOnClickToHideListener);

		mSearchResultTextView = (TextView) findViewById(R.id.search_result_txt);

		// Header View
		View headerView = LayoutInflater.from(this).inflate(R.layout.list_item_search_header, null);
		mRecommendHeaderView = headerView.findViewById(R.id.header_item);
		// Added as not selectable; the header's data is null, which is why onItemClick checks the
		// item for null.
		mListView.addHeaderView(headerView, null, false);

		findViewById(R.id.return_txt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				backToHotSearch();
			}
		});

		changeContentViewState(true);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupData() {
		if (!mReachEnd) {
			mPageSize = getPageSize();
			RequestInfo requestInfo = RequestInfoFactory.getSearchAppList(this, Constants.TABID_SEARCH,
					getString(R.string.menu_search), mSearchText, mSearchType, mStartIndex, mPageSize);
			// The response comes back to onCacheSuccess or onCacheFailed under CACHE_ID_APP_LIST.
			mCacheManager.register(Constants.CACHE_ID_APP_LIST, requestInfo, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// parent.getAdapter() includes the header row, so position 0 yields the header's null data
		// rather than an App.
		App app = (App) parent.getAdapter().getItem(position);
		if (app != null) {
			// Cleared so the pause caused by opening the detail screen does not switch back to the
			// hot tab.
			mBackToHotSearch = false;
			GlobalUtil.startAppDetailActivity(this, app, Constants.TABID_SEARCH, getString(R.string.menu_search), 0, "", 0, "", Constants.QUERY_CHANNEL_SEARCH);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
		changeNetworkErrorState(true);

		switch (notifyID) {
		case Constants.CACHE_ID_APP_LIST:
			String content = (String) response;
			// val[0] holds the page of items and val[1] the total result count reported by the
			// server.
			Object val[] = ApiParser.getSearchAppList(content, this);

			ArrayList<IDataItem> appList = (ArrayList<IDataItem>) val[0];
			int resultCount = (Integer) val[1];

			if (!isLoadMore) {
				mListAdapter = null;
			}

			changeContentViewState(false);

			if (mListAdapter == null) {
				// No results: marks the end, shows the no-result text and reveals the
				// recommendation header.
				if (resultCount == 0) {
					mReachEnd = true;
					mListView.onLoadFinish(true);
					mSearchResultTextView.setText(getString(R.string.search_no_result));
					mRecommendHeaderView.setVisibility(View.VISIBLE);
				} else {
					mSearchResultTextView.setText(getString(R.string.search_has_result, resultCount));
					mRecommendHeaderView.setVisibility(View.GONE);
					mListView.onLoadComplete();
				}

				mListAdapter = new AppListAdapter(this, appList, mIconLoadCompleteListener, Constants.TABID_SEARCH,
						getString(R.string.menu_search), Constants.TABID_SEARCH_LIST, getString(R.string.menu_search),
						0, "");
				mListView.setAdapter(mListAdapter);
				mListAdapter.notifyDataSetChanged();
			} else {
				// Append branch; an empty or null page adds nothing and leaves the footer state to
				// the checks below.
				if (appList != null && appList.size() > 0) {
					int size = appList.size();
					for (int i = 0; i < size; i++) {
						((ArrayAdapter) mListAdapter).add(appList.get(i));
					}
					mListView.onLoadComplete();
					mListAdapter.notifyDataSetChanged();
				}
			}

			// Next request starts after what is already shown, e.g. 20 items after a first page of
			// 20 makes the next request start at 20.
			mStartIndex = mListAdapter.getCount();

			// A page shorter than mPageSize is the last one, e.g. 7 items with a page size of 20.
			if (appList == null || appList.size() == 0 || appList.size() < mPageSize) {
				mReachEnd = true;
				// Passes true when the whole list fits in one page (7 items, page size 20);
				// otherwise calls the no-argument form (47 items).
				if (mStartIndex < mPageSize) {
					mListView.onLoadFinish(true);
					isLoadMore = false;
				} else {
					mListView.onLoadFinish();
					isLoadMore = false;
				}
			} else {
				// A full first page whose total says nothing remains, e.g. 20 items with
				// resultCount 20, also ends paging and avoids a request for an empty page.
				if (mStartIndex == mPageSize && resultCount <= mPageSize) {
					mReachEnd = true;
					mListView.onLoadFinish(true);
					isLoadMore = false;
				}
			}
			break;

		default:
			super.onCacheSuccess(notifyID, requestInfo, response);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {
		switch (notifyID) {
		case Constants.CACHE_ID_APP_LIST:
			// Error code 30002 only finishes loading; other errors show the inline load error when
			// items are already listed, and otherwise go to the base class.
			if (error.getErrorCode() == 30002) {
				mListView.onLoadFinish();
			} else {
				if (mStartIndex > 0) {
					mListView.onLoadError();
				} else {
					super.onCacheFailed(notifyID, requestInfo, error);
				}
			}
			break;

		default:
			super.onCacheFailed(notifyID, requestInfo, error);
			break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// Reset on every resume so that any later pause not preceded by an item click returns to
		// the hot tab.
		mBackToHotSearch = true;

		if (mListAdapter != null) {
			mListAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (mBackToHotSearch) {
			// Switches 500 ms after pausing through backToHotSearch, which does nothing unless the
			// parent is a SearchMainActivity.
			mHandler.postDelayed(new Runnable() {

				@Override
				public void run() {
					backToHotSearch();
				}
			}, 500);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// Back never finishes this activity itself; it only asks the parent to show tab 0.
		backToHotSearch();
	}

	/**
	 * 下载文件
	 * 
	 * @param  item
	 *            应用程序对象
	 * @param  listener
	 *            文件下载监听器
	 * @param  oneTabId
	 *            一级分类ID
	 * @param  oneTabName
	 *            一级分类名称
	 * @param  twoTabId
	 *            二级分类ID
	 * @param  twoTabName
	 *            二级分类名称
	 */
	@Override
	protected void downloadFile(final App item, final AbsEnhanceActivity.OnDownloadFileListener listener,
			final String oneTabId, final String oneTabName, final String twoTabId, final String twoTabName,
			final String menuId, final String menuName, final int queryChannel) {
		// The confirmation dialog appears only when the no-Wi-Fi warning setting is on and Wi-Fi
		// is unavailable.
		if (mSettingManager.isNoWifiWarnDownload() && !NetworkUtil.isWifiNetworkAvailable(SearchAppListActivity.this)) {
			// Uses the tab host activity as the dialog's context when there is one, falling back
			// to this activity.
			Activity activity = getParent();
			if (activity == null) {
				activity = SearchAppListActivity.this;
			}

			WarnDialog dialog = new WarnDialog(activity);
			dialog.setIcon(R.drawable.ic_dialog_question);
			dialog.setTitle(R.string.dialog_no_wifi_download_title);
			dialog.setMessage(R.string.dialog_no_wifi_download_message);
			dialog.setPositiveButton(R.string.btn_download, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					downloadFileInternal(item, listener, oneTabId, oneTabName, twoTabId, twoTabName, menuId, menuName,
							Constants.QUERY_CHANNEL_SEARCH);
				}
			});
			dialog.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (listener != null) {
						// Cancelling reports id -1 with STATUS_DOWNLOAD_CANCEL so the caller
						// learns that no download started.
						listener.onDownload(-1L, AbsEnhanceActivity.OnDownloadFileListener.STATUS_DOWNLOAD_CANCEL);
					}
				}
			});
			dialog.show();
		} else {
			downloadFileInternal(item, listener, oneTabId, oneTabName, twoTabId, twoTabName, menuId, menuName,
					Constants.QUERY_CHANNEL_SEARCH);
		}
	}

	/**
	 * 切换回热门搜索TAB
	 */
	private void backToHotSearch() {
		final Activity searchActivity = getParent();
		if (searchActivity != null && searchActivity instanceof SearchMainActivity) {
			// Hides the keyboard before switching to tab 0, the hot search tab.
			broadcardHideKeyboard();
			((SearchMainActivity) searchActivity).changeTab(0);
		}
	}
	
	/**
	 * 通知大家隐藏键盘
	 */
	private void broadcardHideKeyboard() {
		final Intent intent = new Intent("sohu.intent.action.HIDE_KEYBOARD");
		sendBroadcast(intent);
	}

	/**
	 * APK安装监听器接口实现
	 */
	private final SohuApplication.OnAppInstallStateChangeListener mOnInstallStateChangeListener = new SohuApplication.OnAppInstallStateChangeListener() {
		@Override
		public void onChange(boolean isInstall, String packageName, boolean updateChange) {
			GlobalUtil.logV("call OnAppInstallStateChangeListener in NewRecommendMainActivity");
			// Refreshes rows only on installs; removals do not redraw the list.
			if (isInstall && mListAdapter != null) {
				mListAdapter.notifyDataSetChanged();
			}
		}
	};
	
	private View.OnClickListener mOnClickToHideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			broadcardHideKeyboard();
		}
	};

}
