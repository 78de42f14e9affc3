/*
 * Runs the store's main screen as a tab host with five tabs (recommend, rank, category, search,
 * manage), a scroll bar cursor and an update-count badge on the manage tab. Tab index i maps to
 * scroll bar point i+1 and to row i of mTabIconArray. onCreate starts background work: it enables
 * receivers and the download service, offers a client update when a stored version code is newer,
 * and registers an update request whose answer arrives in onCacheSuccess or onCacheFailed. The
 * badge is refreshed from the application's update list on a cache answer, on local install
 * changes and on a refresh broadcast. Back uses exist_flag and a delayed handler message so that
 * only a second press within two seconds exits.
 */
package com.sohu.store.ui;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.DownloadReceiver;
import com.sohu.store.download.DownloadService;
import com.sohu.store.download.Downloads;
import com.sohu.store.download.Ignores;
import com.sohu.store.model.App;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.receiver.SohuReceiver;
import com.sohu.store.ui.util.DialogHandler;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.ui.view.HorizonScrollBar;
import com.sohu.store.util.DeviceUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.PreferenceUtil;
import com.sohu.store.xunlei.downloadplatforms.XLDownloadClientUtil;

import java.util.ArrayList;

public final class MainActivity extends AbsEnhanceTabActivity implements TabHost.OnTabChangeListener, OnCacheListener {

    /**
     * Tags for the TabSpecs; setupTabViews adds them in this order, so they hold tab indices 0 to
     * 4.
     */
    private static final String TAB_RECOMMEND = "recommend";
    private static final String TAB_RANK = "rank";
    private static final String TAB_CATEGORY = "category";
    private static final String TAB_SEARCH = "search";
    private static final String TAB_MANAGE = "manage";
    
    private HorizonScrollBar mScrollBar;
    private TextView mUpdateNumTextView;  
    
    /**
     * Notify ID passed to mCacheManager.register and checked in both cache callbacks, so only the
     * update request's answers are acted on.
     */
    private final int CACHE_ID_UPDATE = 0x01;
    private CacheManager mCacheManager;
    private DialogHandler mDialogHandler;
    private FrameLayout mMenu;
    private NewMenuHandler mMenuHandler;
    
