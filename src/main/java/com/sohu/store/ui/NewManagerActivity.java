/*
 * Runs a three-tab management screen: a downloads tab, an updates tab and a "more" tab. The
 * downloads tab has an expandable list. Its first group is fed by a download cursor, and its
 * second group is filled by a background scan of APK files whose ratings are then fetched through
 * the cache manager. The updates tab shows apps with newer versions, either fetched by a cache
 * request or copied from the application object. The "more" tab shows counters and links to other
 * screens. Worker threads and cache callbacks hand results to the UI through three Handlers
 * (mDownloadHandler, mHandler, mManagerHandler). Receivers and install-state listeners registered
 * in onCreate are removed in onDestroy.
 */
package com.sohu.store.ui;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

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
import com.sohu.store.download.Ignores;
import com.sohu.store.model.App;
import com.sohu.store.model.Group;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.ui.dialog.SelectChoiceDialog;
import com.sohu.store.ui.dialog.SingleChoiceDialog;
import com.sohu.store.ui.download.DownloadGroupAdapter;
import com.sohu.store.ui.util.ComparatorFactory;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.ui.view.CustomLineTextView;
import com.sohu.store.ui.view.FrameItem;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.ui.view.PinnedExpandableListView;
import com.sohu.store.util.ApkUtil;
import com.sohu.store.util.FileUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.NumberUtil;
import com.sohu.store.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Implements the tab widget's scroll listener so that onScrollToTab can refresh whichever tab
 * comes into view; most shared state lives in fields of the abstract base class.
 */
