/*
 * Shows one tab's categories as a paged list and opens an app list when a category is tapped. The
 * tab and channel ids come from the launching Intent or from saved state. setupData registers a
 * page request at mStartIndex with the cache manager. onCacheSuccess parses the reply, builds the
 * adapter on the first page or appends later pages, moves mStartIndex to the item count, and stops
 * paging once a page comes back short. onCacheFailed ends paging on one error code, reports other
 * errors on later pages through the list view, and leaves first-page errors to the base class.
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
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.Category;
import com.sohu.store.model.IDataItem;
import com.sohu.store.util.IconCache;

import java.util.ArrayList;

public final class CategoryListActivity extends AbsEnhanceListActivity {

    public static final String EXTRA_ONETABID = "extra_onetabid";
    private static final int CACHE_ID_CATEGORY_LIST = 1;

    /**
     * Requested page size; it is read in onCreate and again in every onResume.
     */
    private int mPageSize;
    /**
     * Offset of the next page, kept equal to the number of items already in the adapter.
     */
    private int mStartIndex;
    /**
     * Set once a page returns fewer than mPageSize items, or on error 30002 is not set; after it
     * is true setupData issues no more requests.
     */
    private boolean mReachEnd;
    private int mTabId;
    private int mChannelId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_list);

        // Saved state takes priority over the Intent, so a recreated activity keeps the same tab;
        // -1 and 0 are the defaults when an extra is missing.
        if (savedInstanceState == null) {
            Intent intent = getIntent();
            mTabId = intent.getIntExtra(EXTRA_ONETABID, -1);
            mChannelId = intent.getIntExtra("extra_channel", 0);
        } else {
            mTabId = savedInstanceState.getInt(EXTRA_ONETABID, -1);
            mChannelId = savedInstanceState.getInt("extra_channel", 0);
        }
        mPageSize = getPageSize();
        setupViews();
        setupData();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_ONETABID, mTabId);
        outState.putInt("extra_channel", mChannelId);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The adapter stays null until the first page arrives.
        if (mListAdapter != null) {
            mListAdapter.notifyDataSetChanged();
        }

        mPageSize = getPageSize();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void setupViews() {
        super.setupViews();
        // Entered here and left through changeContentViewState(false) when the first page arrives
        // or error 30002 comes back.
        changeContentViewState(true);
    }

    @Override
    protected void setupData() {
        if (!mReachEnd) {
            // Asks for mPageSize items starting at mStartIndex; the reply comes back under
            // CACHE_ID_CATEGORY_LIST.
            RequestInfo requestInfo = RequestInfoFactory.getAppListRequest(
                    getApplication(), 3,
                    getString(R.string.menu_category), mTabId, "", 0, "",
                    mStartIndex, mPageSize);
            mCacheManager.register(CACHE_ID_CATEGORY_LIST, requestInfo, this);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
        Category cat = (Category) parent.getAdapter().getItem(position);
        // A null item opens nothing; otherwise the tab id, the category id and name, and a header
        // flag go to AppListActivity.
        if (cat != null) {
            Intent intent = new Intent(this, AppListActivity.class);
            intent.putExtra("extra_onetabid", mTabId);
            intent.putExtra("extra_twotabid", cat.mId);
            intent.putExtra("extra_show_header", true);
            intent.putExtra("extra_title", cat.mName);
            startActivity(intent);
        }
    }

    @Override
    public void onCacheSuccess(int notifyID, RequestInfo requestInfo,
            Object response) {

        switch (notifyID) {
            case CACHE_ID_CATEGORY_LIST: {
                ArrayList<IDataItem> catList = ApiParser.getCategoryList(
                        (String) response, this);
                // First page: the adapter is built around the parsed list, even when that list is
                // null or empty.
                if (mListAdapter == null) {
                    changeContentViewState(false);
                    mListAdapter = new CategoryListAdapter(this, catList,
                            mIconLoadCompleteListener);
                    mListView.setAdapter(mListAdapter);
                    mListAdapter.notifyDataSetChanged();
                } else {
                    // Later pages are added one item at a time. Because the adapter has
                    // notify-on-change turned off, a single notifyDataSetChanged follows the loop.
                    // An empty page changes nothing here.
                    if (catList != null && catList.size() > 0) {
                        int size = catList.size();
                        for (int i = 0; i < size; i++) {
                            ((ArrayAdapter<IDataItem>) mListAdapter)
                                    .add(catList.get(i));
                        }
                        mListView.onLoadComplete();
                        mListAdapter.notifyDataSetChanged();
                    }
                }

                // Example with mPageSize 20: a full first page leaves mStartIndex at 20. A
                // following page of 7 moves it to 27, and being short it ends paging.
                mStartIndex = mListAdapter.getCount();
                if (catList == null || catList.size() == 0
                        || catList.size() < mPageSize) {
                    mReachEnd = true;
                    mListView.onLoadFinish();
                }

                break;
            }
            default: {
                super.onCacheSuccess(notifyID, requestInfo, response);
                break;
            }
        }
    }

    @Override
    public void onCacheFailed(int notifyID, RequestInfo requestInfo,
            CacheException error) {
        if (notifyID == CACHE_ID_CATEGORY_LIST) {
            // Error code 30002 ends paging and leaves the loading state instead of being reported
            // as a failure.
            if (error.getErrorCode() == 30002) {
                mListView.onLoadFinish();
                changeContentViewState(false);
            } else {
                // A failure after at least one page is shown through the list view; a first-page
                // failure goes to the base class.
                if (mStartIndex > 0) {
                    mListView.onLoadError();
                } else {
                    super.onCacheFailed(notifyID, requestInfo, error);
                }
            }
        } else {
            super.onCacheFailed(notifyID, requestInfo, error);
        }
    }

    /**
     * List adapter for Category list items.
     */
    public class CategoryListAdapter extends ArrayAdapter<IDataItem> {
        private LayoutInflater mLayoutInflater;
        private ArrayList<IDataItem> mItems;
        private IconCache.OnIconLoadCompleteListener mIconListener;
        private Drawable mDefaultDrawable;

        public CategoryListAdapter(Context context, ArrayList<IDataItem> items,
                IconCache.OnIconLoadCompleteListener iconListener) {
            super(context, 0, items);
            // Turns off ArrayAdapter's notification on each add, so callers must call
            // notifyDataSetChanged themselves after adding.
            setNotifyOnChange(false);
            mItems = items;
            mIconListener = iconListener;
            mLayoutInflater = LayoutInflater.from(context);
            mDefaultDrawable = context.getResources().getDrawable(
                    R.drawable.ic_default);
        }

        @Override
        public int getCount() {
            // Counts the list passed to the constructor, giving 0 when that list is null.
            return mItems == null ? 0 : mItems.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vHolder = null;
            // New rows are inflated once and their child views are stored in a ViewHolder tag;
            // recycled rows reuse that holder without further lookups.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(
                        R.layout.list_item_category, null);

                vHolder = new ViewHolder();
                vHolder.iconImageView = (ImageView) convertView
                        .findViewById(R.id.icon);
                vHolder.titleTextView = (TextView) convertView
                        .findViewById(R.id.title);
                vHolder.descriptionView = (TextView) convertView
                        .findViewById(R.id.description);
                convertView.setTag(vHolder);
            } else {
                vHolder = (ViewHolder) convertView.getTag();
            }

            // Alternates the row background between even and odd positions.
            if (position % 2 == 0) {
                convertView
                        .setBackgroundResource(R.drawable.list_item_bg_event_selector);
            } else {
                convertView
                        .setBackgroundResource(R.drawable.list_item_bg_odd_selector);
            }

            Category cat = (Category) getItem(position);
            // Falls back to the shared default icon when the category has no URL or the cache
            // returns nothing.
            Drawable icon = getIconCachedDrawable(cat.mIconUrl);
            if (icon == null) {
                vHolder.iconImageView.setImageDrawable(mDefaultDrawable);
                mDefaultDrawable.setCallback(null);
            } else {
                vHolder.iconImageView.setImageDrawable(icon);
                icon.setCallback(null);
            }

            vHolder.titleTextView.setText(cat.mName);
            vHolder.descriptionView.setText(cat.mDescription);
            return convertView;
        }

        public Drawable getIconCachedDrawable(String iconUrl) {
            // An empty or null URL skips the cache and yields null. Otherwise the request uses the
            // application context and reports finished loads to the listener given to the
            // constructor.
            return TextUtils.isEmpty(iconUrl) ? null : IconCache.get(
                    getContext().getApplicationContext(), iconUrl,
                    mIconListener, true);
        }
    }

    /**
     * Static, so it holds no reference to the activity; it keeps each row's child views.
     */
    private static class ViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextView descriptionView;
    }
}