    /**
     * 0 means no pending exit press, 1 means back was pressed once and the two-second window is
     * still open.
     */
    private int exist_flag=0;
    /**
     * Receives the delayed message sent by onBackPressed and closes the exit window by resetting
     * exist_flag.
     */
    private Handler mHandler =new Handler(){
        public void handleMessage(Message  msg ){
            reFlagForExist();
        }
    };
    
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    /**
     * Returning false keeps the system options menu from showing; the menu key instead toggles
     * mMenuHandler in dispatchKeyEvent.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Constants.APP_IS_LAUNCHED = true;
        setContentView(R.layout.activity_main);
        mCacheManager = CacheManager.getInstance(getApplicationContext());
        mDialogHandler = new DialogHandler(this);
        // Must run before the menu setup and before the offline branch below, which use
        // mScrollBar, mTabHost and the tab views it creates.
        setupViews();
        
        mMenu = (FrameLayout) findViewById(R.id.menu_container);
        mMenuHandler = new NewMenuHandler(this, mMenu);
        mMenuHandler.onCreateOptionsMenu();
        
        
        // Removed again in onDestroy and on the back-press exit path.
        getSohuApplication().registerOnAppInstallStateChangeListener(mOnAppInstallStateChangeListener);
        init();
        XLDownloadClientUtil.initXunleiServer(this);
        // Both checks need the network; without it the screen opens on the manage tab (index 4,
        // scroll point 5).
        if (NetworkUtil.isNetworkAvailable(MainActivity.this)) {
        	new AsyncTask<Void, Void, Boolean>() {
        		@Override
        		protected Boolean doInBackground(Void... params) {
        			boolean hasNewVersion = false;
        			// A missing key yields -1, which never exceeds a normal version code, so no
        			// dialog is offered unless a newer code was stored.
        			if (PreferenceUtil.getInstance(getApplicationContext()).getSharedInt(
        					"client_update_version_code", -1) > GlobalUtil
        					.getVersionCode(MainActivity.this)) {
        				com.sohu.store.provider.PackageInfo packageInfo = com.sohu.store.provider.PackageInfo
        						.getPackageInfo(getContentResolver(), Constants.PACKAGE_NAME);
        				// A download record for the store's own package that is running, queued or
        				// paused suppresses the dialog; no record, or any other state, offers it.
        				if (packageInfo != null) {
        					int state = packageInfo.getDownloadState(MainActivity.this);
        					if (DownloadManager.isDownloadRunning(state)
        							|| DownloadManager.isDownloadQueue(state)
        							|| DownloadManager.isDownloadPause(state)) {
        						hasNewVersion = false;
        					}else {
        						hasNewVersion = true;
        					}
        				}
        				else {
        				    hasNewVersion = true;
        				}
        			}
        			return hasNewVersion;
        			
        		}
        		
        		@Override
        		protected void onPostExecute(Boolean result) {
        			if (result) {
        				// onPostExecute runs on the UI thread; showDialog reaches onCreateDialog,
        				// which asks mDialogHandler first.
        				showDialog(Constants.DIALOG_CLIENT_UPDATE);
        			}
        		}
        		
        	}.execute();
        	new AsyncTask<Void, Void, RequestInfo>() {
        
        		@Override
        		protected RequestInfo doInBackground(Void... params) {
        			// Marks the update list as loading; both onCacheSuccess and onCacheFailed
        			// clear it.
        			getSohuApplication().setUpdateAppLoading(true);
        			RequestInfo request = RequestInfoFactory.getUpdateRequest(MainActivity.this);
        			return request;
        		}
        
        		@Override
        		protected void onPostExecute(RequestInfo result) {
        			// Registered on the UI thread once the request is built; the result comes back
        			// through the OnCacheListener methods with CACHE_ID_UPDATE.
        			mCacheManager.register(CACHE_ID_UPDATE, result, MainActivity.this);
        		}
        	}.execute();        		  
        }else {
            // setCurrentTab comes first because it reads mTabHost.getCurrentTab() as the previous
            // tab to reset its icon; after mTabHost switches, that information would be gone.
            setCurrentTab(4);
            mTabHost.setCurrentTab(4);
            mScrollBar.setCurrentScrollPoint(5);
        }
        // Paired with the unregister call in onDestroy.
        registerRefresUpdateNumReceivers();
    }
    
    
    @Override
    protected void onResume() {
        // A launch carrying this extra jumps to the manage tab; the extra is then set to false so
        // later resumes do not jump again.
        if (getIntent().getBooleanExtra("extra_download_list", false)) {
        	getSohuApplication().setFromDownloadNotification(true);
        	onTabChanged(TAB_MANAGE);
        	setCurrentTab(4);
        	mTabWidget.setCurrentTab(4);
        	mScrollBar.setCurrentScrollPoint(5);
        	mTabWidget.getChildAt(4).performClick();
        	getIntent().putExtra("extra_download_list", false);
        } else {
        	// Re-applies the focused icon and cursor for whatever tab the host already shows; with
        	// equal old and new positions setCurrentTab draws the focused icon last, so it stays
        	// focused.
        	int tabPosition= mTabHost.getCurrentTab();
            setCurrentTab(tabPosition);
            mTabWidget.setCurrentTab(tabPosition);
            mScrollBar.setCurrentScrollPoint(tabPosition+1);
        }
        super.onResume();
    }
    

	@Override
	public void finish() {
		XLDownloadClientUtil.uninitXunleiServer();
		getSohuApplication().setStoreEndTime(
				System.currentTimeMillis());
		getSohuApplication()
				.setStoreExistReceiveMessageStatus(false);
		// Stops the service that init started.
		Intent intent = new Intent(this, DownloadService.class);
		stopService(intent);

		ContentValues values = new ContentValues();
		values.put("status", Integer.valueOf(198));
		String where = "status = '198'";
		getContentResolver().update(Downloads.CONTENT_URI, values, where, null);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
		
		super.finish();
		// Ends the whole process after the activity finishes, so nothing of the app keeps running.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

    @Override
    protected void onDestroy() {    	
    	getSohuApplication().removeOnAppInstallStateChangeListener(mOnAppInstallStateChangeListener);
    	unregisterRefreshUpdateNumReceivers();
        super.onDestroy();
    }
    
    @Override
    protected void setupViews() {
        super.setupViews();
        mScrollBar = (HorizonScrollBar) findViewById(R.id.main_scroll_bar);       
        mScrollBar.setScrollDrawable(R.drawable.main_navigation_move_cursor);
        mScrollBar.setScrollPointCount(5);        
        setupTabViews();
        // The badge lives in the manage tab's indicator, so setupTabViews must already have filled
        // mTabViews; inflating replaces the stub, so this runs only once.
        mUpdateNumTextView = (TextView) ((ViewStub) mTabViews.get(4).findViewById(R.id.update_num_viewstub)).inflate();
    }
    
    private void setupTabViews() {
        addTab(0, TAB_RECOMMEND, new Intent(MainActivity.this, NewRecommendMainActivity.class));
        addTab(1, TAB_RANK, new Intent(MainActivity.this, NewRankMainActivity.class));
        addTab(2, TAB_CATEGORY, new Intent(MainActivity.this, NewCategoryMainActivity.class));
        addTab(3, TAB_SEARCH, new Intent(MainActivity.this, SearchMainActivity.class));
        addTab(4, TAB_MANAGE, new Intent(MainActivity.this, NewManagerActivity.class));
        mTabHost.setOnTabChangedListener(this);
    }    
    
  
    /**
     * Hides the badge for zero or negative counts; otherwise shifts it left by a share of one
     * fifth of the screen width that grows with the digit count. With a 720-pixel width, 720/5 =
     * 144, giving -57 for 1 digit (144*2/5), -72 for 2 digits (144/2) and -86 for 3 or more
     * (144*3/5), using integer division from left to right.
     */
    private void setUpdateNum(int num) {
    	if (num <= 0) {
    		mUpdateNumTextView.setVisibility(View.GONE);
    	} else {
    		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mUpdateNumTextView.getLayoutParams();
    		Rect rect = DeviceUtil.getScreenRect(MainActivity.this);
    		if (num > 0 && num < 10) {
    			layoutParams.leftMargin = 0 - rect.width() / 5 * 2 / 5;
    		} else if (num >= 10 && num < 100) {
    			layoutParams.leftMargin = 0 - rect.width() / 5 * 1 / 2;
    		} else if (num >= 100) {
    			layoutParams.leftMargin = 0 - rect.width() / 5 * 3 / 5;
    		}
    		mUpdateNumTextView.setLayoutParams(layoutParams);
    		mUpdateNumTextView.setText(String.valueOf(num));
    		mUpdateNumTextView.setVisibility(View.VISIBLE);
    	}
    }

    
    /**
     * Called by the handler, the home and search keys and tab clicks, so any of these cancels a
     * pending exit.
     */
    public void reFlagForExist() {
    	exist_flag = 0;
    }
    
