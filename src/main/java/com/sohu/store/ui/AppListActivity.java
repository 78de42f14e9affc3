/*
 * Shows a paged list of apps, optionally topped by an auto-advancing banner gallery, a title bar
 * and an overlay menu. onCreate reads navigation state from the intent or the saved bundle, builds
 * the adapter and views, and then setupData registers requests with mCacheManager. The answers
 * come back through onCacheSuccess or onCacheFailed, keyed by a notify id. A request at start
 * index 0 asks for two pages and later ones ask for one; items beyond the visible page wait in
 * mPreLoadAppList until the next setupData call moves them in while the following chunk is
 * fetched. mStartIndex, mPreLoadSize and mReachEnd carry the paging state between these calls, and
 * a Handler advances the banner between onResume and onPause.
 */
package com.sohu.store.ui;

import android.content.Intent;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.sohu.store.ui.util.MenuHandler;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.NumberUtil;

import java.util.ArrayList;

public final class AppListActivity extends AbsEnhanceListActivity {

    /**
     * Banner widgets exist only when mShowBanner is set, because setupViews inflates them only
     * then; every use below is guarded by that flag or by a callback that only the banner request
     * triggers.
     */
    private Gallery mBannerGallery;
    private LinearLayout mBannerIndicatorView;
    private View mBannerView;
    /**
     * mShowBanner adds the banner header and its request; mShowBannerAppList switches the list
     * source to the banner detail request and takes the title from mApp, so mApp must be non-null
     * whenever it is true.
     */
    private boolean mShowBanner;
    private boolean mShowBannerAppList;
    /* The following is for preloading two tab list data. */
    private ArrayList<IDataItem> mAppList;
    /**
     * Holds items already fetched but not yet shown; their icons are fetched ahead in the
     * background after each response.
     */
    private ArrayList<IDataItem> mPreLoadAppList;
    /**
     * Size of the preload list when setupData last ran, before it moved items into mAppList;
     * onCacheSuccess uses it to know how many slots of the page are already filled, e.g. page size
     * 20 with 8 preloaded leaves 12 slots for the new response.
     */
    private int mPreLoadSize = 0;
    /** if we are in Category */
    private boolean mIsCategory;
    /* Title bar state. */
    private boolean mShowHeader;
    /**
     * Shown in the title bar, which exists only when mShowHeader is set.
     */
    private String mTitle;
    /** the query channel of the app */
    private int mQueryChannel;
    /* The following is for navigation. */
    private int mMenuId;
    private String mMenuName;
    private int mOneTabId;
    private String mOneTabName;
    private int mTwoTabId;
    private String mTwoTabName;
    /**
     * Supplies the name, category and id for the banner detail request and the title in banner
     * list mode.
     */
    private App mApp;
    /**
     * Created after setupData in onCreate, so it already exists when onResume first posts to it.
     */
    private BannerHandler mBannerHandler;

    private FrameLayout mMenu;
    private NewMenuHandler mMenuHandler;

    /**
     * Notify ids for the two banner requests; onCacheSuccess and onCacheFailed pick their branch
     * by id, so these must differ from Constants.CACHE_ID_APP_LIST and from any id the base class
     * handles.
     */
    private static final int CACHE_ID_BANNER_LIST = 1;
    private static final int CACHE_ID_BANNER_APP_LIST = 2;

