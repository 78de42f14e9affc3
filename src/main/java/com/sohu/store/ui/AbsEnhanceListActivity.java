/*
 * Base for list screens built on EnhanceListView. A broadcast receiver for
 * "sohu.intent.action.DOWNLOAD_FINISH" is registered in onResume and removed in onPause. That
 * receiver and the icon-load listener both post messages to mListHandler. The handler refreshes
 * the adapter when the list is idle and reposts the message with a delay while mInScroll is true,
 * a flag the scroll listener keeps. Load-more from the list calls setupData again, so subclasses
 * page through their data there, sized by getPageSize.
 */
package com.sohu.store.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.sohu.store.Constants;
import com.sohu.store.ui.view.EnhanceListView;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.NetworkUtil;

/**
 * ListView基类
 */
public abstract class AbsEnhanceListActivity extends AbsEnhanceActivity 
    implements AdapterView.OnItemClickListener {
    protected EnhanceListView  mListView;
    protected BaseAdapter      mListAdapter;

    /**
     * True whenever the list's scroll state is not idle; read only by mListHandler.
     */
    protected boolean          mInScroll;

    @Override
    protected void onResume() {
        super.onResume();
        
        // Pairing this with onPause keeps the receiver active only between onResume and onPause.
        registerIntentReceivers();
    }

    @Override
    protected void onPause() {
        super.onPause();
        
        unregisterIntentReceivers();
    }

    private void registerIntentReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("sohu.intent.action.DOWNLOAD_FINISH");
        registerReceiver(mReceiver, filter);
    }

    private void unregisterIntentReceivers() {
        unregisterReceiver(mReceiver);
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            GlobalUtil.logV("receive broadcast:" + intent.getAction());
            if (TextUtils.equals(action, "sohu.intent.action.DOWNLOAD_FINISH")) {
                // Removing a pending message before sending means a burst of broadcasts results in
                // one refresh.
                mListHandler.removeMessages(Constants.MSG_DOWNLOAD_COMPLETE);
                mListHandler.sendEmptyMessage(Constants.MSG_DOWNLOAD_COMPLETE);
            }
        }
    };

    @Override
    protected void setupViews() {
        super.setupViews();

        // The layout must have an EnhanceListView with id android.R.id.list; any other view type
        // fails the cast, and a missing one fails on the next line.
        mListView = (EnhanceListView) findViewById(android.R.id.list);

        mListView.setOnItemClickListener(this);
        mListView.setOnScrollListener(new ListViewOnScrollListener());
        mListView.setOnLoadMoreListener(new EnhanceListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // When the launching intent has "load_mose" set to true, the static
                // SearchAppListActivity.isLoadMore flag is set before setupData; nothing here
                // clears it.
                boolean loadMore = getIntent().getBooleanExtra("load_mose", false);
                if(loadMore){
                    SearchAppListActivity.isLoadMore = true;
                }
                setupData();
            }
        });
    }

    class ListViewOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                int totalItemCount) {
            // do nothings
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Touch scrolling and flinging both count as scrolling; only the idle state clears the
            // flag.
            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                mInScroll = true;
            } else {
                mInScroll = false;
            }
        }
    }

    // While the list is scrolling, refreshes are postponed by 300 ms
    protected Handler mListHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Constants.MSG_ICON_READY:
                    // While scrolling, the pending message is replaced by one delayed
                    // LIST_REFRESH_DELAY. The check repeats until the list is idle, then the
                    // adapter is notified once. For example, three icons finishing during a fling
                    // give a single refresh.
                    if (mInScroll) {
                        removeMessages(Constants.MSG_ICON_READY);
                        sendEmptyMessageDelayed(Constants.MSG_ICON_READY,
                                Constants.LIST_REFRESH_DELAY);
                    } else {
                        if (mListAdapter != null) {
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Download completion follows the same defer-while-scrolling rule as icon
                // readiness.
                case Constants.MSG_DOWNLOAD_COMPLETE:
                    if (mInScroll) {
                        removeMessages(Constants.MSG_DOWNLOAD_COMPLETE);
                        sendEmptyMessageDelayed(Constants.MSG_DOWNLOAD_COMPLETE,
                                Constants.LIST_REFRESH_DELAY);
                    } else {
                        if (mListAdapter != null) {
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }
        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    protected View getContentView() {
        return mListView;
    }
    
    protected int getPageSize() {
        // 15 items per page by default, 30 on Wi-Fi; every other network type keeps 15.
        int paseSize = 15;
        switch (NetworkUtil.getNetworkType(this)) {
            case NetworkUtil.NETWORK_WIFI:
                paseSize = 30;
                break;
            default:
                break;
        }
        return paseSize;
    }
    
    /**
     * 获取图标缓存
     */
    protected void preLoadIconCachedDrawable(String url) {
        if(!TextUtils.isEmpty(url)){
            // Null or empty URLs are skipped; no listener is passed, so this call triggers no
            // MSG_ICON_READY refresh.
            IconCache.get(getApplicationContext(), url, null, true);
        }
    }
    
    /**
     * Subclasses pass this to IconCache. Each success is merged into one pending MSG_ICON_READY,
     * and failures are only logged.
     */
    protected final IconCache.OnIconLoadCompleteListener mIconLoadCompleteListener = new IconCache.OnIconLoadCompleteListener() {
        @Override
        public void onLoadComplete(String url, boolean success, Drawable drawable) {
            if (success) {
                mListHandler.removeMessages(Constants.MSG_ICON_READY);
                mListHandler.sendEmptyMessage(Constants.MSG_ICON_READY);
            } else {
                GlobalUtil.logV("icon drawable load failure: " + url);
            }
        }
    };
}