    @Override
    protected void onPause() {
        if (mMenuHandler.getVisibility()==View.VISIBLE) {
            mMenuHandler.setVisibility(View.GONE);
        }
        super.onPause();
    }
    
    @Override
    public void onBackPressed() {
    	// With the menu open, back only closes it and leaves the exit state alone.
    	if (mMenuHandler.getVisibility() == View.VISIBLE) {
    		mMenuHandler.menuExit();
    	} else if (exist_flag == 0) {
    		// first press only warns; a second press within the delay exits
    		exist_flag = 1;
    		GlobalUtil.shortToast(MainActivity.this, getResources().getString(R.string.dialog_exit_new_message), getResources().getDrawable(R.drawable.ic_exit));
    		// The message resets exist_flag after 2000 ms; a second press before then takes the
    		// exit branch.
    		mHandler.sendEmptyMessageDelayed(0, 2000);
        } else if (exist_flag == 1) {
        	reFlagForExist();
        	// Tears down application state, the icon cache and the listener before finish, which
        	// also kills the process.
        	getSohuApplication().onTerminate();
        	IconCache.release();
        	getSohuApplication().removeOnAppInstallStateChangeListener(mOnAppInstallStateChangeListener);
            finish();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
    
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Search is consumed here by switching to tab 3 (scroll point 4) and returning true; home
    	// only resets the exit flag and falls through to super.
    	if (event.getAction() == KeyEvent.ACTION_DOWN) {
    		switch (event.getKeyCode()) {
    		case KeyEvent.KEYCODE_HOME:
    			reFlagForExist();
    			break;
    		case KeyEvent.KEYCODE_SEARCH:
    			reFlagForExist();
    			onTabChanged(TAB_SEARCH);
    			setCurrentTab(3);
    			mScrollBar.scrollToPoint(4);
    			mTabWidget.setCurrentTab(3);
    			mTabWidget.getChildAt(3).performClick(); 
    			return true;
    		}
    	}
    	if (event.getAction() == KeyEvent.ACTION_UP) {
    		switch (event.getKeyCode()) {
    		// Menu toggles the custom menu on key release and still passes the event on to super.
    		case KeyEvent.KEYCODE_MENU:
    			if (mMenuHandler.getVisibility() == View.VISIBLE) {
    				mMenuHandler.menuExit();
    			} else {
    				mMenuHandler.showMenu();
    			}
    			break;
    		}
    	}		
    	// Any exception from the default dispatch is swallowed and reported as an unhandled event.
    	try {
    		return super.dispatchKeyEvent(event);
    	} catch (Exception e) {
    		return false;
    	}
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	if (event.getAction()==MotionEvent.ACTION_UP) {
    		// Releasing a touch outside the open menu closes it; the event is still dispatched
    		// normally.
    		if (mMenuHandler.getVisibility()==View.VISIBLE&&!isTouchMenu(event)) {
				mMenuHandler.menuExit();
			}
    	}
    	return super.dispatchTouchEvent(event);
    }
    
    
    /**
     * Inclusive bounds test of the event's position, in the coordinates the activity receives,
     * against the menu rectangle; e.g. a rect of 0,400,480,800 contains (480, 800).
     */
    public boolean isTouchMenu(MotionEvent event) {
		Rect lin = mMenuHandler.getMenuRectPos();
		int x=(int)event.getX();
		int y=(int)event.getY();
		boolean inner=(x>=lin.left && x<=lin.right) && ( y>=lin.top && y<=lin.bottom);
		return inner;
	}

	/**
	 * Left empty, so the onTabChanged calls in onResume and dispatchKeyEvent have no effect here.
	 */
	@Override
	public void onTabChanged(String tabId) {

	}

	public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
		if (notifyID == CACHE_ID_UPDATE) {
		    // The response is cast to String, so the update request must answer with text that
		    // ApiParser can read.
		    ArrayList<IDataItem> updateList = ApiParser.getAppList((String) response, this);
		    removeIgnoredApps(this, updateList);
			SohuApplication app = getSohuApplication();
			app.addUpdateApp(updateList);
			app.setUpdateAppLoading(false);
			// Listeners are notified only when new items arrived, but the badge always shows the
			// application's total update count.
			if (updateList.size() > 0) {
				app.notifyUpdateAppChanged();
			}
			setUpdateNum(app.getUpdateAppSize());
		}
		
	}

