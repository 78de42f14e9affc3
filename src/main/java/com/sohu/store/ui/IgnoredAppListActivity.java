/*
 * Lists the apps the user chose to ignore for upgrades, reading rows from the Ignores content
 * provider through an IgnoreAppListAdapter. onCreate builds the menu, then the views, then the
 * data, and only then registers the adapter's content observer and an install-state listener;
 * onDestroy removes both. When an ignored package gets installed, its row is deleted and the
 * adapter refreshed. A NewMenuHandler menu opens and closes on the menu key, and closes on back,
 * on pause, or on a touch outside its rectangle.
 */
package com.sohu.store.ui;

import android.database.Cursor;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.download.Ignores;
import com.sohu.store.model.App;
import com.sohu.store.ui.util.MenuHandler;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.util.GlobalUtil;

/**
 * Module desc:忽略升级的应用列表
 */
public class IgnoredAppListActivity extends AbsEnhanceListActivity {

	private FrameLayout mMenu;

	private NewMenuHandler mMenuHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView, which would
		// otherwise throw.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_list);

		mMenu =  (FrameLayout) findViewById(R.id.menu_container);
		mMenuHandler = NewMenuHandler.getInstance(this, mMenu);
		mMenuHandler.onCreateOptionsMenu();

		// setupData uses the list view prepared in setupViews, and it creates mListAdapter, so the
		// observer registration below must come after both calls.
		setupViews();
		setupData();
		if(mListAdapter != null) {
			((IgnoreAppListAdapter) mListAdapter).registerContentObserver();
		}
		getSohuApplication().registerOnAppInstallStateChangeListener(mInstallListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refreshing on every resume keeps the list current after the user returns from another
		// screen.
		if(mListAdapter != null) {
			((IgnoreAppListAdapter) mListAdapter).refreshData();
		}
	}

	@Override
	protected void onPause() {
		// Hiding the menu here means it is not still open when the activity comes back.
		if(mMenuHandler.getVisibility()==View.VISIBLE){
			mMenuHandler.setVisibility(View.GONE);
		}

		super.onPause();
	}

	@Override
	protected void onDestroy() {
		if(mListAdapter != null) {
			((IgnoreAppListAdapter) mListAdapter).unregisterContentObserver();
		}
		getSohuApplication().removeOnAppInstallStateChangeListener(mInstallListener);
		super.onDestroy();
	}

	@Override
	protected void setupViews() {
		super.setupViews();

		// 初始化固定的title view
		ViewStub stub = (ViewStub) findViewById(R.id.title_bar_viewstub);
		// The title TextView and back button below exist only after the stub is inflated.
		stub.inflate();

		TextView tv = (TextView) findViewById(android.R.id.title);
		tv.setText(R.string.title_ignore);

		View backBtn = findViewById(R.id.title_left_button);
		backBtn.setVisibility(View.VISIBLE);
		backBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	protected void setupData() {
		super.setupData();

		Cursor cursor =  getContentResolver().query(Ignores.CONTENT_URI, null, null, null, null);
		mListAdapter = new IgnoreAppListAdapter(this, cursor, mIconLoadCompleteListener);
		// 数据为空，显示提示信息
		if(cursor.getCount() == 0) {
			showFullText(true);
			setFullText(R.string.full_text_no_ignored_app);
		}

		mListView.onLoadFinish();
		mListView.setOnItemClickListener(this);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					((IgnoreAppListAdapter) mListAdapter).setScrollState(false);
					mInScroll = false;

					// Removing pending messages first leaves at most one MSG_ICON_READY queued
					// from repeated idle events.
					mListHandler.removeMessages(Constants.MSG_ICON_READY);
					mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
					break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				// Unknown scroll states share this branch, so anything but idle counts as
				// scrolling.
				default:
					((IgnoreAppListAdapter) mListAdapter).setScrollState(true);
					mInScroll = true;
					break;
				}

			}
		});
	}

	private SohuApplication.OnAppInstallStateChangeListener mInstallListener = new SohuApplication.OnAppInstallStateChangeListener() {

		@Override
		public void onChange(boolean isInstall, String packageName, boolean isDelete) {
			// Only installs act here; an uninstall event leaves the ignore list as it is.
			if (isInstall) {
				String where = "package_name = ?";
				// For example, installing a package that has an ignore row deletes that row, and
				// refreshData drops it from the list.
				getContentResolver().delete(Ignores.CONTENT_URI, where, new String[] { packageName });
				if(mListAdapter != null) {
					((IgnoreAppListAdapter) mListAdapter).refreshData();
				}
			}
		}
	};

	@Override
	public void onBackPressed() {
		// Back first closes an open menu and only leaves the activity when no menu is showing.
		if(mMenuHandler.getVisibility()==View.VISIBLE){
			mMenuHandler.menuExit();
		}  else{
			super.onBackPressed();
		}
	}


	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		switch (event.getAction()) {
		case KeyEvent.ACTION_UP:
			// The toggle happens on key release; the event is still passed on to super below.
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_MENU:
				if(mMenuHandler.getVisibility()==View.VISIBLE){
					mMenuHandler.menuExit();
				} else {
					mMenuHandler.showMenu();
				}
			case KeyEvent.KEYCODE_SEARCH:
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_UP) {
			// Only a release outside the menu rectangle closes it, and the touch is still
			// dispatched normally.
			if(mMenuHandler.getVisibility()==View.VISIBLE && !isTouchMenu(ev)){
				mMenuHandler.menuExit();
			}
		}

		return super.dispatchTouchEvent(ev);
	}

	public boolean isTouchMenu(MotionEvent ev){
		Rect pos = mMenuHandler.getMenuRectPos();
		
		int x = (int)ev.getX();
		int y = (int)ev.getY();
		// Edges are inclusive: with a rect from (0,100) to (200,300), a touch at (200,300) counts
		// as inside.
		if (x >= pos.left && x <= pos.right && y >= pos.top && y <= pos.bottom) {
			return true;
		}
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// 通用菜单项点击处理逻辑
		return MenuHandler.onOptionsItemSelected(this, item);
	}



	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item at the clicked position opens nothing.
		App app = (App) parent.getAdapter().getItem(position);

		if(app != null) {
			GlobalUtil.startAppDetailActivity(IgnoredAppListActivity.this, app,
					Constants.TABID_MANAGE, getString(R.string.menu_manager),
					Constants.TABID_MANAGE_LOCAL, getString(R.string.menu_local_manage),
					110, getString(R.string.local_manage_my_collect),
					Constants.QUERY_CHANNEL_NORMAL);
		}
	}

	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
		super.onCacheSuccess(notifyID, requestInfo, response);
	}

	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {
		super.onCacheFailed(notifyID, requestInfo, error);
	}

}
