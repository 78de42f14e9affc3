/*
 * Feeds a pinned-header expandable list where group 0 shows the live rows of a download cursor and
 * each later group shows the App objects in its Group. Group 0 rows are drawn by a
 * DownloadingAdapter that shares the same cursor, so moveCursorToChildPosition must run before
 * each bind or id read. Observers registered on this adapter are kept in its own list. Cursor
 * content changes trigger a requery, and the cursor's data-set change is then relayed to that
 * list. The install button in each downloaded row carries its child position as a tag, and the
 * click handler looks it up in group 1.
 */
package com.sohu.store.ui.download;

import android.app.Activity;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.model.App;
import com.sohu.store.model.Group;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.ui.view.PinnedExpandableListView;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;

import java.io.File;
import java.util.ArrayList;
import java.util.Vector;

/**
 * Group 0 lists the cursor's downloading rows through mDelegate; groups from 1 on list
 * Group.mAppList. A group whose mStatus is not 1, or which has no entries, still reports one
 * child, so a placeholder row fills it: loading for 0, no SD card for 2, empty message for 3 or
 * for a loaded group with no entries.
 */
public class DownloadGroupAdapter extends BaseExpandableListAdapter
        implements PinnedExpandableListView.PinnedHeaderAdapter {

    private Context mContext;

    private ArrayList<Group> mItems;

    private Cursor mCursor;

    private Drawable mDefaultIcon;

    private IconCache.OnIconLoadCompleteListener mIconListener;

    private LayoutInflater mLayoutInflater;

    private ChangeObserver mChangeObserver;

    private MyDataSetObserver mMyDataSetObserver;

    /**
     * Holds the adapter's observers in place of the superclass's own observable, because register
     * and unregister are overridden; notifyDataSetChanged and MyDataSetObserver iterate it.
     */
    private Vector<DataSetObserver> mDataSetObservable;

    private DownloadingAdapter mDelegate;

    private ExpandableListView mListView;


    /**
     * Column index of _id in mCursor, read once in the constructor; getChildId uses it for group 0
     * rows.
     */
    private int mIdIndex;

    private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is set in getChildView to the row's childPosition, so a button without a tag
            // does nothing.
            Integer position = (Integer) v.getTag();
            if (position != null) {
                // group 1 holds the downloaded apps
                final App item = mItems.get(1).mAppList.get(position);
                GlobalUtil.startApkInstallActivity(mContext, item.mPackageName, item.mVersionCode, Uri.fromFile(new File(
                        item.mFilePath)));
            }
        }
    };

    public DownloadGroupAdapter(Activity context, ArrayList<Group> items, Cursor cursor,
            IconCache.OnIconLoadCompleteListener iconListener, ExpandableListView listview) {
        mContext = context;
        mItems = items;
        mCursor = cursor;
        mIconListener = iconListener;
        mListView = listview;

        mDataSetObservable = new Vector<DataSetObserver>();
        // The delegate gets the same Cursor object, so moving mCursor here also moves the row that
        // the delegate reads.
        mDelegate = new DownloadingAdapter(context, mCursor, mIconListener);
        mLayoutInflater = LayoutInflater.from(context);
        mDefaultIcon = context.getResources().getDrawable(R.drawable.ic_default);
        mChangeObserver = new ChangeObserver();
        mMyDataSetObserver = new MyDataSetObserver();


        // getColumnIndexOrThrow throws IllegalArgumentException when the cursor has no _id column,
        // so construction fails there.
        mIdIndex = cursor.getColumnIndexOrThrow("_id");
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        Object child = null;
        // Group 0 never returns a child object, since its rows live in the cursor; an empty app
        // list also gives null for the placeholder row.
        if (groupPosition > 0) {
            final Group group = mItems.get(groupPosition);
            final ArrayList<App> appList = group.mAppList;
            if (appList.size() == 0) {
                child = null;
            } else {
                child = appList.get(childPosition);
            }
        }
        return child;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        long childId = 0;
        // Later groups use the position itself as the id. Group 0 uses the row's _id, stays 0 when
        // the cursor cannot move, and becomes -1 when getLong fails.
        if (groupPosition > 0) {
            childId = childPosition;
        } else {
            if (moveCursorToChildPosition(groupPosition, childPosition)) {
                childId = getLong(mIdIndex);
            }
        }
        return childId;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        final Group group = mItems.get(groupPosition);
        int count = 1;
        if (group.mStatus == Group.STATUS_LOADED) {
            // An empty group still gives 1 so the placeholder row shows.
            count = Math.max(getEntryCount(groupPosition), 1);
        }
        return count;
    }

    @Override
    public void configurePinnedHeader(View header, int groupPosition, int childPosition) {
        final boolean isExpanded = mListView.isGroupExpanded(groupPosition);
        // The header view is passed as convertView, so getGroupView only relabels it and never
        // inflates, which is why the null parent is acceptable.
        getGroupView(groupPosition, isExpanded, header, null);
    }

    @Override
    public Object getGroup(int groupPosition) {
        return mItems.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return mItems.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(R.layout.list_item_group, parent, false);
        }
        final TextView title = (TextView) convertView.findViewById(R.id.title);
        final Group group = (Group) getGroup(groupPosition);
        if (isExpanded) {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_down, 0);
        } else {
            title.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_right, 0);
        }

        if (group.mStatus == Group.STATUS_LOADED) {
            // For example, a loaded group titled T with 3 entries shows "T (3)"; an empty-status
            // group shows "T (0)", and loading or no-SD-card groups show the bare title.
            title.setText(group.mTitle + " (" + getEntryCount(groupPosition) + ")");
        } else if (group.mStatus == Group.STATUS_EMPTY) {
            title.setText(group.mTitle + " (0)");
        } else {
            title.setText(group.mTitle);
        }

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public int getPinnedHeaderState(int groupPosition, int childPosition) {
        // Returns 0 for a negative group, 2 when childPosition is the group's last child, and 0
        // when childPosition is -1 on a collapsed group; every other case gives 1. For example, a
        // loaded group with 3 entries and childPosition 2 gives 2.
        if (groupPosition < 0) {
            return 0;
        }

        final int childCount = getChildrenCount(groupPosition);
        if (childPosition == childCount - 1) {
            return 2;
        } else if (childPosition == -1 && !mListView.isGroupExpanded(groupPosition)) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        // Clamps an out-of-range group into 0..size-1 before reading mItems; with an empty mItems
        // the index becomes -1 and get throws.
        if (groupPosition < 0) {
            groupPosition = 0;
        }
        if (groupPosition >= mItems.size()) {
            groupPosition = mItems.size() - 1;
        }
        final Group group = (Group) getGroup(groupPosition);
        // Placeholder rows are inflated fresh on every call and never reuse convertView. A loaded
        // group with no entries falls through to the same empty message that an empty-status group
        // gets.
        if (group.mStatus != Group.STATUS_LOADED || getEntryCount(groupPosition) == 0) {
            if (group.mStatus == Group.STATUS_LOADING) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_loading, parent, false);
            } else if (group.mStatus == Group.STATUS_NO_SDCARD) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_message, parent, false);
                final TextView messageTextView = (TextView) convertView.findViewById(R.id.message_txt);
                messageTextView.setText(R.string.manage_no_sdcard);
            } else if (group.mStatus == Group.STATUS_EMPTY || group.mStatus == Group.STATUS_LOADED) {
                convertView = mLayoutInflater.inflate(R.layout.list_item_message, parent, false);
                final TextView messageTextView = (TextView) convertView.findViewById(R.id.message_txt);
                if (groupPosition == 0) {
                    messageTextView.setText(R.string.download_manage_group_no_downloading);
                } else {
                    messageTextView.setText(R.string.download_manage_group_no_downloaded);
                }

            }

        } else {
            if (groupPosition == 0) {

                // A recycled view is kept only if it is a DownloadItem; any other recycled view,
                // such as a placeholder or downloaded row, is replaced by the delegate's new view.
                if (convertView == null || !(convertView instanceof DownloadItem)) {
                    convertView = mDelegate.newView();
                }
                // Even and odd child positions alternate between two background selectors; the
                // same rule is applied to downloaded rows below.
                if (childPosition % 2 == 0) {
                    convertView.setBackgroundResource(R.drawable.list_item_bg_event_selector);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_item_bg_odd_selector);
                }
                // The row is bound only when the cursor actually reached childPosition, so a
                // recycled view can keep its old content if the move fails.
                if (moveCursorToChildPosition(groupPosition, childPosition)) {
                    mDelegate.bindView(convertView, childPosition);
                }

            } else {

                final ViewHolder vHolder;
                // Downloaded rows are recognised by the downloaded_item id on the inflated root.
                // Only a freshly inflated row gets a new ViewHolder and the shared install click
                // listener.
                if (convertView == null || convertView.getId() != R.id.downloaded_item) {
                    convertView = mLayoutInflater.inflate(R.layout.list_item_downloaded, parent, false);
                    vHolder = new ViewHolder();
                    vHolder.iconImageView = (ImageView) convertView.findViewById(R.id.icon);
                    vHolder.nameTextView = (TextView) convertView.findViewById(R.id.title);
                    vHolder.versionTextView = (TextView) convertView.findViewById(R.id.version);
                    vHolder.scoreRatingBar = (RatingBar) convertView.findViewById(R.id.rating);
                    vHolder.operateButton = convertView.findViewById(R.id.operation_button);
                    vHolder.operateButton.setOnClickListener(mOperateButtonClickListener);
                    vHolder.operateIcon = (ImageView) convertView.findViewById(R.id.operation_status_icon);
                    vHolder.operateText = (TextView) convertView.findViewById(R.id.operation_status_text);
                    convertView.setTag(vHolder);
                } else {
                    vHolder = (ViewHolder) convertView.getTag();
                }
                if (childPosition % 2 == 0) {
                    convertView.setBackgroundResource(R.drawable.list_item_bg_event_selector);
                } else {
                    convertView.setBackgroundResource(R.drawable.list_item_bg_odd_selector);
                }

                final App item = (App) getChild(groupPosition, childPosition);
                final PackageInfo pkgInfo = PackageInfo.getPackageInfo(mContext.getContentResolver(), item.mPackageName,
                        item.mVersionCode);
                // The stored rating on the App is overwritten whenever a PackageInfo is found for
                // this package name and version code; otherwise its previous value is kept.
                if (pkgInfo != null) {
                    item.mRating = pkgInfo.getAppRating();
                }

                // A null result from IconCache falls back to mDefaultIcon; the callback is cleared
                // afterwards, as in WarnDialog.
                Drawable icon = IconCache.getApkFileIcon(mContext, item.mFilePath, mIconListener, true, false);
                if (icon == null) {
                    icon = mDefaultIcon;
                }
                vHolder.iconImageView.setImageDrawable(icon);
                icon.setCallback(null);

                vHolder.nameTextView.setText(item.mName);
                vHolder.versionTextView.setText(item.mVersionName);
                vHolder.scoreRatingBar.setRating(item.mRating);

                vHolder.operateIcon.setImageResource(R.drawable.app_item_status_install_selector);
                vHolder.operateText.setText(R.string.btn_install);
                // Stores the child position for mOperateButtonClickListener, which reads it back
                // as an Integer.
                vHolder.operateButton.setTag(childPosition);
            }
        }
        return convertView;
    }

    private class ViewHolder {
        ImageView iconImageView;

        TextView nameTextView;

        TextView versionTextView;

        RatingBar scoreRatingBar;

        View operateButton;

        ImageView operateIcon;

        TextView operateText;
    }

    /** The group's downloads (group 0, from the cursor) or apps, without the placeholder row. */
    private int getEntryCount(int groupPosition) {
        // Group 0 counts through the delegate, which counts the shared cursor; the other groups
        // count their app list.
        if (groupPosition == 0) {
            return mDelegate.getCount();
        }
        return mItems.get(groupPosition).mAppList.size();
    }

    int getInt(int cursorIndex) {
        return mCursor.getInt(cursorIndex);
    }

    long getLong(int cursorIndex) {
        // Returns -1 instead of throwing if the cursor read fails, for example when it is not on a
        // valid row.
        long dval = -1;
        try {
            dval = mCursor.getLong(cursorIndex);
        } catch (Exception e) {
        }
        return dval;
    }

    String getString(int cursorIndex) {
        return mCursor.getString(cursorIndex);
    }

    public boolean moveCursorToChildPosition(int groupPosition, int childPosition) {
        boolean moved = false;
        // Only childPosition is used. A closed cursor or a position at or beyond getCount gives
        // false, and a CursorIndexOutOfBoundsException from the move is turned into false.
        if (!mCursor.isClosed() && childPosition < mCursor.getCount()) {
            try {
                moved = mCursor.moveToPosition(childPosition);
            } catch (android.database.CursorIndexOutOfBoundsException ex) {
                moved = false;
            }
        }
        return moved;
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.add(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mDataSetObservable.remove(observer);
    }

    /**
     * Must be paired with unregisterContentObserver on the same cursor. Content changes reach
     * ChangeObserver, and requery changes reach MyDataSetObserver.
     */
    public void registerContentObserver() {
        mCursor.registerContentObserver(mChangeObserver);
        mCursor.registerDataSetObserver(mMyDataSetObserver);
    }

    public void unregisterContentObserver() {
        mCursor.unregisterContentObserver(mChangeObserver);
        mCursor.unregisterDataSetObserver(mMyDataSetObserver);
    }

    private class MyDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            // Relays each change of the cursor's data set to every observer registered on this
            // adapter.
            for (DataSetObserver o : mDataSetObservable) {
                o.onChanged();
            }
        }
    }


    private class ChangeObserver extends ContentObserver {
        public ChangeObserver() {
            // Uses the Looper of the thread that builds the adapter, so onChange runs on that
            // thread.
            super(new Handler());
        }

        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }

        @Override
        public void onChange(boolean selfChange) {
            // Requerying an open cursor notifies its data-set observers, which leads through
            // MyDataSetObserver to the list observers; a closed cursor is left alone and nothing
            // is relayed.
            refreshData();
        }
    }

    void refreshData() {
        if (!mCursor.isClosed()) {
            mCursor.requery();
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // Overridden because the superclass's observable never receives observers here; this walks
        // mDataSetObservable directly.
        for (DataSetObserver o : mDataSetObservable) {
            o.onChanged();
        }
    }

}