	/**
	 * Removes from the update list the apps whose package stands in the Ignores table.
	 */
	static void removeIgnoredApps(Context context, ArrayList<IDataItem> updateList) {
	        // Matches are collected and removed after the loop, because removing during the
	        // for-each would throw ConcurrentModificationException; a null or empty list skips the
	        // query loop and removes nothing.
	        ArrayList<IDataItem> needRemoveList = new ArrayList<IDataItem>();
		    if (null != updateList && updateList.size() > 0) {
				for (IDataItem item : updateList) {
					// Each item is assumed to be an App; any other IDataItem would throw
					// ClassCastException.
					App app = (App) item;
					String where = "package_name = ?";
					Cursor cursor = context.getContentResolver().query(Ignores.CONTENT_URI, null, where, new String[] { app.mPackageName }, null);
					// Only exactly one matching row marks the app as ignored; zero or several rows
					// keep it. The cursor is set to null after closing so the second check does
					// not close it twice.
					if (cursor != null && cursor.getCount() == 1) {
						cursor.close();
						cursor = null;
						needRemoveList.add(item);
					}
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			for (IDataItem item : needRemoveList) {
				updateList.remove(item);
			}
	}

	/**
	 * Failure only clears the loading flag; the badge keeps its last value.
	 */
	public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException exception) {
		if (notifyID == CACHE_ID_UPDATE) {
			getSohuApplication().setUpdateAppLoading(false);
		}
	}

    /**
     * Only local install changes refresh the badge from the application's current update count.
     */
    private final SohuApplication.OnAppInstallStateChangeListener mOnAppInstallStateChangeListener = new SohuApplication.OnAppInstallStateChangeListener() {       
        public void onChange(boolean isInstall, String appName,
                boolean isInstallLocalChange) {
            if (isInstallLocalChange) {
                setUpdateNum(getSohuApplication().getUpdateAppSize());
            }
        }
    };

    /**
     * Enables both receivers and starts DownloadService off the UI thread; finish stops that
     * service.
     */
    private void init() {
    	new AsyncTask<Void, Void, Void>() {
    		
    		@Override
    		protected Void doInBackground(Void... params) {				
    			GlobalUtil.enableReceiver(MainActivity.this, DownloadReceiver.class.getName());				
    			GlobalUtil.enableReceiver(MainActivity.this, SohuReceiver.class.getName());
    			startService(new Intent(MainActivity.this, DownloadService.class));							
    			return null;
    		}

    	}.execute();	
    }
    
    
    private void registerRefresUpdateNumReceivers() {
		IntentFilter intentFilter = new IntentFilter();
		// Senders must use this exact action string for the badge to refresh.
		intentFilter.addAction("sohu.intent.action.ACTION_REFRESH_UPDATE_NUM");
		registerReceiver(mReceiver, intentFilter);
	}
    private void unregisterRefreshUpdateNumReceivers() {
    	unregisterReceiver(mReceiver);
    }
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			GlobalUtil.logV("receive broadcast in MainActivity:" + action);
			if (TextUtils.equals(action, "sohu.intent.action.ACTION_REFRESH_UPDATE_NUM")) {
				setUpdateNum(getSohuApplication().getUpdateAppSize());
			}
		}
	};
    
    
	@Override
	protected void onNewIntent(Intent intent) {
		// An intent with extra_exit finishes, which ends the process; any other intent replaces
		// getIntent() so onResume sees its extras, such as extra_download_list.
		if (intent.getBooleanExtra("extra_exit", false)) {
			finish();
		} else {
			super.onNewIntent(intent);
			setIntent(intent);
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
	    // DialogHandler returns null for IDs it does not know, which then fall back to the default
	    // handling.
	    Dialog dialog = mDialogHandler.createDialog(id);
	    if (null == dialog) {
	        dialog = super.onCreateDialog(id);
	    }
	    return dialog;
	}
	
	/**
	 * The position stored as the icon's tag is read back by mTabIconClickListener, and
	 * mTabViews.get(position) must match it, so tabs have to be added in order 0 to 4. Weight 1
	 * gives the indicators equal widths.
	 */
	protected void addTab(int position,String tag, Intent intent) {
        View indicator = mLayoutInflater.inflate(R.layout.tab_main_indicator, mTabWidget, false);
        ImageView icon = ((ImageView) indicator.findViewById(R.id.tab_icon));
        icon.setTag(position);
        icon.setImageResource(R.drawable.main_navigation_selector);
        icon.setBackgroundDrawable(IconCache.getDrawableByResource(this, mTabIconArray[position][0]));
        icon.setOnClickListener(mTabIconClickListener);
        indicator.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        mTabViews.add(indicator);
        TabHost.TabSpec spec = mTabHost.newTabSpec(tag);
        spec.setIndicator(indicator);
        spec.setContent(intent);
        mTabHost.addTab(spec);
    }
	
	/**
	 * Repeats the tab switch sequence: icons first, then cursor point position+1, then the widget,
	 * then a click on the indicator to change the host's tab.
	 */
	private final View.OnClickListener mTabIconClickListener = new View.OnClickListener() {        
        public void onClick(View v) {
            reFlagForExist();
        	v.clearFocus();
            int position=(Integer) v.getTag();
            setCurrentTab(position);
            mScrollBar.scrollToPoint(position + 1);
            mTabWidget.setCurrentTab(position);
            mTabWidget.getChildAt(position).performClick(); 
        }
	};
    /**
     * Only swaps icons: the host's current tab gets its normal image and the target its focused
     * one, so callers must invoke it before the host changes tabs.
     */
    @Override
    protected void setCurrentTab(int tabPosition) {
        int prePosition=mTabHost.getCurrentTab();
        ImageView preView=((ImageView) mTabViews.get(prePosition).findViewById(R.id.tab_icon));
        ImageView focusView=((ImageView) mTabViews.get(tabPosition).findViewById(R.id.tab_icon));
        preView.setBackgroundDrawable(IconCache.getDrawableByResource(this, mTabIconArray[prePosition][0]));
        focusView.setBackgroundDrawable(IconCache.getDrawableByResource(this, mTabIconArray[tabPosition][1]));
    }      
    
    /**
     * Row per tab index; column 0 is the normal icon, column 1 the focused one.
     */
    private int[][] mTabIconArray=new int[][]{
            {R.drawable.main_navigation_recommend_normal, R.drawable.main_navigation_recommend_focused},
            {R.drawable.main_navigation_rank_normal, R.drawable.main_navigation_rank_focused},
            {R.drawable.main_navigation_cat_normal, R.drawable.main_navigation_cat_focused},
            {R.drawable.main_navigation_search_normal, R.drawable.main_navigation_search_focused},
            {R.drawable.main_navigation_manage_normal, R.drawable.main_navigation_manage_focused}
    };  
}