public final class NewManagerActivity extends AbsManageActivity implements
		HorizonScrollTabWidget.OnScrollListenner {

	private ExpandableListView mDownloadList;
	/**
	 * Always holds exactly two groups once setupDownloadData runs: index 0 is the downloading
	 * group and index 1 the downloaded group, which getDownloadingGroup and getDownloadedGroup
	 * rely on.
	 */
	private ArrayList<Group> mDownloadGroupList;
	/**
	 * Stays null when the download query returns no cursor; haveCursor guards every observer
	 * registration and requery against that case.
	 */
	private Cursor mDownloadingCursor;
	private DownloadManager mDownloadManager;
	/**
	 * Written by DownloadedAppLoadThread and read on the UI thread, so loops that touch it from
	 * the loader or refreshDownloaded lock on the list itself; the downloaded group only receives
	 * a copy of it.
	 */
	private ArrayList<App> mDownloadedAppList;
	protected BaseExpandableListAdapter mDownloadAdapter;
	/**
	 * Holds the most recent long-press dialog, so the download-success receiver can close it when
	 * the finished download is the one it was opened for.
	 */
	private SingleChoiceDialog mDialog;
	private DownloadedAppLoadThread mDownloadedAppLoadThread;
	/**
	 * Becomes true only after the rating request for the scanned files has answered, whether it
	 * succeeded or failed; until then setupDownloadedData rescans instead of just republishing the
	 * list.
	 */
	private boolean mDownloadedLoaded;
	/**
	 * Column indexes are resolved once in setupDownloadingData and reused each time the adapter
	 * moves the shared cursor to a row.
	 */
	private int mIdColumnId;
	private int mTitleColumnId;
	private int mStatusColumnId;
	private ListView mUpdateListView;
	private UpdateListAdapter mUpdateAdapter;
	private ArrayList<App> mUpdateAppList;
	private TextView mTextView;
	private TextView mUpdateNumTextView;
	private ApkLoadThread mApkCountThread;
	private InstalledAppThread mInstalledAppThread;
	private HorizonScrollTabWidget mTabWidget;
	private Comparator<App> mNameComparator;

	private View mUpdateProgressView;
	private View mUpdateFullscreenErrorView;
	private boolean mUpdateLoaded;
	/**
	 * The three tab indexes must match the order in which onCreate attaches content layouts with
	 * setContentViewToTab.
	 */
	private final int INDEX_DOWNLOAD = 0;
	private final int INDEX_UPDATE = 1;
	private final int INDEX_MORE = 2;
	private final int CACHE_ID_UPDATE = 1;
	/**
	 * Both mDownloadHandler and mHandler use this value; they are separate Handler instances, so
	 * the same code cannot trigger the other one's branch.
	 */
	private final int MSG_LOADED = 1;
	private final int MSG_UPDATE_ALL = 101;
	/**
	 * Attached to the downloading cursor in onResume and detached in onPause, so it only updates
	 * group status while the screen is in front.
	 */
	private MyDataSetObserver mDataSetObserver = new MyDataSetObserver();

	/**
	 * When a download succeeds, the downloaded group is put back into the loading state and
	 * emptied at once, so the old list is not shown. Then any dialog opened for that download id
	 * is closed and the file scan is run again.
	 */
	private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			GlobalUtil.logD("receive broadcast:" + intent.getAction());
			if (intent.getAction().equals("sohu.intent.action.DOWNLOAD_SUCCESS")) {
				mDownloadedLoaded = false;
				Group group = getDownloadedGroup();
				group.mStatus = Group.STATUS_LOADING;
				group.mAppList.clear();
				mDownloadAdapter.notifyDataSetChanged();
				// A broadcast without the extra yields -1, which is compared against the dialog's
				// id like any other value.
				long id = intent.getLongExtra("download_id", -1);
				if (mDialog != null && mDialog.getDownloadId() == id) {
					mDialog.dismiss();
				}
				setupDownloadedData();
			}
		}
	};

	/**
	 * Keeps the downloaded group in step with installs. An installed package drops its first
	 * matching file entry, while an uninstall rescans if the provider still has a record. In both
	 * cases the installed-app count on the "more" tab is recomputed.
	 */
	private final SohuApplication.OnAppInstallStateChangeListener mDownloadOnInstallStateChangeListener = new SohuApplication.OnAppInstallStateChangeListener() {

		@Override
		public void onChange(boolean isInstall, String packageName,
				boolean updateChange) {
			if (isInstall) {
				// Linear search by package name that stops at the first match, so only one entry
				// is removed even if two files share the package.
				int i = -1;
				Group group = getDownloadedGroup();
				int index = -1;
				for (App temp : mDownloadedAppList) {
					index++;
					if (packageName.equals(temp.mPackageName)) {
						i = index;
						break;
					}
				}
				if (i != -1) {
					// The group list is cleared and rebuilt from mDownloadedAppList, so the two
					// stay identical after the removal; an emptied list switches the group to its
					// empty state instead of an empty loaded state.
					group.mAppList.clear();
					mDownloadedAppList.remove(i);
					if (mDownloadedAppList.size() == 0) {
						group.mStatus = Group.STATUS_EMPTY;
					} else {
						group.mAppList.addAll(mDownloadedAppList);
					}
					mDownloadAdapter.notifyDataSetChanged();
				}
			} else {
				if (packageName != null) {
					mDownloadedLoaded = false;
					// The rescan is only started when the content provider knows this package, so
					// uninstalls of unrelated apps do not trigger a file scan.
					PackageInfo info = PackageInfo.getPackageInfo(
							getContentResolver(), packageName);
					if (info != null) {
						setupDownloadedData();
					}
				}

			}

			updateInstalledAppCount();
		}
	};
	protected BaseExpandableListAdapter mLocalAdapter;

	/**
	 * Runs on the thread that created the activity and copies mDownloadedAppList into the
	 * downloaded group. It then sets the group to empty or loaded, based on the list's size,
	 * before redrawing.
	 */
	private Handler mDownloadHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADED:
				Group group = getDownloadedGroup();
				group.mAppList.clear();
				group.mAppList.addAll(mDownloadedAppList);
				if (mDownloadedAppList.size() == 0) {
					group.mStatus = Group.STATUS_EMPTY;
				} else {
					group.mStatus = Group.STATUS_LOADED;
				}
				mDownloadAdapter.notifyDataSetChanged();
				break;
			}
		}

	};

	/**
	 * Keeps the "more" tab counters current. A successful download adds one to the APK count and a
	 * delete broadcast subtracts one, without rescanning the disk. Media eject or mount triggers a
	 * full recount, and every action ends by posting a redraw of both counters.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();
			GlobalUtil.logV("receive broadcast in NewManagerActivity:" + action);
			if (TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_SUCCESS")) {
				mApkCount++;
				updateApkViews();
			} else if (TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_FINISH")) {
				if (mUpdateAdapter != null) {
					mUpdateAdapter.notifyDataSetChanged();
				}
			} else if (TextUtils.equals(action, "sohu.intent.action.ACTION_DELETE")) {
				mApkCount--;
				updateApkViews();
			} else if (TextUtils.equals(action, Intent.ACTION_MEDIA_EJECT)) {
				setupMoreAppData();
			} else if (TextUtils.equals(action, Intent.ACTION_MEDIA_MOUNTED)) {
				setupMoreAppData();
			}
			
			mManagerHandler.sendEmptyMessage(UPDATE_MAANGER);
		}

	};

	/**
	 * Any install-state change refreshes the update badge from the application object and reloads
	 * the update list without forcing a network request (bReload false).
	 */
	private final SohuApplication.OnAppInstallStateChangeListener mOnInstallStateChangeListener = new SohuApplication.OnAppInstallStateChangeListener() {

		@Override
		public void onChange(boolean isInstall, String packageName,
				boolean updateChange) {
			GlobalUtil.logV("OnAppInstallStateChangeListener in NewManagerActivity: "
					+ "updateChange= " + updateChange);
			setUpdateNum(getSohuApplication().getUpdateAppSize());
			mUpdateLoaded = false;
			setupUpdateAppData(false);
			
		}
	};

	/**
	 * Order matters here: the tab contents must be attached before any setup method looks up views
	 * inside them, and the update list's comparator must exist before setupUpdateViews may sort
	 * with it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_activity_manager);

		mTabWidget = (HorizonScrollTabWidget) findViewById(R.id.horizon_scroll_tab_widget);
		mTabWidget.setTabText(new int[] {
				R.layout.horizon_scroll_manage_tab_left,
				R.layout.horizon_scroll_manage_tab,
				R.layout.horizon_scroll_manage_tab_right });
        mTabWidget.setOnScrollListenner(this);
		mTabWidget.initTabViews(this.getResources().getStringArray(
				R.array.tab_more_manager));
		mTabWidget.setContentViewToTab(R.layout.activity_expandable_list, 0);
		mTabWidget.setContentViewToTab(R.layout.activity_updatemanage, 1);
		mTabWidget.setContentViewToTab(R.layout.activity_manage_more, 2);
		mTabWidget.setCurrentTab(0);
		setupData();
		// Created before setupUpdateViews, whose call to setupUpdateAppData can sort the cached
		// update list with this comparator straight away.
		mNameComparator = ComparatorFactory.createNameComparator(ComparatorFactory.ORDER_ASC);
		setupViews();
		setupUpdateViews();
		getSohuApplication()
				.registerOnAppInstallStateChangeListener(
						mOnInstallStateChangeListener);
		registerIntentReceivers();

		// The download list must be found before setupDownloadViews and setupDownloadData, which
		// both dereference it.
		mDownloadList = (ExpandableListView) mTabWidget
				.getTabContentByIndex(INDEX_DOWNLOAD).findViewById(
						android.R.id.list);
		mDownloadManager = DownloadManager.getInstance(getApplicationContext());
		// Created before setupDownloadData starts the loader thread, which synchronizes on this
		// list and would otherwise lock on null.
		mDownloadedAppList = new ArrayList<App>();
		setupDownloadViews();
		getSohuApplication()
				.registerOnAppInstallStateChangeListener(
						mDownloadOnInstallStateChangeListener);
		setupDownloadData();
		registerDownloadIntentReceivers();

		seupMoreViews();

	}

	/**
	 * Switching to the downloads tab also points the base class's mAdapter back at the download
	 * adapter; the "more" tab triggers a fresh count of APK files and installed apps each time it
	 * is shown.
	 */
	@Override
	public void onScrollToTab(int tabIndex) {
		switch (tabIndex) {
		case INDEX_DOWNLOAD:
			mAdapter = mDownloadAdapter;
			if (mDownloadAdapter != null) {
				mDownloadAdapter.notifyDataSetChanged();
			}
			break;
		case INDEX_UPDATE:
			if (mUpdateAdapter != null) {
				mUpdateAdapter.notifyDataSetChanged();
			}
			break;
		case INDEX_MORE:
			setupMoreAppData();
			break;
		}

	}

	/**
	 * Coming back from a download notification forces the downloads tab in front. Cursor and
	 * content observers are re-attached and the cursor requeried, so changes made while paused
	 * show up. Downloaded entries whose files have vanished are pruned.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		if (getSohuApplication().isFromDownloadNotification()) {
			getSohuApplication().setFromDownloadNotification(false);
			// Both the tab index and a click on the tab's child view are issued, so the widget's
			// own click handling runs as well as the index change.
			mTabWidget.setCurrentTab(INDEX_DOWNLOAD);
			mTabWidget.getChildAt(INDEX_DOWNLOAD).performClick();
			if (mDownloadAdapter != null) {
				mDownloadAdapter.notifyDataSetChanged();
			}
		}

		if (mUpdateAdapter != null) {
			mUpdateAdapter.notifyDataSetChanged();
		}

		if (haveCursor()) {
			mDownloadingCursor.registerDataSetObserver(mDataSetObserver);
			if (mDownloadAdapter != null) {
				((DownloadGroupAdapter) mDownloadAdapter)
						.registerContentObserver();
			}
			refresh();
		}

		// Pruning is skipped for an empty list, since there is nothing to check against the file
		// system.
		if (mDownloadedAppList != null && mDownloadedAppList.size() > 0) {
			refreshDownloaded();
		}

		if (mCollect != null) {
			mManagerHandler.sendEmptyMessage(COLLECT_UPDATE_MAANGER);
		}
	}

	/**
	 * Mirrors the observer registration in onResume so the cursor and adapter stop reporting
	 * changes while the screen is hidden.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (haveCursor()) {
			mDownloadingCursor.unregisterDataSetObserver(mDataSetObserver);
			if (mDownloadAdapter != null) {
				((DownloadGroupAdapter) mDownloadAdapter)
						.unregisterContentObserver();
			}
		}
	}

	/**
	 * unregisterReceiver removes every filter a receiver was registered with, so the single call
	 * for mReceiver covers both filters added in registerIntentReceivers.
	 */
	@Override
	protected void onDestroy() {
		getSohuApplication().removeOnAppInstallStateChangeListener(
				mOnInstallStateChangeListener);
		unregisterIntentReceivers();

		getSohuApplication().removeOnAppInstallStateChangeListener(
				mDownloadOnInstallStateChangeListener);
		unregisterDownloadIntentReceivers();
		super.onDestroy();
	}

	@Override
	protected void setupData() {
		super.setupData();
	}

	@Override
	protected void setupViews() {
		super.setupViews();
	}
	
	/**
	 * The downloads and "more" tabs both resolve to the download list, and only the updates tab
	 * returns the update list view; changeNetworkErrorState hides whatever view this returns.
	 */
	@Override
	protected View getContentView() {
		return mTabWidget.getCurrentTabIndex() == INDEX_DOWNLOAD ? mDownloadList
				: (mTabWidget.getCurrentTabIndex() == INDEX_UPDATE ? mUpdateListView
						: mDownloadList);
	}

	/**
	 * The downloading group starts as loaded because its rows come straight from the cursor. The
	 * downloaded group starts as loading until the file scan and rating lookup finish.
	 */
	protected void setupDownloadData() {
		mDownloadGroupList = new ArrayList<Group>();
		Group group = new Group();
		group.mTitle = getString(R.string.download_manage_group_downloading);
		group.mStatus = Group.STATUS_LOADED;
		mDownloadGroupList.add(group);

		group = new Group();
		group.mTitle = getString(R.string.download_manage_group_downloaded);
		group.mStatus = Group.STATUS_LOADING;
		mDownloadGroupList.add(group);

		setupDownloadingData();
		setupDownloadedData();
		changeContentViewState(false);
	}

	/**
	 * Sets up the pinned group header, opening app details on a child tap, and a long-press dialog
	 * whose commands depend on the download's state or on the downloaded file.
	 */
	@SuppressWarnings("deprecation")
	protected void setupDownloadViews() {

		View view = LayoutInflater.from(this).inflate(
				R.layout.list_item_group, mDownloadList, false);
		((PinnedExpandableListView) mDownloadList).setPinnedHeaderView(view);
		((PinnedExpandableListView) mDownloadList)
				.setOnPinnedHeaderClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The pinned header belongs to the group of the first visible row, so
						// tapping it collapses that group.
						long elp = mDownloadList
								.getExpandableListPosition(mDownloadList
										.getFirstVisiblePosition());
						int groupPostion = ExpandableListView
								.getPackedPositionGroup(elp);
						mDownloadList.collapseGroup(groupPostion);
					}
				});

		mDownloadList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Group group = (Group) mDownloadAdapter.getGroup(groupPosition);
				// Taps are ignored while a group is loading or empty, since its rows are not real
				// entries then.
				if (group.mStatus == Group.STATUS_LOADED) {
					// Rows in group 0 are cursor rows, so they are identified by download id. Rows
					// in group 1 are App objects held in the group's list.
					if (groupPosition == 0) {
						Long downloadId = mDownloadAdapter.getChildId(
								groupPosition, childPosition);
						// Non-positive child ids do not name a download, so nothing is opened for
						// them.
						if (downloadId > 0) {
							PackageInfo packageInfo = PackageInfo
									.getPackageInfoByDownload(
											getContentResolver(),
											ContentUris.withAppendedId(
													Downloads.CONTENT_URI,
													downloadId));
							if (packageInfo == null) {
								GlobalUtil.shortToast(NewManagerActivity.this,
										R.string.toast_not_app_detail);
							} else {
								App app = new App();
								app.mPackageName = packageInfo.getPackageName();
								app.mName = packageInfo.getAppName();
								app.mId = packageInfo.getAppId();
								app.mVersionCode = packageInfo.getVerCode();
								GlobalUtil.startAppDetailActivity(
										NewManagerActivity.this, app,
										Constants.TABID_MANAGE,
										getString(R.string.menu_manager),
										Constants.TABID_MANAGE_DOWNLOAD,
										getString(R.string.menu_download_manage),
										0, "",
										Constants.QUERY_CHANNEL_NORMAL);
							}
						}
					} else {
						App app = group.mAppList.get(childPosition);
						// The provider record, when present, supplies the store id and rating that
						// a scanned APK file cannot provide.
						PackageInfo info = PackageInfo.getPackageInfo(
								getContentResolver(), app.mPackageName,
								app.mVersionCode);
						if (info != null) {
							app.mId = info.getAppId();
							app.mRating = info.getAppRating();
						}
						if (app != null) {
							GlobalUtil.startAppDetailActivity(
									NewManagerActivity.this, app,
									Constants.TABID_MANAGE,
									getString(R.string.menu_manager),
									Constants.TABID_MANAGE_DOWNLOAD,
									getString(R.string.menu_download_manage),
									0, "",
									Constants.QUERY_CHANNEL_NORMAL);
						}
					}

				}
				return true;
			}
		});

		mDownloadList.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// mInScroll is true for both touch scrolling and fling and false only once the
				// list is idle.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					mInScroll = true;
				} else {
					mInScroll = false;
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}
		});

		mDownloadList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> p, View v,
					int position, long id) {
				ExpandableListView l = (ExpandableListView) p;
				// getPackedPositionChild returns -1 for a group header, so a long press on a
				// header is left unhandled and returns false.
				final int childPosition = ExpandableListView
						.getPackedPositionChild(l
								.getExpandableListPosition(position));

				if (childPosition == -1) {
					return false;
				}

				int groupPosition = ExpandableListView
						.getPackedPositionGroup(l
								.getExpandableListPosition(position));
				if (groupPosition == 0) {
					// Moves the adapter's shared cursor onto this row; the column reads below
					// depend on that position, and nothing happens if the move fails.
					boolean bMoved = ((DownloadGroupAdapter) mDownloadAdapter)
							.moveCursorToChildPosition(groupPosition,
									childPosition);
					if (bMoved) {
						final long downloadId = mDownloadingCursor
								.getLong(mIdColumnId);
						final String title = mDownloadingCursor
								.getString(mTitleColumnId);
						int status = mDownloadingCursor
								.getInt(mStatusColumnId);
						int items = -1;
						// cmds runs parallel to the chosen string array, so the tapped item index
						// picks the command. Running and queued downloads offer pause, failed ones
						// restart, and any other status is offered a start; delete and detail are
						// always the second and third choices.
						final int[] cmds;
						// command codes: 2130706439 pause, 2130706440 resume,
						// 2130706441 restart, 2130706434 delete, 2130706433 detail
						if (DownloadManager.isDownloadRunning(status)) {
							items = R.array.dialog_download_downloading;
							cmds = new int[] { Constants.CMD_DOWNLOAD_PAUSE, Constants.CMD_DELETE, Constants.CMD_DETAIL };
						} else if (DownloadManager.isDownloadError(status)) {
							items = R.array.dialog_download_error;
							cmds = new int[] { Constants.CMD_DOWNLOAD_RESTART, Constants.CMD_DELETE, Constants.CMD_DETAIL };
						} else if (DownloadManager.isDownloadQueue(status)) {
							items = R.array.dialog_download_queue;
							cmds = new int[] { Constants.CMD_DOWNLOAD_PAUSE, Constants.CMD_DELETE, Constants.CMD_DETAIL };
						} else {
							items = R.array.dialog_download_pause;
							cmds = new int[] { Constants.CMD_DOWNLOAD_START, Constants.CMD_DELETE, Constants.CMD_DETAIL };
						}
						if (items != -1) {
							// The dialog is built on the parent activity rather than on this one.
							mDialog = new SingleChoiceDialog(NewManagerActivity.this.getParent());
							mDialog.setTitle(title);
							mDialog.setDownloadId(downloadId);
							mDialog.setItems(items,
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											// which is the index of the tapped item, so the array
											// resource and cmds must keep the same order and
											// length.
											int cmd = cmds[which];
											PackageInfo packageInfo = PackageInfo
													.getPackageInfoByDownload(
															getContentResolver(),
															ContentUris
																	.withAppendedId(
																			Downloads.CONTENT_URI,
																			downloadId));
											// Every command needs the provider record for this
											// download; when the provider has none, the tap does
											// nothing.
											if (packageInfo != null) {
												if (cmd == Constants.CMD_DOWNLOAD_START) {
													packageInfo
															.resumeDownload(
																	NewManagerActivity.this,
																	downloadId);
												} else if (cmd == Constants.CMD_DOWNLOAD_RESTART) {
													packageInfo
															.restartDownload(
																	NewManagerActivity.this,
																	downloadId);
												} else if (cmd == Constants.CMD_DOWNLOAD_PAUSE) {
													packageInfo
															.pauseDownload(
																	NewManagerActivity.this,
																	downloadId);
												}

												else if (cmd == Constants.CMD_DELETE) {
													deleteDownloadingListApkFile(
															title, downloadId);
												} else if (cmd == Constants.CMD_DETAIL) {
													App app = new App();
													app.mPackageName = packageInfo
															.getPackageName();
													app.mName = packageInfo
															.getAppName();
													app.mId = packageInfo
															.getAppId();
													app.mVersionCode = packageInfo
															.getVerCode();
													GlobalUtil
															.startAppDetailActivity(
																	NewManagerActivity.this,
																	app,
																	Constants.TABID_MANAGE,
																	getString(R.string.menu_manager),
																	Constants.TABID_MANAGE_DOWNLOAD,
																	getString(R.string.menu_download_manage),
																	0,
																	"",
																	Constants.QUERY_CHANNEL_NORMAL);
												}

											}
										}
									});
							mDialog.show();
						}
					}
				} else {
					// Downloaded rows come from the group's App list, so a null child means the
					// position no longer maps to an entry.
					final App app = (App) mDownloadAdapter.getChild(
							groupPosition, childPosition);
					if (app == null) {
						return false;
					}

					int items = R.array.dialog_downloaded;
					mDialog = new SingleChoiceDialog(NewManagerActivity.this.getParent());
					mDialog.setTitle(app.mName);
					// install, delete, detail
					final int[] cmds = new int[] { Constants.CMD_INSTALL, Constants.CMD_DELETE, Constants.CMD_DETAIL };
					mDialog.setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									int cmd = cmds[which];
									// Installs from the scanned file path stored on the App.
									if (cmd == Constants.CMD_INSTALL) {
										GlobalUtil.startApkInstallActivity(
												NewManagerActivity.this,
												app.mPackageName,
												app.mVersionCode,
												Uri.fromFile(new File(
														app.mFilePath)));
									} else if (cmd == Constants.CMD_DELETE) {
										// childPosition is captured so the delete callback can
										// remove the same row from the group.
										deleteDownloadListApkFile(app, childPosition);
									} else if (cmd == Constants.CMD_DETAIL) {
										PackageInfo info = PackageInfo
												.getPackageInfo(
														getContentResolver(),
														app.mPackageName,
														app.mVersionCode);
										if (info != null) {
											app.mId = info.getAppId();
											app.mRating = info.getAppRating();
										}
										if (app != null) {
											GlobalUtil
													.startAppDetailActivity(
															NewManagerActivity.this,
															app,
															Constants.TABID_MANAGE,
															getString(R.string.menu_manager),
															Constants.TABID_MANAGE_DOWNLOAD,
															getString(R.string.menu_download_manage),
															0,
															"",
															Constants.QUERY_CHANNEL_NORMAL);
										}
									}
								}
							});
					mDialog.show();
				}
				return true;
			}
		});
		changeContentViewState(true);

	}

	/**
	 * Queries the downloads shown in the download UI, filtered by the status mask passed to
	 * setFilterByStatus and ordered by id. The projection includes the columns that the long-press
	 * handler reads. If no cursor comes back, no adapter is created and the list gets none.
	 */
	private void setupDownloadingData() {
		DownloadManager.Query query = new DownloadManager.Query()
				.setOnlyIncludeVisibleInDownloadsUi(true);
		mDownloadingCursor = mDownloadManager.query(query.setFilterByStatus(55)
				.orderBy("_id", 1),
				new String[] {
						"_id",
						"title",
						"description",
						"total_bytes",
						"current_bytes",
						"status",
						"download_tool_type" });

		if (haveCursor()) {
			// Hands the cursor's lifecycle to the activity before building the adapter on it.
			startManagingCursor(mDownloadingCursor);
			mIdColumnId = mDownloadingCursor
					.getColumnIndexOrThrow("_id");
			mTitleColumnId = mDownloadingCursor
					.getColumnIndexOrThrow("title");
			mStatusColumnId = mDownloadingCursor
					.getColumnIndexOrThrow("status");
			// The same adapter is stored in the base class's mAdapter and in mDownloadAdapter, so
			// shared base code and this class act on one instance.
			mAdapter = mDownloadAdapter = new DownloadGroupAdapter(
					NewManagerActivity.this, mDownloadGroupList,
					mDownloadingCursor, mIconLoadCompleteListener, mDownloadList);
			mDownloadList.setAdapter(mDownloadAdapter);
			ensureDownloadGroupExpand();
		}

	}

	/**
	 * Republishes the list when the rating lookup has already finished; otherwise starts a scan
	 * unless one is still alive. The loader does not set mDownloadedLoaded itself, so the group
	 * leaves its loading state only when onCacheSuccess or onCacheFailed answers the rating
	 * request.
	 */
	private void setupDownloadedData() {

		if (mDownloadedLoaded) {
			mDownloadHandler.sendEmptyMessage(MSG_LOADED);
		} else {
			if (mDownloadedAppLoadThread == null
					|| !mDownloadedAppLoadThread.isAlive()) {

				try {
					mDownloadedAppLoadThread = new DownloadedAppLoadThread();
					mDownloadedAppLoadThread.start();
				} catch (Exception e) {
					GlobalUtil.logE(e.getMessage(), e);
				}

			}
		}
	}

	/**
	 * After the base class deletes the file, the row is removed from the group by position and the
	 * App from the backing list. A delete broadcast then lets mReceiver decrement the APK count on
	 * the "more" tab.
	 */
	private void deleteDownloadListApkFile(final App app, final int position) {
		OnDeleteApkFileListener listener = new OnDeleteApkFileListener() {

			@Override
			public void onComplete() {
				Group group = getDownloadedGroup();
				group.mAppList.remove(position);
				mDownloadedAppList.remove(app);
				if (group.mAppList.size() == 0) {
					group.mStatus = Group.STATUS_EMPTY;
				}
				GlobalUtil.shortToast(
						NewManagerActivity.this,
						getString(R.string.toast_delete_success, app.mName),
						getResources().getDrawable(R.drawable.ic_yes));

				Intent intent = new Intent("sohu.intent.action.ACTION_DELETE");
				intent.putExtra("refresh_flag", false);
				sendBroadcast(intent);
				mDownloadAdapter.notifyDataSetChanged();
			}
		};
		deleteApkFile(app, position, listener);
	}

	/**
	 * Only a toast and a redraw happen here; the row itself is removed when the downloading cursor
	 * changes.
	 */
	private void deleteDownloadingListApkFile(final String name,
			final long downloadId) {
		OnDeleteApkFileListener listener = new OnDeleteApkFileListener() {

			@Override
			public void onComplete() {
				GlobalUtil.shortToast(
						NewManagerActivity.this,
						getString(R.string.toast_delete_success, name),
						getResources().getDrawable(R.drawable.ic_yes));
				mDownloadAdapter.notifyDataSetChanged();
			}

		};
		deleteDownloadingApkFile(name, downloadId, listener);
	}

	/**
	 * Both group getters return null until setupDownloadData has built the list.
	 */
	private Group getDownloadingGroup() {
		return mDownloadGroupList != null ? mDownloadGroupList.get(0)
				: null;
	}

	private Group getDownloadedGroup() {
		return mDownloadGroupList != null ? mDownloadGroupList.get(1)
				: null;
	}

	private boolean haveCursor() {
		return mDownloadingCursor != null;
	}

	/**
	 * requery rereads the rows and fires the cursor's observers, which updates the downloading
	 * group's status through MyDataSetObserver.
	 */
	private void refresh() {
		mDownloadingCursor.requery();
	}

	/**
	 * Drops entries whose APK file no longer exists and rebuilds the group only if the size
	 * changed. For example, three entries with one file deleted elsewhere leave two, and the group
	 * is refilled with those two.
	 */
	private void refreshDownloaded() {
		synchronized (mDownloadedAppList) {
			int oldSize = mDownloadedAppList.size();

			Iterator<App> iter = mDownloadedAppList.iterator();
			while (iter.hasNext()) {
				App app = iter.next();
				File file = new File(app.mFilePath);
				if (!file.exists()) {
					iter.remove();
				}
			}

			if (oldSize != mDownloadedAppList.size()) {
				Group group = getDownloadedGroup();
				group.mAppList.clear();
				if (mDownloadedAppList.size() == 0) {
					group.mStatus = Group.STATUS_EMPTY;
				} else {
					group.mAppList.addAll(mDownloadedAppList);
				}
				mDownloadAdapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * Posted to the list's queue rather than run inline, so every group is expanded on a later
	 * pass after setAdapter.
	 */
	private void ensureDownloadGroupExpand() {
		mDownloadList.post(new Runnable() {
			public void run() {
				if (mDownloadAdapter.getGroupCount() != 0) {
					for (int i = 0; i < mDownloadAdapter.getGroupCount(); i++) {
						mDownloadList.expandGroup(i);
					}
				}
			}
		});
	}

	/**
	 * Only download success is watched here; the same broadcast also reaches mReceiver, which
	 * updates the "more" tab count.
	 */
	private void registerDownloadIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("sohu.intent.action.DOWNLOAD_SUCCESS");
		registerReceiver(mDownloadReceiver, filter);
	}

	private void unregisterDownloadIntentReceivers() {
		unregisterReceiver(mDownloadReceiver);
	}

	/**
	 * Scans the download folder on external storage and the app's files directory for APK files.
	 * Files already parsed are reused by absolute path, and only new ones are parsed and have
	 * their package names sent in a rating request. A file is kept when its package is not
	 * installed or the installed version is older. The sorted result replaces mDownloadedAppList
	 * under its lock.
	 */
	private class DownloadedAppLoadThread extends Thread {

		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

			ArrayList<File> files = FileUtil.getFiles(new File(
					Environment.getExternalStorageDirectory()
							+ "/sohu.wrestore/download"), ".apk", false);
			ArrayList<File> cacheFiles = FileUtil.getFiles(getFilesDir(),
					".apk", false);
			files.addAll(cacheFiles);

			ArrayList<App> appList = new ArrayList<App>();
			// The lookup map is copied under the lock and used outside it, so parsing files does
			// not hold the shared list.
			HashMap<String, App> appMap = new HashMap<String, App>();
			synchronized (mDownloadedAppList) {
				for (App temp : mDownloadedAppList) {
					appMap.put(temp.mFilePath, temp);
				}
			}

			App temp = null;
			ArrayList<App> requestappList = new ArrayList<App>();
			for (File file : files) {
				temp = appMap.get(file.getAbsolutePath());
				if (temp == null) {
					temp = ApkUtil.getApkFileInfo(NewManagerActivity.this,
							file, false);
					if (temp != null) {
						requestappList.add(temp);
					}
				}

				if (temp != null) {
					int versionCode = GlobalUtil.getVersionCode(
							NewManagerActivity.this, temp.mPackageName);
					// A non-positive installed version code, or one below the file's, keeps the
					// file. For example, installed 5 with file 7 is kept, and installed 7 with
					// file 7 is dropped.
					if (versionCode <= 0 || versionCode < temp.mVersionCode) {
						appList.add(temp);
					}
				}
			}

			appMap.clear();

			String[] packageNames = new String[requestappList.size()];
			int i = 0;
			for (App tapp : requestappList) {
				packageNames[i++] = tapp.mPackageName;
			}
			// The request is registered even when no new files were found, so the cache callback
			// still fires and completes the loading state.
			mCacheManager.register(Constants.CACHE_ID_APP_LIST,
					RequestInfoFactory.getAppListRequest(
							NewManagerActivity.this, packageNames),
					NewManagerActivity.this);

			Comparator<App> comparator = ComparatorFactory
					.createNameComparator(ComparatorFactory.ORDER_ASC);
			Collections.sort(appList, comparator);
			synchronized (mDownloadedAppList) {
				mDownloadedAppList.clear();
				mDownloadedAppList.addAll(appList);
			}
			mDownloadedAppLoadThread = null;
		}

	}

	/**
	 * Only sets the downloading group's status from the cursor's row count, for example empty at 0
	 * rows; redrawing is left to the adapter's own observers.
	 */
	private class MyDataSetObserver extends DataSetObserver {
		@Override
		public void onChanged() {
			if (haveCursor()) {
				final int count = mDownloadingCursor.getCount();
				if (count > 0) {
					getDownloadingGroup().mStatus = Group.STATUS_LOADED;
				} else {
					getDownloadingGroup().mStatus = Group.STATUS_EMPTY;
				}
			}
		}
	}

	/**
	 * Two requests arrive here. For the rating request, ratings are copied onto scanned apps by
	 * package name, the list is resorted, and the downloaded group is published. For the update
	 * request, ignored apps are removed and the application object's update set is replaced. The
	 * local list is then refilled and sorted, and the update list is redrawn through mHandler.
	 */
	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo,
			Object response) {
		if (notifyID == Constants.CACHE_ID_APP_LIST) {
			HashMap<String, IDataItem> dataMap = ApiParser.getAppMap(
					(String) response, NewManagerActivity.this);
			App temp = null;
			for (App app : mDownloadedAppList) {
				temp = (App) dataMap.get(app.mPackageName);
				if (temp != null) {
					app.mRating = temp.mRating;
				}
			}

			Collections
					.sort(mDownloadedAppList, ComparatorFactory.createNameComparator(ComparatorFactory.ORDER_ASC));
			mDownloadedLoaded = true;
			mDownloadHandler.sendEmptyMessage(MSG_LOADED);
		} else {
			// The count badge and refresh broadcast only fire when at least one update remains
			// after ignored apps are removed.
			if (notifyID == CACHE_ID_UPDATE) {
				ArrayList<IDataItem> list = ApiParser.getAppList(
						(String) response, this);
				MainActivity.removeIgnoredApps(this, list);
				getSohuApplication().clearAllUpdateApp();
				getSohuApplication().addUpdateApp(list);
				getSohuApplication().setUpdateAppLoading(false);
				mUpdateAppList.clear();
				for (IDataItem item : list) {
					mUpdateAppList.add((App) item);
				}

				Collections.sort(mUpdateAppList, mNameComparator);
				if (mUpdateAppList.size() > 0) {
					setUpdateNum(getSohuApplication().getUpdateAppSize());
					Intent intent = new Intent(
							"sohu.intent.action.ACTION_REFRESH_UPDATE_NUM");
					sendBroadcast(intent);
				}
				mUpdateLoaded = true;
				mHandler.sendEmptyMessage(MSG_LOADED);

			}
			super.onCacheSuccess(notifyID, requestInfo, response);
		}
	}

	/**
	 * A failed rating lookup still marks the downloaded list as loaded, so the group shows the
	 * files without ratings. A failed update request clears the list. One specific error code is
	 * handled like an empty successful load, and any other code shows the network error area.
	 */
	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo,
			CacheException error) {
		if (notifyID == Constants.CACHE_ID_APP_LIST) {
			mDownloadedLoaded = true;
			mDownloadHandler.sendEmptyMessage(MSG_LOADED);
		} else {
			if (notifyID == CACHE_ID_UPDATE) {
				getSohuApplication().setUpdateAppLoading(false);
				mUpdateAppList.clear();
				if (error.getErrorCode() == 30002) {
					mUpdateLoaded = true;
					mHandler.sendEmptyMessage(MSG_LOADED);
				} else {
					changeNetworkErrorState(false);
				}
			}
			super.onCacheFailed(notifyID, requestInfo, error);
		}

	}

	/**
	 * Media eject and mount broadcasts carry a file-scheme data URI, so their filter must declare
	 * that scheme to match; they need a separate filter because the custom actions carry no data.
	 */
	private void registerIntentReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("sohu.intent.action.DOWNLOAD_SUCCESS");
		filter.addAction("sohu.intent.action.DOWNLOAD_FINISH");
		filter.addAction("sohu.intent.action.ACTION_DELETE");
		registerReceiver(mReceiver, filter);

		IntentFilter sdFilter = new IntentFilter();
		sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
		sdFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		sdFilter.addDataScheme("file");
		registerReceiver(mReceiver, sdFilter);
	}

	private void unregisterIntentReceivers() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * Connects the updates tab's buttons and item taps, inflates the count badge into the tab
	 * header, and finds the loading and error areas. It then loads the data, or shows the error
	 * state at once when there is no network.
	 */
	private void setupUpdateViews() {

		View v = mTabWidget.getTabContentByIndex(INDEX_UPDATE);
		mUpdateListView = (ListView) v.findViewById(R.id.list);
		Button showButton = (Button) v.findViewById(R.id.show_ignore);
		showButton.setOnClickListener(mClickListenner);
		Button allButton = (Button) v.findViewById(R.id.all_update);
		allButton.setOnClickListener(mClickListenner);
		mUpdateListView
				.setOnScrollListener(new ListViewOnScrollListener());
		mUpdateListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> p, View v, int position,
					long id) {
				App app = mUpdateAdapter.getItem(position);
				if (app != null) {
					GlobalUtil.startAppDetailActivity(NewManagerActivity.this,
							app, Constants.TABID_MANAGE,
							getString(R.string.menu_manager),
							Constants.TABID_MANAGE_LOCAL,
							getString(R.string.menu_local_manage), 0, "",
							Constants.QUERY_CHANNEL_NORMAL);
				}

			}
		});

		// A ViewStub can be inflated only once, which is why this runs from onCreate and the
		// resulting TextView is kept in a field.
		mUpdateNumTextView = (TextView) ((ViewStub) mTabWidget
				.getTabTextByIndex(INDEX_UPDATE).findViewById(
						R.id.scroll_update_num_viewstub)).inflate();
		setUpdateNum(getSohuApplication().getUpdateAppSize());

		mUpdateProgressView = mTabWidget.getTabContentByIndex(INDEX_UPDATE)
				.findViewById(R.id.fullscreen_loading_area);

		mUpdateFullscreenErrorView = mTabWidget.getTabContentByIndex(INDEX_UPDATE)
				.findViewById(R.id.fullscreen_error_area);
		View fullScreenErrorArea = mTabWidget
				.getTabContentByIndex(INDEX_UPDATE).findViewById(
						R.id.fullscreen_error_area);

		if (fullScreenErrorArea != null) {
			fullScreenErrorArea.setOnClickListener(mClickListenner);
		}

		if (!NetworkUtil.isNetworkAvailable(this)) {
			changeNetworkErrorState(false);
		} else {
			changeContentViewState(true);
			setupUpdateAppData(false);
		}

	}
	
	/**
	 * Reloading shows the spinner and hides the error area and the content view; otherwise the
	 * error area is shown and the update list hidden.
	 */
	@Override
	protected void changeNetworkErrorState(boolean bReloading) {
		// The reloading branch hides whatever getContentView returns, so which list is hidden
		// depends on the current tab; the error branch always hides the update list.
		if (bReloading) {
			if (mUpdateFullscreenErrorView != null) {
				mUpdateFullscreenErrorView.setVisibility(View.GONE);
			}

			if (mProgressView != null) {
				FuncGuide.show(mProgressView);
			}

			if (mUpdateProgressView != null) {
				 mUpdateProgressView.setVisibility(View.VISIBLE);
			}
			
			if (getContentView() != null) {
				getContentView().setVisibility(View.GONE);
			}
		} else {
			
			if (mUpdateFullscreenErrorView != null) {
				mUpdateFullscreenErrorView.setVisibility(View.VISIBLE);
			}

			if (mProgressView != null) {
				FuncGuide.hide(mProgressView);
			}

			if (mUpdateProgressView != null) {
				mUpdateProgressView.setVisibility(View.GONE);
			}
			
			if (mUpdateListView != null) {
				mUpdateListView.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Positive counts show the number, for example "3"; zero or negative hides the badge.
	 */
	private void setUpdateNum(int num) {
		if (num > 0) {
			mUpdateNumTextView.setText(String.valueOf(num));
			mUpdateNumTextView.setVisibility(View.VISIBLE);
		} else {
			mUpdateNumTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Three paths. If the application object is already loading, the current local list is shown
	 * as it is. If it holds no update data, or a reload is forced, a new request is built off the
	 * UI thread. Otherwise the application's list is copied and sorted. Each path ends with
	 * MSG_LOADED to mHandler, immediately or after the cache callback.
	 */
	private void setupUpdateAppData(boolean bReload) {

		if (null == mUpdateAppList) {
			mUpdateAppList = new ArrayList<App>();
		}
		if (this.getSohuApplication().isUpdateAppLoading()) {
			mUpdateLoaded = true;
			mHandler.sendEmptyMessage(MSG_LOADED);
		} else if (getSohuApplication().isUpdateAppNull() || true == bReload) {
				new AsyncTask<Void, Void, RequestInfo>() {

					@Override
					protected RequestInfo doInBackground(Void... arg0) {
						// The loading flag is raised before the request exists, so callers
						// arriving meanwhile take the first branch until onCacheSuccess or
						// onCacheFailed clears it.
						getSohuApplication().setUpdateAppLoading(true);
						Log.v("SOHU_TEST:IN setupUpdateAppData",
								"call getUpdateRequest");
						return RequestInfoFactory.getUpdateRequest(NewManagerActivity.this);
					}

					@Override
					protected void onPostExecute(RequestInfo result) {
						// onPostExecute runs on the UI thread, so the cache registration happens
						// there rather than on the worker.
						mCacheManager.register(CACHE_ID_UPDATE, result,
								NewManagerActivity.this);
					}
				}.execute();
		} else {
			Collection<App> list = getSohuApplication().getUpdateAppList();
			if (list != null) {
				mUpdateAppList.clear();
				mUpdateAppList.addAll(list);
			} else {
				mUpdateAppList.clear();
			}
			Collections.sort(mUpdateAppList, mNameComparator);
			mUpdateLoaded = true;
			mHandler.sendEmptyMessage(MSG_LOADED);

		}
	}

	/**
	 * Serves rows straight from the shared mUpdateAppList reference and overrides count and item
	 * lookups, so the ArrayAdapter's own storage stays unused and resource 0 is never inflated.
	 */
	public class UpdateListAdapter extends ArrayAdapter<App> {
		private Context mContext;

		private Drawable mDefaultIcon;
		private ArrayList<App> mItems;

		public UpdateListAdapter(Context context, ArrayList<App> items) {
			super(context, 0);
			mContext = context;
			mItems = items;
			mDefaultIcon = context.getResources().getDrawable(
					R.drawable.ic_default);
		}

		@Override
		public int getCount() {
			return mItems.size();
		}

		@Override
		public App getItem(int position) {
			return mItems.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewUpdateHolder vHolder;
			// A recycled view is reused only when its id matches the row root's id; anything else
			// is replaced by a fresh inflation.
			if (convertView != null && convertView.getId() == R.id.app_area) {
				vHolder = (ViewUpdateHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(getContext()).inflate(
						R.layout.list_item_update_manage, null);
				vHolder = new ViewUpdateHolder();
				vHolder.iconImageView = (ImageView) convertView
						.findViewById(R.id.icon);
				vHolder.nameTextView = (TextView) convertView
						.findViewById(R.id.title);
				vHolder.sizeTextView = (TextView) convertView
						.findViewById(R.id.size);
				vHolder.versionTextView = (TextView) convertView
						.findViewById(R.id.version);
				vHolder.dateTextView = (TextView) convertView
						.findViewById(R.id.datetext);

				vHolder.operateButton = convertView
						.findViewById(R.id.operation_button);
				vHolder.operateButton.setOnClickListener(mOperateButtonClickListener);
				vHolder.operateIcon = (ImageView) convertView
						.findViewById(R.id.operation_status_icon);
				vHolder.operateText = (TextView) convertView
						.findViewById(R.id.operation_status_text);
				vHolder.operateButton2 = (Button) convertView
						.findViewById(R.id.operation_button2);
				vHolder.operateButton2.setOnClickListener(mOperateButtonClickListener);

				vHolder.description = (CustomLineTextView) convertView
						.findViewById(R.id.description);
				vHolder.description.setOnLineCountObsever(mLineCountObserver);
				vHolder.description.setOnClickListener(mOperateButtonClickListener);
				vHolder.ignore = (Button) convertView.findViewById(R.id.ignore);
				vHolder.ignore.setOnClickListener(mOperateButtonClickListener);
				vHolder.arrow = (ImageButton) convertView
						.findViewById(R.id.arrow);
				vHolder.arrow.setOnClickListener(mOperateButtonClickListener);
				vHolder.description.setTag(vHolder.arrow);
				vHolder.arrow.setTag(vHolder.description);
				convertView.setTag(vHolder);
			}

			// Even and odd positions get different background selectors, giving alternating row
			// shading.
			if (position % 2 == 0) {
				convertView
						.setBackgroundResource(R.drawable.list_item_bg_event_selector);
			} else {
				convertView
						.setBackgroundResource(R.drawable.list_item_bg_odd_selector);
			}
			
			App app = mItems.get(position);
			if (app.mUpdateDesc == null || app.mUpdateDesc.length() == 0) {
				vHolder.description.setText(R.string.update_no_description);
			} else {
				vHolder.description.setText(app.mUpdateDesc);
			}
			
			// A fresh holder per bind ties the description, arrow and App for this position, so
			// click and line-count callbacks act on the row's current app and not on one from a
			// recycled view.
			ViewHolder holder = new ViewHolder();
			holder.mApp = app;
			holder.mArrow = vHolder.arrow;
			holder.mText = vHolder.description;
			vHolder.description.setTag(holder);
			vHolder.arrow.setTag(holder);
			vHolder.ignore.setTag(holder);
			// The arrow only appears for apps whose description has already reported more than the
			// line limit. Expanded apps in mSpreadList show every line and a down arrow, and the
			// rest are cut to 4 lines with a right arrow.
			if (mBeyondList.indexOf(app) >= 0) {
				if (mSpreadList.indexOf(app) >= 0) {
					vHolder.arrow
							.setImageResource(R.drawable.ic_arrow_down);
					vHolder.description.setMaxLines(Integer.MAX_VALUE);
				} else {
					vHolder.arrow
					.setImageResource(R.drawable.ic_arrow_right);
					vHolder.description.setMaxLines(4);
				}
				 vHolder.arrow.setVisibility(View.VISIBLE);
			} else {
				vHolder.arrow.setVisibility(View.GONE);
			}
			
			// Returns null until the icon is available, in which case the default icon is shown.
			Drawable iconDrawable = IconCache.get(
					mContext.getApplicationContext(), app.mIconUrl,
					mIconLoadCompleteListener, true);
			if (iconDrawable == null) {
				iconDrawable = mDefaultIcon;
			}
			vHolder.iconImageView.setImageDrawable(iconDrawable);
			// setImageDrawable registers the view as the drawable's callback; clearing it keeps a
			// drawable from the cache from holding a reference to this row.
			iconDrawable.setCallback(null);
			vHolder.nameTextView.setText(app.mName);
			vHolder.versionTextView.setText(app.mVersionName);
			vHolder.sizeTextView.setText(app.mSizeText);
			if (app.mLastUpdateDate != null) {
				vHolder.dateTextView.setText(app.mLastUpdateDate
						.toString());
			} else {
				vHolder.dateTextView.setText("");
			}
			if (StringUtil.isEmpty(app.mUpdateDesc)) {
				vHolder.description.setText(R.string.update_no_description);
			} else {
				vHolder.description.setText(app.mUpdateDesc);
			}

			vHolder.operateButton.setEnabled(true);
			vHolder.operateButton2.setVisibility(View.GONE);
			// command codes: 2130706436 install, 2130706438 update, 2130706448 resume
			int cmd = 0;
			// The button state follows the package state: downloading disables it, installable
			// offers install, paused offers continue, and installed or anything else offers
			// update. Installed packages first check the downloaded file.
			PackageState packageState = PackageInfo.getPackageState(mContext,
					app.mPackageName, app.mVersionCode);
			if (packageState == null) {
				packageState = PackageState.UNKNOW;
			}

			vHolder.operateText.setVisibility(View.VISIBLE);

			if (PackageInfo.isStatusDownloading(packageState)) {
				vHolder.operateText.setTextColor(mContext.getResources()
						.getColor(R.color.app_list_item_text_focus));
				setIconStatus(vHolder.operateButton, vHolder.operateIcon,
						vHolder.operateText, R.drawable.app_item_status_downloading,
						R.string.btn_downloading, position);
				vHolder.operateButton.setEnabled(false);
			} else if (PackageInfo.isStatusCanInstall(packageState)) {
				setIconStatus(vHolder.operateButton, vHolder.operateIcon,
						vHolder.operateText,
						R.drawable.app_item_status_install_selector, R.string.btn_install, position);
				vHolder.operateButton.setEnabled(true);
				cmd = Constants.CMD_INSTALL;

			} else if (PackageInfo.isStatusDownloadPaused(packageState)) {
				setIconStatus(vHolder.operateButton, vHolder.operateIcon,
						vHolder.operateText,
						R.drawable.app_item_status_continue_selector, R.string.btn_continue, position);
				vHolder.operateButton.setEnabled(true);
				cmd = Constants.CMD_DOWNLOAD_CONTINUE;

			} else if (packageState == PackageState.INSTALLED) {
				// If the provider's downloaded file is at least the listed update version,
				// installing it is enough. For example, an update of version 12 and a file of 12
				// offers install, while a file of 10, or a missing or unreadable file (version 0),
				// offers update.
				PackageInfo packageInfo = PackageInfo.getPackageInfo(
						getContentResolver(), app.mPackageName,
						app.mVersionCode);
				File file = packageInfo == null ? null : packageInfo
						.getDownloadedFile(getContentResolver());
				if (file != null && file.exists()) {
					App fileApp = ApkUtil.getApkFileInfo(
							NewManagerActivity.this, file, false);
					int versionCode = fileApp == null ? 0 : fileApp.mVersionCode;
					if (versionCode >= app.mVersionCode) {
						setIconStatus(vHolder.operateButton, vHolder.operateIcon,
								vHolder.operateText,
								R.drawable.app_item_status_install_selector, R.string.btn_install, position);
						cmd = Constants.CMD_INSTALL;
					} else {
						setIconStatus(vHolder.operateButton, vHolder.operateIcon,
								vHolder.operateText,
								R.drawable.app_item_status_update_selector, R.string.btn_update, position);
						cmd = Constants.CMD_UPDATE;
					}

				} else {
					setIconStatus(vHolder.operateButton, vHolder.operateIcon,
							vHolder.operateText, R.drawable.app_item_status_update_selector, R.string.btn_update,
							position);
					cmd = Constants.CMD_UPDATE;
				}

			} else {
				setIconStatus(vHolder.operateButton, vHolder.operateIcon,
						vHolder.operateText, R.drawable.app_item_status_update_selector, R.string.btn_update,
						position);
				cmd = Constants.CMD_UPDATE;
			}

			// Replaces the Integer tag set by setIconStatus with "position-command", which the
			// click listener's default branch splits on "-". The command stays 0 while
			// downloading, when the button is disabled anyway.
			vHolder.operateButton.setTag(position + "-" + cmd);
			return convertView;
		}

		private void setIconStatus(View view, ImageView icon, TextView text,
				int iconResId, int btnTextResId, int tag) {
			icon.setBackgroundResource(iconResId);
			text.setText(btnTextResId);
			icon.setTag(tag);
			view.setTag(tag);
		}

		/**
		 * Without a provider record the download manager resumes the id directly; otherwise the
		 * package record handles the resume.
		 */
		private void resumeDownload(long downloadId, PackageInfo packageInfo) {
			if (packageInfo == null) {
				mDownloadManager.resumeDownload(downloadId);
			} else {
				packageInfo.resumeDownload(mContext, downloadId);
			}
		}

		/**
		 * Description and arrow taps toggle expansion, but only for apps known to exceed the line
		 * limit. The ignore button removes the app from updates. Every other view is treated as an
		 * operate button whose tag names the row and command.
		 */
		private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.description:
				case R.id.arrow: {
					ViewHolder holder = (ViewHolder) v.getTag();
					if (mBeyondList.indexOf(holder.mApp) >= 0) {
						if (mSpreadList.indexOf(holder.mApp) < 0) {
							holder.mText.setMaxLines(Integer.MAX_VALUE);
							mSpreadList.add(holder.mApp);
							holder.mArrow
									.setImageResource(R.drawable.ic_arrow_down);
						} else {
							holder.mText.setMaxLines(4);
							mSpreadList.remove(holder.mApp);
							holder.mArrow
									.setImageResource(R.drawable.ic_arrow_right);
						}
						holder.mText.invalidate();
					}
					break;
				}
				case R.id.ignore: {
					ViewHolder holder_ignore = (ViewHolder) v.getTag();
					App app = holder_ignore.mApp;
					ignoreUpdateApp(app);
					break;
				}
				default: {
					String tag = (String) v.getTag();
					if (tag == null) {
						return;
					}

					String[] ary = tag.split("-");
					// Only tags with exactly two parts are acted on; for example "2-<command>"
					// selects mItems.get(2).
					if (ary.length == 2) {
						int index = NumberUtil.toInt(ary[0]);
						int cmd = NumberUtil.toInt(ary[1]);
						final App app = mItems.get(index);
						if (app != null) {
							PackageInfo packageInfo = PackageInfo
									.getPackageInfo(getContentResolver(),
											app.mPackageName, app.mVersionCode);
							if (cmd == Constants.CMD_DOWNLOAD_CONTINUE) {
								Uri downloaduri = packageInfo.getDownloadUri();
								long downloadId = ContentUris
										.parseId(downloaduri);
								resumeDownload(downloadId, packageInfo);
								UpdateListAdapter.this.notifyDataSetChanged();
							} else if (cmd == Constants.CMD_UPDATE) {
								// A toast confirms only a download that was queued with error code
								// 0 and a non-negative id; the list is redrawn in every case so
								// the button reflects the new state.
								downloadFile(app, new AbsEnhanceActivity.OnDownloadFileListener() {

									@Override
									public void onDownload(long downloadId,
											int errorCode) {
										if (errorCode == 0
												&& downloadId >= 0) {
											GlobalUtil
													.shortToast(
															NewManagerActivity.this,
															R.string.toast_download_queue,
															getResources()
																	.getDrawable(
																			R.drawable.ic_yes));
										}

										mUpdateAdapter.notifyDataSetChanged();
									}
								}, String.valueOf(Constants.TABID_MANAGE),
										getString(R.string.menu_manager),
										String.valueOf(Constants.TABID_MANAGE_LOCAL),
										getString(R.string.menu_local_manage),
										"0", "", Constants.QUERY_CHANNEL_NORMAL);
							} else if (cmd == Constants.CMD_INSTALL) {
								// Installs from the file recorded by the provider for this package
								// and version.
								File f = packageInfo
										.getDownloadedFile(getContentResolver());
								GlobalUtil.startApkInstallActivity(
										UpdateListAdapter.this.getContext(),
										app.mPackageName, app.mVersionCode,
										Uri.fromFile(f));
							}
						}
					}

				}
				}
			}
		};

		/**
		 * Called by the description view after it counts its lines. Exceeding the limit records
		 * the app in mBeyondList so the next bind shows the arrow, and fitting within it hides the
		 * arrow straight away.
		 */
		public CustomLineTextView.OnLineCountObsever mLineCountObserver = new CustomLineTextView.OnLineCountObsever() {

			@Override
			public void onLineBeyondLimit(TextView view, int lineCount) {
				ViewHolder holder = (ViewHolder) view.getTag();
				mBeyondList.add(holder.mApp);
				mBeyondList.trimToSize();
			}

			@Override
			public void onLineinLimit(TextView view, int lineCount) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.mArrow.setVisibility(View.GONE);
			}

		};

	}

	/**
	 * Tag object shared by the description, arrow and ignore views of one bound row.
	 */
	private static class ViewHolder {
		ImageView mArrow;
		TextView mText;
		App mApp;

	}

	/**
	 * Cached row subviews, stored as the row root's tag so recycled rows skip findViewById.
	 */
	private static class ViewUpdateHolder {
		ImageView iconImageView;
		TextView nameTextView;
		TextView sizeTextView;
		TextView versionTextView;
		TextView dateTextView;
		View operateButton;
		ImageView operateIcon;
		TextView operateText;
		Button operateButton2;

		CustomLineTextView description;
		Button ignore;
		ImageButton arrow;
	}

	/**
	 * Update-all goes through mHandler so the download-tool choice dialog is shown from the
	 * handler. Tapping the error area shows the loading state first and then forces a new update
	 * request.
	 */
	public View.OnClickListener mClickListenner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = null;
			switch (v.getId()) {
			case R.id.show_ignore:
				intent = new Intent(NewManagerActivity.this,
						IgnoredAppListActivity.class);
				startActivity(intent);
				break;
			case R.id.all_update:
				mHandler.sendEmptyMessage(MSG_UPDATE_ALL);
				break;
			case R.id.fullscreen_error_area:
			changeNetworkErrorState(true);
				setupUpdateAppData(true);
				break;
			default:
				break;
			}

		}
	};

	/**
	 * MSG_LOADED is ignored until mUpdateLoaded is set. It picks the hint state (1 for a non-empty
	 * list, 3 for an empty one) and creates the adapter once, also storing it as the base class's
	 * mBaseAdapter. The APK and installed-app counters also post MSG_LOADED here, which only
	 * redraws the update list.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_LOADED:
				if (!mUpdateLoaded) {
					break;
				}
				int status = mUpdateAppList.size() > 0 ? 1 : 3;
				setupUpdateHintText(status);
				if (mUpdateAppList.size() >= 0) {
					if (mUpdateAdapter == null) {
						mBaseAdapter = mUpdateAdapter = new UpdateListAdapter(
								NewManagerActivity.this, mUpdateAppList);
						mUpdateListView.setAdapter(mUpdateAdapter);
					}
					mUpdateAdapter.notifyDataSetChanged();
				}
				break;
			case MSG_UPDATE_ALL:
				String downloadTool = SettingManager.getInstance(
						getApplicationContext()).getDownloadTool();
				// With the "select" setting, the user picks a tool first; any other setting starts
				// every update at once with the current tool.
				if ("select".equals(downloadTool)) {
					SelectChoiceDialog dialog = new SelectChoiceDialog(
							NewManagerActivity.this);
					dialog.setListener(new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							boolean isRemberSelect = ((SelectChoiceDialog) dialog).getRemberSelect();
							// the chosen tool is only kept if the user asked to remember it
							switch (which) {
							// The setting is switched to the chosen tool before updateAllApp runs,
							// so all downloads it starts are issued while the setting holds that
							// choice.
							case 0:
								mSettingManager
										.setDownloadTool(Constants.DOWNLOAD_TOOL_XUNLEI);
								updateAllApp();
								if (!isRemberSelect) {
									mSettingManager.setDownloadTool(Constants.DOWNLOAD_TOOL_SELECT);
								}
								break;
							case 1:
								mSettingManager
										.setDownloadTool(Constants.DOWNLOAD_TOOL_DEFAULT);
								updateAllApp();
								if (!isRemberSelect) {
									mSettingManager.setDownloadTool(Constants.DOWNLOAD_TOOL_SELECT);
								}
								break;
							}

						}

					});
					dialog.show();
				} else {
					updateAllApp();
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Uses the application object's update collection rather than the local list and starts one
	 * download per app; each queued download shows its own toast.
	 */
	private void updateAllApp() {
		Collection<App> list = getSohuApplication().getUpdateAppList();
		if (list != null && list.size() != 0) {
			for (App app : list) {
				downloadFile(app, new AbsEnhanceActivity.OnDownloadFileListener() {

					@Override
					public void onDownload(long downloadId, int errorCode) {
						if (errorCode == 0
								&& downloadId >= 0) {
							GlobalUtil
									.shortToast(
											NewManagerActivity.this,
											R.string.toast_download_queue,
											getResources()
													.getDrawable(
															R.drawable.ic_yes));
						}
						if (mUpdateAdapter != null) {
							mUpdateAdapter.notifyDataSetChanged();
						}
					}
				}, String.valueOf(Constants.TABID_MANAGE),
						getString(R.string.menu_manager), String.valueOf(Constants.TABID_MANAGE_LOCAL),
						getString(R.string.menu_local_manage),
						String.valueOf(110),
						getString(R.string.local_manage_my_collect),
						Constants.QUERY_CHANNEL_NORMAL);
			}
		}
	}

	/**
	 * An app missing its package name, file URL or name is ignored. Otherwise it is taken out of
	 * the application's update set and the local list, and a row describing it is inserted into
	 * the ignores content provider.
	 */
	private void ignoreUpdateApp(App app) {
		if (app == null || app.mPackageName == null || app.mFileUrl == null
				|| app.mName == null) {
			return;
		}

		getSohuApplication().removeUpdateApp(app.mPackageName);
		getSohuApplication().notifyUpdateAppChanged();
		mUpdateAppList.remove(app);
		mUpdateAdapter.notifyDataSetChanged();
		ContentValues values = new ContentValues();
		values.put("uri", app.mFileUrl);
		values.put("title", app.mName);
		values.put("package_name", app.mPackageName);
		values.put("version_name", app.mVersionName);
		values.put("version_code", app.mVersionCode);
		values.put("icon_uri", app.mIconUrl);
		values.put("description", app.mDescription);
		values.put("star", app.mRating);
		values.put("size_name", app.mSizeText);
		values.put("total_bytes", app.mSize);
		getContentResolver().insert(Ignores.CONTENT_URI, values);

	}

	/**
	 * mBeyondList holds apps whose description exceeded the line limit, and mSpreadList those
	 * currently expanded; lookups use indexOf and remove, so they depend on App equality.
	 */
	private ArrayList<App> mBeyondList = new ArrayList<App>();
	private ArrayList<App> mSpreadList = new ArrayList<App>();

	/**
	 * Hides the list, the progress views and the error area first, then shows either the "no
	 * update" text (status 3) or the list; status 1, for example, makes only the list visible.
	 */
	private void setupUpdateHintText(int status) {
		/* 替换Loading */
		mUpdateListView.setVisibility(View.GONE);
		changeProgressViewState(View.GONE);
		if (null != mUpdateProgressView) {
			mUpdateProgressView.setVisibility(View.GONE);
		}

		if (null != mUpdateFullscreenErrorView) {
			mUpdateFullscreenErrorView.setVisibility(View.GONE);
		}

		mTextView = (TextView) mTabWidget.getTabContentByIndex(INDEX_UPDATE)
				.findViewById(R.id.message_txt);
		if (status == 3) {
			mTextView.setText(R.string.local_manage_group_no_update);
			mTextView.setVisibility(View.VISIBLE);
		} else {
			mTextView.setVisibility(View.GONE);
			mUpdateListView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Message codes for mManagerHandler, which redraws the "more" tab's counters on the thread
	 * that created the activity.
	 */
	private static final int APK_UPDATE_MAANGER = 11;
	private static final int INSTALL_APP_UPDATE_MAANGER = 12;
	private static final int COLLECT_UPDATE_MAANGER = 13;
	private static final int UPDATE_MAANGER = 14;
	/**
	 * Worker threads and receivers post here rather than touching views themselves, since
	 * FrameItem text must be changed on the UI thread.
	 */
	private Handler mManagerHandler=new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case APK_UPDATE_MAANGER:
				updateApkViews();
				break;
			case INSTALL_APP_UPDATE_MAANGER:
				updateInstalledAppViews();
				break;
			case COLLECT_UPDATE_MAANGER:
				updateCollectViews();
				break;
			case UPDATE_MAANGER:
				updateMoreViews();
				break;
			default:
				break;

			}
		}
	};

	/**
	 * Recounts APK files in the single-post mode and recounts installed apps.
	 */
	private void setupMoreAppData() {
		updateApkCountData(false);
		updateInstalledAppCount();

	}

	/**
	 * A finished ApkLoadThread clears mApkCountThread, so a call after a completed scan normally
	 * starts a new one. The loaded branch is only reached while the field still holds a dead
	 * thread, and a live scan makes the call do nothing.
	 */
	private void updateApkCountData(boolean refresh) {
		if (mApkCountThread == null) {
			try {
				mApkCountThread = new ApkLoadThread(refresh);
				mApkCountThread.start();
			} catch (Exception e) {
				GlobalUtil.logE(e.getMessage(), e);
			}

		} else {
			if (!mApkCountThread.isAlive()) {
				if (mApkLoaded) {
					mHandler.sendEmptyMessage(MSG_LOADED);
				} else {
					try {
						mApkCountThread = new ApkLoadThread(refresh);
						mApkCountThread.start();
					} catch (Exception e) {
						GlobalUtil.logE(e.getMessage(), e);
					}
				}
			}
		}
	}

	/**
	 * Gathers APK files from the external storage root and the app's files directory and parses
	 * each one. In refresh mode the counter is increased and redrawn after every valid file.
	 * Otherwise it is set once to the total: for example, three valid files give a single update
	 * to 3.
	 */
	private class ApkLoadThread extends Thread {
		private boolean mRefresh = true;

		public ApkLoadThread(boolean refresh) {
			mRefresh = refresh;
		}

		@Override
		public void run() {
			ArrayList<File> files = FileUtil.getFiles(
					Environment.getExternalStorageDirectory(), ".apk", true);
			ArrayList<File> cacheFiles = FileUtil.getFiles(getFilesDir(),
					".apk", false);
			files.addAll(cacheFiles);
			ArrayList<App> apkList = new ArrayList<App>();
			// The count is reset before scanning, so increments or decrements from broadcasts
			// during the scan are overwritten by the result.
			mApkCount = 0;
			for (File file : files) {
				App app = ApkUtil
						.getApkFileInfo(NewManagerActivity.this, file, true);
				if (app != null) {
					apkList.add(app);
					if (mRefresh) {
						mApkCount++;
						mManagerHandler.sendEmptyMessage(APK_UPDATE_MAANGER);
					}
				}
			}

			if (!mRefresh) {
				mApkCount = apkList.size();
				mManagerHandler.sendEmptyMessage(APK_UPDATE_MAANGER);
			}

			mApkLoaded = true;
			mApkCountThread = null;
		}
	}

	/**
	 * Changed by the scan thread and by mReceiver; a delete broadcast can take it below zero,
	 * which updateApkViews clamps.
	 */
	private int mApkCount = 0;
	private boolean mApkLoaded = false;

	/**
	 * Follows the same pattern as updateApkCountData: a finished thread nulls the field, so most
	 * calls start a new count.
	 */
	private void updateInstalledAppCount() {
		if (mInstalledAppThread == null) {
			try {
				mInstalledAppThread = new InstalledAppThread();
				mInstalledAppThread.start();
			} catch (Exception e) {
				GlobalUtil.logE(e.getMessage(), e);
			}

		} else {
			if (!mInstalledAppThread.isAlive()) {
				if (mInstallAppLoaded) {
					mHandler.sendEmptyMessage(MSG_LOADED);
				} else {
					try {
						mInstalledAppThread = new InstalledAppThread();
						mInstalledAppThread.start();
					} catch (Exception e) {
						GlobalUtil.logE(e.getMessage(), e);
					}
				}
			}
		}

	}

	private int installApkCount = 0;
	private boolean mInstallAppLoaded = false;

	/**
	 * Counts the installed apps returned by ApkUtil and posts a redraw; the same count feeds both
	 * the uninstall and the app-move entries.
	 */
	private class InstalledAppThread extends Thread {
		@Override
		public void run() {
			mInstallAppLoaded = false;
			ArrayList<App> installList = ApkUtil.getInstalledAppList(
					NewManagerActivity.this, false);
			installApkCount = installList.size();
			mManagerHandler.sendEmptyMessage(INSTALL_APP_UPDATE_MAANGER);
			mInstallAppLoaded = true;
			mInstalledAppThread = null;
		}
	}

	private FrameItem mCollect;
	private FrameItem mUninstall;
	private FrameItem mApkManager;
	private FrameItem mAppMove;

	/**
	 * Integer tags put on each "more" tab entry so that one click listener can tell them apart.
	 */
	private final int VIEW_FLAG_UNINSTALL = 1;
	private final int VIEW_FLAG_APK = 2;
	private final int VIEW_FLAG_SETTINGS = 3;
	private final int VIEW_FLAG_FEEDBACK = 4;
	private final int VIEW_FLAG_ABOUT = 5;
	private final int VIEW_FLAG_COLLECT = 6;
	private final int VIEW_FLAG_APPLICATION_REMOVE = 7;

	/**
	 * Tags and wires every entry. The collect entry shows a count only when the collects provider
	 * has rows; with none it keeps the layout's text. The cursor is closed once it has been read.
	 */
	private void seupMoreViews() {
		View v = mTabWidget.getTabContentByIndex(INDEX_MORE);

		mCollect = (FrameItem) v.findViewById(R.id.manager_more_collect);
		mCollect.setTag(new Integer(VIEW_FLAG_COLLECT));
		mCollect.setOnClickListener(mFramClickListener);
		Cursor mCollectCursor = this.getContentResolver().query(
				Collects.CONTENT_URI, null, null, null, null);
		if (mCollectCursor != null && mCollectCursor.getCount() > 0) {
			String collectAll = getString(R.string.local_manage_my_collect)
					+ "( " + mCollectCursor.getCount() + " )";
			mCollect.setText(collectAll);
		}
		if (mCollectCursor != null) {
			mCollectCursor.close();
		}

		mUninstall = (FrameItem) v.findViewById(R.id.manager_more_uninstall);
		mUninstall.setTag(new Integer(VIEW_FLAG_UNINSTALL));
		mUninstall.setOnClickListener(mFramClickListener);

		mApkManager = (FrameItem) v.findViewById(R.id.manager_more_apk_manager);
		mApkManager.setTag(new Integer(VIEW_FLAG_APK));
		mApkManager.setOnClickListener(mFramClickListener);
		
		mAppMove = (FrameItem) v.findViewById(R.id.manager_more_application_rm);
		mAppMove.setTag(new Integer(VIEW_FLAG_APPLICATION_REMOVE));
		mAppMove.setOnClickListener(mFramClickListener);

		FrameItem settings = (FrameItem) v
				.findViewById(R.id.manager_more_settings);
		settings.setTag(new Integer(VIEW_FLAG_SETTINGS));
		settings.setOnClickListener(mFramClickListener);

		FrameItem feedback = (FrameItem) v
				.findViewById(R.id.manager_more_feedback);
		feedback.setTag(new Integer(VIEW_FLAG_FEEDBACK));
		feedback.setOnClickListener(mFramClickListener);

		FrameItem about = (FrameItem) v.findViewById(R.id.manager_more_about);
		about.setTag(new Integer(VIEW_FLAG_ABOUT));
		about.setOnClickListener(mFramClickListener);

		updateMoreViews();
	}

	private void updateMoreViews() {
		updateApkViews();
		updateInstalledAppViews();
	}

	/**
	 * Unlike the initial setup, this always shows the count, including "( 0 )".
	 */
	private void updateCollectViews() {
		Cursor mCollectCursor = this.getContentResolver().query(
				Collects.CONTENT_URI, null, null, null, null);
		String collectAll = getString(R.string.local_manage_my_collect)
				+ "( " + mCollectCursor.getCount() + " )";
		mCollectCursor.close();
		mCollect.setText(collectAll);
	}

	/**
	 * The count is appended only when positive, for example "label( 4 )"; zero shows the bare
	 * label.
	 */
	private void updateApkViews() {
		if (mApkCount < 0) {
			mApkCount = 0;
		}

		String apktext = null;
		if (mApkCount > 0) {
			apktext = getString(R.string.local_manage_group_apk) + "( "
					+ mApkCount + " )";
		} else {
			apktext = getString(R.string.local_manage_group_apk);
		}
		mApkManager.setText(apktext);
	}

	/**
	 * Both entries show the same installed-app count computed by InstalledAppThread.
	 */
	private void updateInstalledAppViews() {
		String apktext = getString(R.string.local_manage_group_uninstall)
				+ "( " + installApkCount + " )";
		mUninstall.setText(apktext);
		String appMoveText = getString(R.string.local_manage_appliction_move)
				+ "( " + installApkCount + " )";
		mAppMove.setText(appMoveText);
	}
	
	/**
	 * The tag set in seupMoreViews selects the screen to open; the about entry is handled by
	 * NewMenuHandler instead of starting an activity here.
	 */
	private View.OnClickListener mFramClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int tag = ((Integer) v.getTag()).intValue();
			switch (tag) {

			case VIEW_FLAG_UNINSTALL:
				NewManagerActivity.this.startActivity(new Intent(
						NewManagerActivity.this, UninstallManageActivity.class));
				break;
			case VIEW_FLAG_APK:
				NewManagerActivity.this.startActivity(new Intent(
						NewManagerActivity.this, ApkManageActivity.class));
				break;
			case VIEW_FLAG_SETTINGS:
				NewManagerActivity.this.startActivity(new Intent(
						NewManagerActivity.this, SettingActivity.class));
				break;
			case VIEW_FLAG_FEEDBACK:
				NewManagerActivity.this.startActivity(new Intent(
						NewManagerActivity.this, FeedbackActivity.class));
				break;
			case VIEW_FLAG_ABOUT:
				NewMenuHandler.menuAboutHandle(NewManagerActivity.this);
				break;
			case VIEW_FLAG_COLLECT:
				NewManagerActivity.this.startActivity(new Intent(
						NewManagerActivity.this, CollectedAppListActivity.class));
				break;
			case VIEW_FLAG_APPLICATION_REMOVE:
				NewManagerActivity.this.startActivity(new Intent(
						NewManagerActivity.this, ApplicationMoveActivity.class));
				break;
			default:
				break;
			}
		}
	};
}