    // Loading state
    private boolean mListLoaded;
    private boolean mBannerLoaded;
    /**
     * Set once a response leaves nothing preloaded; from then on setupData does nothing.
     */
    private boolean mReachEnd;
    /**
     * Offset for the next request: the adapter count plus the preloaded items, so a fetch starts
     * after everything already received.
     */
    private int mStartIndex;
    /**
     * Read from getPageSize here and again on each setupData call; every response split below uses
     * it.
     */
    private int mPageSize;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android refuses window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list);
        mMenu = (FrameLayout) findViewById(R.id.menu_container); 
        // The menu is built once here; the back, key, touch and pause handlers below show or hide
        // it.
        mMenuHandler = NewMenuHandler.getInstance(this, mMenu);
        mMenuHandler.onCreateOptionsMenu();
        // A fresh start reads intent extras; a recreation reads the bundle written by
        // onSaveInstanceState under the same keys. The int ids default to 0 from the intent but -1
        // from the bundle, which matters only when a key is absent.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mApp = (App) intent.getSerializableExtra("extra_app");
            mOneTabId = intent.getIntExtra("extra_onetabid", 0);
            mOneTabName = intent.getStringExtra("extra_onetabname");
            mTwoTabId = intent.getIntExtra("extra_twotabid", 0);
            mTwoTabName = intent.getStringExtra("extra_twotabname");
            mMenuId = intent.getIntExtra("extra_menuid", 0);
            mMenuName = intent.getStringExtra("extra_menuname");
            mQueryChannel = intent.getIntExtra("extra_query_channel", Constants.QUERY_CHANNEL_NORMAL);
            mShowBanner = intent.getBooleanExtra("extra_show_banner", false);
            mShowHeader = intent.getBooleanExtra("extra_show_header", false);
            mShowBannerAppList = intent.getBooleanExtra("extra_show_banner_list", false);
            // In banner list mode the title comes from mApp, so the caller must pass extra_app or
            // this line throws.
            if (mShowBannerAppList) {
                mTitle = mApp.mName;
            } else {
                mTitle = intent.getStringExtra("extra_title");
            }
            mIsCategory = intent.getBooleanExtra("extra_is_category", false);
        } else {
            mApp = (App) savedInstanceState.getSerializable("extra_app");
            mOneTabId = savedInstanceState.getInt("extra_onetabid", -1);
            mOneTabName = savedInstanceState.getString("extra_onetabname");
            mTwoTabId = savedInstanceState.getInt("extra_twotabid", -1);
            mTwoTabName = savedInstanceState.getString("extra_twotabname");
            mMenuId = savedInstanceState.getInt("extra_menuid", -1);
            mMenuName = savedInstanceState.getString("extra_menuname");
            mQueryChannel = savedInstanceState.getInt("extra_query_channel", Constants.QUERY_CHANNEL_NORMAL);
            mShowBanner = savedInstanceState.getBoolean("extra_show_banner", false);
            mShowHeader = savedInstanceState.getBoolean("extra_show_header", false);
            mShowBannerAppList = savedInstanceState.getBoolean("extra_show_banner_list", false);
            if (mShowBannerAppList) {
                mTitle = mApp.mName;
            } else {
                mTitle = savedInstanceState.getString("extra_title");
            }
            mIsCategory = savedInstanceState.getBoolean("extra_is_category", false);
        }
        // The page size is needed before setupData, which splits responses by it.
        mPageSize = getPageSize();
        mAppList = new ArrayList<IDataItem>();
        mPreLoadAppList = new ArrayList<IDataItem>();

        // Category lists pass three extra false flags to the adapter; both adapters wrap mAppList,
        // so changes to that list appear after notifyDataSetChanged.
        if (mIsCategory) {
            mListAdapter = new AppListAdapter(this, mAppList, mIconLoadCompleteListener, mOneTabId, mOneTabName, mTwoTabId,
                    mTwoTabName, mMenuId, mMenuName, false, false, false);
        } else {
            mListAdapter = new AppListAdapter(this, mAppList, mIconLoadCompleteListener, mOneTabId, mOneTabName, mTwoTabId,
                    mTwoTabName, mMenuId, mMenuName);
        }
        // Views are built before any request is registered, so the list and banner widgets that
        // the callbacks write to already exist.
        setupViews();
        
        if (mShowBanner) {
            setupBannerData();
        }
        setupData();

        mBannerHandler = new BannerHandler();
        // 在onDestroy中注销
        getSohuApplication().registerOnAppInstallStateChangeListener(
                mOnInstallStateChangeListener);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Every field read back in onCreate's restore branch is written here under the same key; a
        // field kept across recreation needs an entry in both places. Loaded lists and paging
        // state are not saved, so a recreated activity fetches from index 0.
        outState.putSerializable("extra_app", mApp);
        outState.putInt("extra_onetabid", mOneTabId);
        outState.putString("extra_onetabname", mOneTabName);
        outState.putInt("extra_twotabid", mTwoTabId);
        outState.putString("extra_twotabname", mTwoTabName);
        outState.putInt("extra_menuid", mMenuId);
        outState.putString("extra_menuname", mMenuName);
        outState.putBoolean("extra_show_banner_list", mShowBannerAppList);
        outState.putBoolean("extra_is_category", mIsCategory);
        outState.putBoolean("extra_show_banner", mShowBanner);
        outState.putBoolean("extra_show_header", mShowHeader);
        outState.putString("extra_title", mTitle);
        outState.putInt("extra_query_channel", mQueryChannel);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the rows on each return to the foreground.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }
        // Restarts banner auto-advance; onPause removes the pending message, so only one loop runs
        // at a time.
        if (mShowBanner && mBannerHandler != null) {
            mBannerGallery.requestLayout();
            mBannerHandler.sendEmptyMessageDelayed(0, Constants.BANNER_RUN_DURATION);
        }
    }

    @Override
    protected void onPause() {
        // Hides the overlay menu so it is not left open when the activity comes back.
        if(mMenuHandler.getVisibility() == View.VISIBLE){
            mMenuHandler.setVisibility(View.GONE);
        }
        super.onPause();
        if (mShowBanner && mBannerHandler != null)
            mBannerHandler.removeMessages(0);
    }

    @Override
    protected void onDestroy() {
        // 注销之前注册的手机安装/卸载app的监听器
        getSohuApplication().removeOnAppInstallStateChangeListener(mOnInstallStateChangeListener);
        super.onDestroy();
    }
    
    @Override
    public void onBackPressed() {
        // Back closes an open menu first and leaves the activity only when the menu is hidden.
        if(mMenuHandler.getVisibility() == View.VISIBLE){
            mMenuHandler.menuExit();
        }else{
            super.onBackPressed();
        }

    }
    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
        // Only key-up toggles the menu, so one press acts once; every key event still goes on to
        // the base dispatch.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_MENU:
                if(mMenuHandler.getVisibility() == View.VISIBLE){
                    mMenuHandler.menuExit();
                }else{
                    mMenuHandler.showMenu();
                }
                break;

            default:
                break;
            }
        }
        return super.dispatchKeyEvent(event);
    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A release outside the menu rect closes the menu; the touch is still dispatched
        // afterwards, so the view beneath it also receives it.
        if(ev.getAction() == MotionEvent.ACTION_UP){
        if (mMenuHandler.getVisibility() == View.VISIBLE && !isTouchMenu(ev)){
                mMenuHandler.menuExit();
            }
        }
        return super.dispatchTouchEvent(ev);
    }
    
    /**
     * Compares the event x and y directly with the menu handler's rect, edges included, so both
     * must use the same coordinate space; with a rect from (0,400) to (480,800), a release at y
     * 399 counts as outside.
     */
    public boolean isTouchMenu(MotionEvent ev){
        Rect menuRectPos = mMenuHandler.getMenuRectPos();
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        if (x < menuRectPos.left || x > menuRectPos.right || y < menuRectPos.top ||
                y > menuRectPos.bottom) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Initialize views which in ListActivity.
     */
    @Override
    protected void setupViews() {
        // The base setup runs first because mListView is used below.
        super.setupViews();

        // The banner is added as a header before setAdapter is called at the end of this method;
        // older Android versions reject ListView headers added after an adapter is set.
        if (mShowBanner) {
            mBannerView = LayoutInflater.from(this).inflate(R.layout.banner_area, null);
            mListView.addHeaderView(mBannerView);
            mBannerIndicatorView = (LinearLayout) mBannerView.findViewById(R.id.banner_indicator);
            mBannerGallery = (Gallery) mBannerView.findViewById(R.id.banner_gallery);
            mBannerGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    // Gallery positions run past the banner count, so the position is reduced
                    // modulo the count to pick the dot to check; with 3 banners, position 301
                    // lights dot 1.
                    int count = ((BannerListAdapter) mBannerGallery.getAdapter()).getItemCount();
                    int pos = position % count;
                    int childCount = mBannerIndicatorView.getChildCount();
                    for (int i = 0; i < childCount; i++) {
                        ImageView img = (ImageView) mBannerIndicatorView.getChildAt(i);
                        if (i == pos) {
                            img.setImageResource(R.drawable.ic_point_checked);
                        } else {
                            img.setImageResource(R.drawable.ic_point_normal);
                        }
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
            mBannerGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    BannerListAdapter adapter = (BannerListAdapter) parent.getAdapter();
                    // Uses the same modulo reduction as the selection listener to map the gallery
                    // position to a banner.
                    App app = adapter.getItem(position % adapter.getItemCount());
                    // A banner without a package name opens another instance of this activity as a
                    // sub-list with a title bar, using the banner id as the second tab id, or 0 if
                    // it is not numeric; a banner with a package opens the detail screen.
                    if (TextUtils.isEmpty(app.mPackageName)) {
                        Intent intent = new Intent(AppListActivity.this, AppListActivity.class);
                        intent.putExtra("extra_onetabid", mOneTabId);
                        intent.putExtra("extra_twotabid", NumberUtil.toInt(app.mId, 0));
                        intent.putExtra("extra_title", app.mName);
                        intent.putExtra("extra_channel", 1);
                        intent.putExtra("extra_show_header", true);
                        intent.putExtra("extra_query_channel", Constants.QUERY_CHANNEL_NORMAL);
                        startActivity(intent);
                    } else {
                        GlobalUtil.startAppDetailActivity(AppListActivity.this, app, mOneTabId,
                                mOneTabName, mTwoTabId, mTwoTabName, mMenuId, mMenuName, mQueryChannel);
                    }
                }
            });
        }

        // The title bar stub is inflated only on request, and its back button simply finishes the
        // activity.
        if (mShowHeader) {
            ViewStub stub = (ViewStub) findViewById(R.id.title_bar_viewstub);
            stub.inflate();
            ((TextView) findViewById(android.R.id.title)).setText(mTitle);
            View backBtn = findViewById(R.id.title_left_button);
            backBtn.setVisibility(View.VISIBLE);
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        // The adapter is set after any header; the true content state lasts until a cache callback
        // calls changeContentViewState(false).
        mListView.setAdapter(mListAdapter);
        changeContentViewState(true);
    }

    /**
     * Adds one blank dot per banner, all with the same left margin; their images are set only when
     * the gallery selects an item.
     */
    private void setupBannerIndicatorView(int size) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) getResources().getDimension(R.dimen.indicator_padding);
        for (int i = 0; i < size; i++) {
            ImageView img = new ImageView(this);
            mBannerIndicatorView.addView(img, params);
        }
    }

    @Override
    protected void setupData() {
        // Once the end is reached this does nothing. Otherwise it moves up to one page from the
        // preload list into the visible list and then requests the next chunk; with page size 20,
        // 35 preloaded gives 20 moved and 15 kept, and 8 preloaded gives all 8 moved.
        if (!mReachEnd) {
            mPageSize = getPageSize();
            int startPos = mAppList.size(); 
            // Recorded before the move so that onCacheSuccess knows how many visible slots the
            // preload already filled.
            mPreLoadSize = mPreLoadAppList.size();
            // Preloaded items are shown here only while the network is available.
            if (mPreLoadSize > 0 && NetworkUtil.isNetworkAvailable(this)) {
                // 如果预先缓存的个数小于pageSize
                if (mPreLoadSize < mPageSize) {
                    mAppList.addAll(mPreLoadAppList);
                    mPreLoadAppList.clear();
                    mListAdapter.notifyDataSetChanged();
                } else {
                    for (int i = 0; i < mPageSize; i++) {
                        mAppList.add(mPreLoadAppList.get(i));
                    }
                    for (int i = 0; i < mPageSize; i++) {
                        // remove(Object) drops the first equal element, here the item just copied
                        // to position startPos + i, not an item at an index.
                        mPreLoadAppList.remove(mAppList.get(startPos + i));
                    }
                    mListAdapter.notifyDataSetChanged();
                }
            }

            // Banner list mode fetches the detail of mApp; otherwise the tab and menu list is
            // fetched.
            if (mShowBannerAppList) {
                setupBannerListData();
            } else {
                setupAppListData();
            }
        }
    }

    protected void setupAppListData() {
        // The first request fetches two pages so one can be preloaded
        int request_num = mPageSize;
        // At start index 0 twice the page size is requested, e.g. 40 for a page of 20, so the
        // surplus fills the preload list.
        if (mStartIndex == 0) {
            request_num = mPageSize * 2;
        }
        RequestInfo requestInfo = RequestInfoFactory.getAppListRequest(this, mOneTabId,
                mOneTabName, mTwoTabId, mTwoTabName, mMenuId, mMenuName, mStartIndex, request_num);
        // The answer arrives at onCacheSuccess or onCacheFailed with notify id CACHE_ID_APP_LIST.
        mCacheManager.register(Constants.CACHE_ID_APP_LIST, requestInfo, this);
    }

    @Override
    protected void setupBannerData() {
        // Fetches the banner items for the current tabs; the answer comes back under
        // CACHE_ID_BANNER_LIST.
        RequestInfo requestInfo = RequestInfoFactory.getSpecAppListRequest(this, mOneTabId,
                mOneTabName, mTwoTabId, mTwoTabName);
        mCacheManager.register(CACHE_ID_BANNER_LIST, requestInfo, this);
    }

    protected void setupBannerListData() {
        int request_num = mPageSize;
        if (mStartIndex == 0) {
            request_num = mPageSize * 2;
        }
        // Keyed by mApp's category, id and name, so mApp must be set; the page sizing is the same
        // as in setupAppListData.
        RequestInfo requestInfo = RequestInfoFactory.getSpecDetailRequest(this, mOneTabId,
                mOneTabName, mTwoTabId, mTwoTabName, mApp.mCategoryName, mApp.mId, mApp.mName, mStartIndex, request_num);
        mCacheManager.register(CACHE_ID_BANNER_APP_LIST, requestInfo, this);
    }

    // ListView item Click
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The parent's adapter resolves the position, including any header row, and positions
        // whose item is null are ignored.
        App app = (App) parent.getAdapter().getItem(position);
        if (app != null) {
            GlobalUtil.startAppDetailActivity(this, app, mOneTabId, mOneTabName, mTwoTabId,
                    mTwoTabName, mMenuId, mMenuName, mQueryChannel);
        }
    }

    @Override
    public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
        switch (notifyID) {
            case CACHE_ID_BANNER_LIST:
                ArrayList<App> bannerList = ApiParser.getSpecAppList((String) response);
                // A missing or empty banner list removes the header so that no blank area remains
                // above the list.
                if (bannerList != null && bannerList.size() > 0) {
                    setupBannerIndicatorView(bannerList.size());
                    BannerListAdapter bannerAdapter = new BannerListAdapter(this, bannerList);
                    mBannerGallery.setAdapter(bannerAdapter);
                    // Starts at banner count times 100, which modulo the count is banner 0,
                    // matching the modulo math in the gallery listeners.
                    mBannerGallery.setSelection(bannerList.size() * 100);
                } else {
                    if (mBannerView != null) {
                        mListView.removeHeaderView(mBannerView);
                    }
                }
                // The loading state ends here only if the list has also answered; the
                // CACHE_ID_APP_LIST branch checks the reverse.
                mBannerLoaded = true;
                if (mListLoaded)
                    changeContentViewState(false);
                break;

            case CACHE_ID_BANNER_APP_LIST:
                ArrayList<IDataItem> bannerAppList = ApiParser.getAppList((String) response, this);
                // The first response fills an empty list: up to one page is shown and the rest is
                // preloaded, so with page 20 and 40 received, 20 are shown and 20 kept.
                if (mAppList.size() == 0) {
                    changeContentViewState(false);
                    if (bannerAppList.size() <= mPageSize) {
                        mAppList.addAll(bannerAppList);
                    } else {
                        for (int i = 0; i < mPageSize; i++) {
                            mAppList.add(bannerAppList.get(i));
                        }
                        for (int i = mPageSize; i < bannerAppList.size(); i++) {
                            mPreLoadAppList.add(bannerAppList.get(i));
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                } else if (bannerAppList != null && bannerAppList.size() > 0) {
                    // For later responses, if setupData already moved a full page from the
                    // preload, all new items are preloaded; otherwise they first fill the
                    // remaining page size minus mPreLoadSize slots. With page 20, 8 moved and 20
                    // received, 12 are shown and 8 kept; with only 5 received, all 5 are shown.
                    if (mPreLoadSize >= mPageSize) {
                        mPreLoadAppList.addAll(bannerAppList);
                    } else {
                        if (bannerAppList.size() >= mPageSize - mPreLoadSize) {
                            for (int i = 0; i < mPageSize - mPreLoadSize; i++) {
                                mAppList.add(bannerAppList.get(i));
                            }
                            for (int i = mPageSize - mPreLoadSize; i < bannerAppList.size(); i++) {
                                mPreLoadAppList.add(bannerAppList.get(i));
                            }
                        } else {
                            mAppList.addAll(bannerAppList);
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                    mListView.onLoadComplete();
                }

                // A copy is iterated off the UI thread so later changes to mPreLoadAppList cannot
                // affect it; icons are fetched 50 ms apart, and any exception stops the loop with
                // a log line.
                final ArrayList<IDataItem> preLoadBannerItems = new ArrayList<IDataItem>(mPreLoadAppList);
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            for (int i = 0; i < preLoadBannerItems.size(); i++) {
                                App app = (App) preLoadBannerItems.get(i);
                                preLoadIconCachedDrawable(app.mIconUrl);
                                Thread.sleep(50);
                            }
                        } catch (Exception e) {
                            Log.e("call onCacheSuccess in AppListActivity.java", e.getMessage());
                        }
                        return null;
                    }
                }.execute();
                // The next request starts after all shown and preloaded items, e.g. 20 shown plus
                // 20 preloaded gives 40.
                mStartIndex = mListAdapter.getCount() + mPreLoadAppList.size();
                // A response that leaves nothing preloaded marks the end: setupData stops
                // requesting and the list footer is finished.
                if (bannerAppList == null || mPreLoadAppList.size() == 0) {
                    mReachEnd = true;
                    mListView.onLoadFinish();
                }
                break;
            case Constants.CACHE_ID_APP_LIST:
                ArrayList<IDataItem> appList = ApiParser.getAppList((String) response, this);

                // With the banner shown, the first page sets mListLoaded and ends the loading
                // state only if the banner has already answered; the rest of this branch splits
                // responses as the banner list branch does.
                if (mAppList.size() == 0) {
                    if (mShowBanner) {
                        mListLoaded = true;
                        if (mBannerLoaded)
                            changeContentViewState(false);
                    } else {
                        changeContentViewState(false);
                    }
                    if (appList.size() <= mPageSize) {
                        mAppList.addAll(appList);
                    } else {
                        for (int i = 0; i < mPageSize; i++) {
                            mAppList.add(appList.get(i));
                        }
                        for (int i = mPageSize; i < appList.size(); i++) {
                            mPreLoadAppList.add(appList.get(i));
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                } else if (appList != null && appList.size() > 0) {
                    if (mPreLoadSize >= mPageSize) {
                        mPreLoadAppList.addAll(appList);
                    } else {
                        if (appList.size() >= mPageSize - mPreLoadSize) {
                            for (int i = 0; i < mPageSize - mPreLoadSize; i++) {
                                mAppList.add(appList.get(i));
                            }
                            for (int i = mPageSize - mPreLoadSize; i < appList.size(); i++) {
                                mPreLoadAppList.add(appList.get(i));
                            }
                        } else {
                            mAppList.addAll(appList);
                        }
                    }
                    mListAdapter.notifyDataSetChanged();
                    mListView.onLoadComplete();
                }

                // Prefetches icons of the preloaded items from a copy, as in the banner list
                // branch.
                final ArrayList<IDataItem> preLoadItems = new ArrayList<IDataItem>(mPreLoadAppList);
                new AsyncTask<Void, Void, Void>() {

                    @Override
                    protected Void doInBackground(Void... params) {
                        try {
                            for (int i = 0; i < preLoadItems.size(); i++) {
                                App app = (App) preLoadItems.get(i);
                                preLoadIconCachedDrawable(app.mIconUrl);
                                Thread.sleep(50);
                            }
                        } catch (Exception e) {
                            Log.e("call onCacheSuccess", e.getMessage());
                        }
                        return null;
                    }
                }.execute();
                // The next offset and the end check follow the same rules as the banner list
                // branch.
                mStartIndex = mListAdapter.getCount() + mPreLoadAppList.size();
                if (appList == null || mPreLoadAppList.size() == 0) {
                    mReachEnd = true;
                    mListView.onLoadFinish();
                }
                break;
            default:
                // Any other id is left to the base class.
                super.onCacheSuccess(notifyID, requestInfo, response);

        }
    }

    @Override
    public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {
        // Every failure ends the content loading state before the cases below run.
        changeContentViewState(false);
        if (notifyID == Constants.CACHE_ID_APP_LIST) {
            // For error code 30002 the footer completes if preloaded items remain to show and
            // finishes otherwise; other errors show a footer error after the first page, while a
            // first-page failure goes to the base class.
            if (error.getErrorCode() == 30002) {
                if (mPreLoadAppList.size() != 0) {
                    mListView.onLoadComplete();
                } else {
                    mListView.onLoadFinish();
                }
            } else {
                if (mStartIndex > 0) {
                    mListView.onLoadError();
                } else {
                    super.onCacheFailed(notifyID, requestInfo, error);
                }
            }
        } else if (notifyID == CACHE_ID_BANNER_APP_LIST) {
            // For the banner detail list, error code 30002 always finishes the footer; other
            // errors are handled as in the app list case.
            if (error.getErrorCode() == 30002) {
                changeContentViewState(false);
                mListView.onLoadFinish();
            } else {
                if (mStartIndex > 0) {
                    changeContentViewState(false);
                    mListView.onLoadError();
                } else {
                    super.onCacheFailed(notifyID, requestInfo, error);
                }
            }
        } else {
            super.onCacheFailed(notifyID, requestInfo, error);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // With a title bar, item selection goes to MenuHandler; otherwise the default handling
        // applies.
        return mShowHeader ? MenuHandler.onOptionsItemSelected(this, item) : super.onOptionsItemSelected(item);
    }

    /**
     * Each dispatched message moves the gallery one item forward with animation and posts the next
     * one after BANNER_RUN_DURATION, so the loop runs until onPause removes message 0. Because
     * dispatchMessage is overridden, any message sent to this handler advances the banner.
     */
    private class BannerHandler extends Handler {

        @Override
        public void dispatchMessage(Message msg) {
            mBannerGallery.setSelection(mBannerGallery.getSelectedItemPosition() + 1, true);
            msg.getTarget().sendEmptyMessageDelayed(0, Constants.BANNER_RUN_DURATION);
        }
    }

    /**
     * Redraws the rows whenever an app is installed, while uninstalls cause no refresh; it is
     * registered in onCreate and removed in onDestroy.
     */
    private final SohuApplication.OnAppInstallStateChangeListener mOnInstallStateChangeListener = 
        new SohuApplication.OnAppInstallStateChangeListener() {

        @Override
        public void onChange(boolean isInstall, String packageName, boolean expectedPkg) {
            GlobalUtil.logV("call OnAppInstallStateChangeListener in AppListActivity");
            if (isInstall) {
                if (mListAdapter != null) {
                    mListAdapter.notifyDataSetChanged();
                }
            }
        }
    };
}
