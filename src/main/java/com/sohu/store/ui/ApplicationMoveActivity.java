/*
 * Lists the user's installed non-system apps in three expandable groups (apps in phone storage
 * that can go to the SD card, apps already on the SD card, and apps that cannot move) above bars
 * showing phone and SD card usage. onCreate builds the three groups in a fixed order and starts
 * ApplicationLoadThread, which sorts apps into the groups off the UI thread, stores the sorted
 * lists in the activity fields and sends MSG_LOADED. The handler then copies those lists into the
 * groups and either creates GroupAdapter or refreshes it. A row's operation button opens the
 * system app-details screen for its package; the code here moves nothing itself. A popup menu from
 * NewMenuHandler opens with the menu key and closes on back, pause, a second menu key or a touch
 * outside it.
 */
package com.sohu.store.ui;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.App;
import com.sohu.store.model.Group;
import com.sohu.store.ui.util.ComparatorFactory;
import com.sohu.store.ui.util.NewMenuHandler;
import com.sohu.store.ui.view.PinnedExpandableListView;
import com.sohu.store.ui.view.TextProgressBar;
import com.sohu.store.util.ApkUtil;
import com.sohu.store.util.FileUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.IconCache;
import com.sohu.store.util.StorageUtil;
import com.sohu.store.util.StringUtil;
import com.sohu.store.util.TimeUtil;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 应用程序转移
 */
public class ApplicationMoveActivity extends AbsManageActivity {

    /**
     * Activity Action for the application details settings, the data is a
     * "package:" Uri of the package name
     */
    private static final String ACTION_APPLICATION_DETAILS_SETTINGS = "android.settings.APPLICATION_DETAILS_SETTINGS";

    /**
     * Application details' class name
     */
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";

    /**
     * Application details' package name
     */
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";

    /**
     * Application details' extra key for API Level 8
     */
    private static final String APP_PKG_NAME_22 = "pkg";

    /**
     * Application details' extra key for API Level < 8
     */
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";

    /**
     * "package" keyword
     */
    private static final String SCHEME = "package";

    /**
     * 分组
     */
    private ArrayList<Group> mGroupList;

    /**
     * 布局加载器
     */
    private LayoutInflater mLayoutInflater;

    /**
     * 应用程序加载线程
     */
    private ApplicationLoadThread mAppLoadThread;

    /**
     * 内置ROM的应用
     */
    private ArrayList<App> mPhoneAppList;

    /**
     * SD卡上的应用
     */
    private ArrayList<App> mSDAppList;

    /**
     * 不可以移动的应用
     */
    private ArrayList<App> mNoMoveAppList;

    /**
     * 名称比较器
     */
    private Comparator<App> mNameComparator;

    /**
     * The storage views are looked up on the first call to setupMobileAndSDCardCapacity and reused
     * after that.
     */
    private TextView mMobileTextView;

    private TextProgressBar mMobileProgress;

    private TextView mSdCardTextView;

    private TextProgressBar mSdCardProgress;

    /**
     * These indexes follow the order in which setupData adds the groups to mGroupList;
     * getChildView checks the literals 0 and 1 rather than these constants, so both must change
     * together.
     */
    private final int GROUP_ID_PHONE = 0;

    private final int GROUP_ID_SDCARD = 1;

    private final int GROUP_ID_NOTREMOVE = 2;

    private FrameLayout mMenu;
    /**
     * 菜单管理
     */
    private NewMenuHandler mMenuHandler;

    /**
     * 消息：加载完成
     */
    private static final int MSG_LOADED = 1;

    /**
     * 是否已经加载过
     */
    private boolean mLoaded = false;

    /**
     * 应用程序分组适配器
     */
    private class GroupAdapter extends BaseExpandableListAdapter implements
            PinnedExpandableListView.PinnedHeaderAdapter {

        /**
         * Used by the operation-button listener to start the settings activity.
         */
        private Context mContext;

        private LayoutInflater mLayoutInflater;

        /**
         * This is the same list object as the activity's mGroupList, so the handler's edits to
         * each group's mAppList are seen here once notifyDataSetChanged runs.
         */
        private ArrayList<Group> mItems;

        /**
         * Fallback shown when IconCache has no icon for the package.
         */
        private Drawable mDefaultIcon;

        public GroupAdapter(Context context, ArrayList<Group> items) {
            this.mContext = context;
            this.mItems = items;
            this.mLayoutInflater = LayoutInflater.from(context);
            this.mDefaultIcon = context.getResources().getDrawable(
                    R.drawable.ic_default);
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            // Returns null for an empty group so that onChildClick can skip it; with a non-empty
            // list, childPosition must be a valid index.
            ArrayList<App> childList = mItems.get(groupPosition).mAppList;
            return childList.size() == 0 ? null : childList.get(childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // The child id is simply the position, which is why hasStableIds can return true only
            // while the lists stay unchanged between layouts.
            return childPosition;
        }

        @Override
        public View getChildView(final int groupPosition,
                final int childPosition, boolean isLastChild, View convertView,
                ViewGroup parent) {

            ViewHolder holder = null;
            // A recycled view is reused only when its root has the app_area id; any other view is
            // replaced by a freshly inflated row.
            if (convertView == null || convertView.getId() != R.id.app_area) {
                convertView = this.mLayoutInflater.inflate(
                        R.layout.list_item_local_app_move, parent, false);
                holder = new ViewHolder();
                holder.icon = (ImageView) convertView.findViewById(R.id.icon);
                holder.name = (TextView) convertView.findViewById(R.id.title);
                holder.size = (TextView) convertView.findViewById(R.id.size);
                holder.version = (TextView) convertView
                        .findViewById(R.id.version);
                holder.installTime = (TextView) convertView
                        .findViewById(R.id.time);
                holder.operateButton = convertView
                        .findViewById(R.id.operation_button);
                holder.operateButton
                        .setOnClickListener(mOperateButtonClickListener);
                holder.operateTextView = (TextView) convertView
                        .findViewById(R.id.operation_status_text);
                holder.operateImageView = (ImageView) convertView
                        .findViewById(R.id.operation_status_icon);
                holder.rightDevider = (ImageView) convertView
                        .findViewById(R.id.devider_right);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Backgrounds alternate by position, and the last child gets the bottom variant. For
            // example, with 3 children, position 0 gets event, 1 gets odd and 2 gets event_bottom.
            if (childPosition % 2 == 0)
            // 偶数
            {
                if (childPosition == this.getChildrenCount(groupPosition) - 1)
                // 最后一项
                {
                    convertView
                            .setBackgroundResource(R.drawable.list_item_bg_event_bottom_selector);
                } else
                // 非最后一项
                {
                    convertView
                            .setBackgroundResource(R.drawable.list_item_bg_event_selector);
                }
            } else
            // 奇数
            {
                if (childPosition == this.getChildrenCount(groupPosition) - 1)
                // 最后一项
                {
                    convertView
                            .setBackgroundResource(R.drawable.list_item_bg_odd_bottom_selector);
                } else
                // 非最后一项
                {
                    convertView
                            .setBackgroundResource(R.drawable.list_item_bg_odd_selector);
                }
            }

            App item = (App) getChild(groupPosition, childPosition);

            Drawable defaultIcon = this.mDefaultIcon;

            // When IconCache returns null, the row shows the default icon instead.
            Drawable icon = IconCache
                    .getInstalledAppIcon(getApplicationContext(),
                            item.mPackageName, mIconLoadCompleteListener, true);
            if (icon == null) {
                icon = this.mDefaultIcon;
            }

            holder.icon.setImageDrawable(icon);
            // setImageDrawable installs the ImageView as the drawable's callback; clearing it
            // means the cached, possibly shared drawable keeps no reference to this row's view.
            icon.setCallback(null);

            holder.name.setText(item.mName);
            holder.version.setText(item.mVersionName);
            holder.size.setText(item.mSizeText);
            // The install time comes from the loader: firstInstallTime on API 9 and above, or the
            // APK's last-modified time below that.
            holder.installTime.setText(TimeUtil.getApkFileTime(item.mFileTime));

            // Both views are made visible again first, because a recycled row may come from the
            // not-movable group, where they were hidden.
            holder.operateButton.setVisibility(View.VISIBLE);
            holder.rightDevider.setVisibility(View.VISIBLE);
            // Group 0 holds phone apps, so its button offers the move to the SD card, and group 1
            // offers the reverse. Whichever label is shown, the tap only opens the settings
            // details page.
            if (groupPosition == 0)
            // 移动到SDCARD
            {
                holder.operateImageView
                        .setImageResource(R.drawable.application_move_to_sdcard);
                holder.operateTextView
                        .setText(R.string.application_move_to_sdcard);
            } else if (groupPosition == 1)
            // 移动到手机
            {
                holder.operateImageView
                        .setImageResource(R.drawable.application_move_to_phone);
                holder.operateTextView
                        .setText(R.string.application_move_to_phone);
            } else
            // 不能移动
            {
                holder.operateButton.setVisibility(View.INVISIBLE);
                holder.rightDevider.setVisibility(View.INVISIBLE);
            }

            // 设置数据
            holder.operateButton.setTag(item.mPackageName);

            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            // Until a group is loaded it reports exactly one child; after loading, the count is
            // mAppList.size(), which may be zero.
            Group group = mItems.get(groupPosition);

            // 状态1：数据已加载
            return group.mStatus == Group.STATUS_LOADED ? mItems.get(
                    groupPosition).mAppList.size() : 1;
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
        public View getGroupView(int groupPosition, boolean isExpanded,
                View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.mLayoutInflater.inflate(
                        R.layout.list_item_group, parent, false);
            }

            TextView titleTextView = (TextView) convertView
                    .findViewById(R.id.title);
            Group group = (Group) getGroup(groupPosition);
            // The right-hand arrow points down when the group is expanded and right when it is
            // collapsed.
            if (isExpanded) {
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_arrow_down, 0);
            } else {
                titleTextView.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                        R.drawable.ic_arrow_right, 0);
            }

            // Loaded groups show their live count, e.g. "title (4)"; STATUS_EMPTY shows "(0)", and
            // any other status shows the bare title.
            if (group.mStatus == Group.STATUS_LOADED) {
                titleTextView.setText(group.mTitle + " (" + group.mAppList.size()
                        + ")");
            } else {
                if (group.mStatus == Group.STATUS_EMPTY) {
                    titleTextView.setText(group.mTitle + " (0)");
                } else {
                    titleTextView.setText(group.mTitle);
                }
            }

            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return true;
        }

        @Override
        public void configurePinnedHeader(View header, int groupPosition,
                int childPosition) {
            // The pinned header is passed as convertView, so getGroupView fills it in place with
            // the same title and arrow as the real group row.
            getGroupView(groupPosition,
                    mListView.isGroupExpanded(groupPosition), header, null);
        }

        @Override
        public int getPinnedHeaderState(int groupPosition, int childPosition) {
            // Returns 2 for the last child of a group, 0 for a collapsed group's header row
            // (childPosition -1), and 1 for everything else.
            final int childCount = getChildrenCount(groupPosition);
            if (childPosition == childCount - 1) {
                return 2;
            } else if (childPosition == -1
                    && !mListView.isGroupExpanded(groupPosition)) {
                return 0;
            } else {
                return 1;
            }
        }

        /**
         * 操作按钮点击响应
         */
        private View.OnClickListener mOperateButtonClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is the package name set in getChildView; a button without one does
                // nothing.
                String packageName = (String) v.getTag();
                if (packageName != null) {
                    Intent intent = new Intent();
                    final int apiLevel = Build.VERSION.SDK_INT;
                    // On API 9 and above the public details action takes a "package:" URI. Older
                    // systems need an explicit settings component with the name in an extra, whose
                    // key differs between API 8 and earlier.
                    if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
                        intent.setAction(ACTION_APPLICATION_DETAILS_SETTINGS);
                        Uri uri = Uri.fromParts(SCHEME, packageName, null);
                        intent.setData(uri);
                    } else { // pre-2.3
                        final String appPkgName = (apiLevel == Build.VERSION_CODES.FROYO ? APP_PKG_NAME_22
                                : APP_PKG_NAME_21);
                        intent.setAction(Intent.ACTION_VIEW);
                        intent.setClassName(APP_DETAILS_PACKAGE_NAME,
                                APP_DETAILS_CLASS_NAME);
                        intent.putExtra(appPkgName, packageName);
                    }
                    // This starts from the adapter's context, which is the activity itself, so no
                    // new-task flag is needed.
                    mContext.startActivity(intent);
                }
            }
        };
    }

    private static class ViewHolder {
        ImageView icon;

        View operateButton;

        TextView name;

        TextView version;

        TextView size;

        TextView installTime;

        TextView operateTextView;

        ImageView operateImageView;

        ImageView rightDevider;
    }

    /**
     * Background loader that sorts each non-system app into the phone, SD card or not-movable
     * list. It builds into local lists, publishes them to the activity's list fields and hands them
     * to the UI only through MSG_LOADED. It clears mAppLoadThread when done so the next
     * setupApplicationData() starts a
     * fresh load.
     */
    private class ApplicationLoadThread extends Thread {

        @Override
        public void run() {
            // 清除上次数据
            ArrayList<App> sdAppList = new ArrayList<App>();
            ArrayList<App> phoneAppList = new ArrayList<App>();
            ArrayList<App> noMoveAppList = new ArrayList<App>();

            // Background priority keeps the package scan from competing with the UI thread.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

            PackageManager pm = getPackageManager();

            App app = null;

            // Passing 0 asks for the basic ApplicationInfo only; the per-app details come from
            // getPackageInfo below.
            List<ApplicationInfo> installedList = pm
                    .getInstalledApplications(0);
            for (ApplicationInfo appInfo : installedList) {
                // Apps that ApkUtil reports as system apps are skipped entirely and appear in no
                // group.
                if (!ApkUtil.isSystemApp(appInfo)) {
                    try {
                        String pkgName = appInfo.packageName;
                        PackageInfo pkg = pm.getPackageInfo(pkgName, 0);
                        app = new App();
                        app.mName = appInfo.loadLabel(pm).toString();
                        app.mPackageName = appInfo.packageName;
                        app.mVersionCode = pkg.versionCode;
                        app.mVersionName = GlobalUtil
                                .formatVersionName(pkg.versionName);
                        File apkFile = new File(appInfo.sourceDir);
                        app.mSize = (int) apkFile.length();
                        app.mSizeText = FileUtil.formatFileSize(app.mSize);
                        int apiLevel = Build.VERSION.SDK_INT;
                        // firstInstallTime is read through reflection, so the code still loads on
                        // SDK versions where the field is missing; below API 9 the APK file's
                        // modification time is used.
                        if (apiLevel >= Build.VERSION_CODES.GINGERBREAD) {
                            Field field = pkg.getClass().getField(
                                    "firstInstallTime");
                            long time = (Long) field.get(pkg);
                            app.mFileTime = time;
                        } else {
                            if (!StringUtil.isEmpty(pkg.applicationInfo.sourceDir)) {
                                File file = new File(
                                        pkg.applicationInfo.sourceDir);
                                if (file != null && file.exists()) {
                                    app.mFileTime = file.lastModified();
                                }
                            }
                        }

                        // An app whose external-storage flag is set is already on the SD card; any
                        // other app goes to the phone group or the not-movable group, depending on
                        // its declared install location.
                        if ((appInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0) {
                            // 就在SD卡上
                            sdAppList.add(app);
                        } else {
                            // 是否可以转移到SD卡上
                            Field field = pkg.getClass().getField(
                                    "installLocation");
                            // installLocation is also read through reflection. A value of 0 or
                            // PREFER_EXTERNAL lets the app go to the SD card, so it lands in the
                            // phone (movable) group; any other value lands in the not-movable
                            // group.
                            int installLocation = (Integer) field.get(pkg);
                            if (installLocation == 0
                                    || installLocation == PackageInfo.INSTALL_LOCATION_PREFER_EXTERNAL) {
                                // 自动寻址或者优先SD卡都可以移动到SD卡上
                                phoneAppList.add(app);
                            } else {
                                noMoveAppList.add(app);
                            }
                        }

                    } catch (PackageManager.NameNotFoundException e) {
                        // Each add is the last statement in the try, so any of these exceptions
                        // drops just that one app and the loop goes on.
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchFieldException e) {
                        e.printStackTrace();
                    }

                }
            }
            // The finished lists replace the fields, so the handler must read mPhoneAppList after
            // MSG_LOADED, never a reference taken earlier.
            phoneAppList = ApkUtil.getpkginfo(ApplicationMoveActivity.this,
                    phoneAppList);
            // The list returned by getpkginfo replaces the local list before sorting; sorting uses
            // the ascending name comparator from onCreate.
            if (phoneAppList.size() > 0) {
                // 对名称进行排序
                Collections.sort(phoneAppList, mNameComparator);
            }

            sdAppList = ApkUtil.getpkginfo(ApplicationMoveActivity.this,
                    sdAppList);
            if (sdAppList.size() > 0) {
                // 对名称进行排序
                Collections.sort(sdAppList, mNameComparator);
            }

            noMoveAppList = ApkUtil.getpkginfo(ApplicationMoveActivity.this,
                    noMoveAppList);
            if (noMoveAppList.size() > 0) {
                // 对名称进行排序
                Collections.sort(noMoveAppList, mNameComparator);
            }

            // The field swap happens before mLoaded and the message, so the handler reads the
            // finished lists.
            mPhoneAppList = phoneAppList;
            mSDAppList = sdAppList;
            mNoMoveAppList = noMoveAppList;

            mLoaded = true;

            // Both the message and the field reset happen after publishing. setupApplicationData
            // treats a non-null, no-longer-alive thread with mLoaded set as "resend MSG_LOADED"
            // rather than "reload".
            mHandler.sendEmptyMessage(MSG_LOADED);

            mAppLoadThread = null;
        }

    }

    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LOADED:
                    // Each group's own list is cleared and refilled rather than replaced, because
                    // the adapter holds the group objects and reads mAppList from them.
                    Group phoneGroup = getPhoneGroup();
                    phoneGroup.mStatus = Group.STATUS_LOADED;
                    phoneGroup.mAppList.clear();
                    phoneGroup.mAppList.addAll(mPhoneAppList);

                    Group sdGroup = getSDCardGroup();
                    sdGroup.mAppList.clear();
                    sdGroup.mAppList.addAll(mSDAppList);
                    // Every group, including the SD group that setupData marked STATUS_NO_SDCARD,
                    // becomes STATUS_LOADED here, so headers then show the real counts.
                    sdGroup.mStatus = Group.STATUS_LOADED;

                    Group notGroup = getNotMoveGroup();
                    notGroup.mStatus = Group.STATUS_LOADED;
                    notGroup.mAppList.clear();
                    notGroup.mAppList.addAll(mNoMoveAppList);

                    // The adapter is created on the first load only, and all groups start
                    // expanded; later loads just refresh the same adapter.
                    if (mAdapter == null) {
                        mAdapter = new GroupAdapter(
                                ApplicationMoveActivity.this, mGroupList);
                        mListView.setAdapter(mAdapter);
                        // 默认都是展开的
                        ensureGroupExpand();
                    } else {
                        mAdapter.notifyDataSetChanged();
                    }
                    // This reverses the changeContentViewState(true) call made in setupViews, once
                    // data is in place.
                    changeContentViewState(false);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * The app lists must exist before setupData(), because setupData() ends by starting the loader
     * that replaces them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);// 无标题
        setContentView(R.layout.activity_application_remove);
        mMenu = (FrameLayout) findViewById(R.id.menu_container);
        mMenuHandler = NewMenuHandler.getInstance(this, mMenu);
        mMenuHandler.onCreateOptionsMenu();

        mLayoutInflater = getLayoutInflater();

        // This comparator is shared with the loader thread, which sorts all three lists with it.
        mNameComparator = ComparatorFactory.createNameComparator(ComparatorFactory.ORDER_ASC);

        mGroupList = new ArrayList<Group>();
        mPhoneAppList = new ArrayList<App>();
        mSDAppList = new ArrayList<App>();
        mNoMoveAppList = new ArrayList<App>();

        setupTitleBar();
        setupViews();
        setupMobileAndSDCardCapacity();
        setupData();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // onCreate has already started a load through setupData; here a running thread is left
        // alone, a finished one has either been cleared for a reload or has its results resent.
        setupApplicationData();
    }

    @Override
    protected void onPause() {
        // 有弹出式菜单显示先关闭
        if (mMenuHandler.getVisibility() == View.VISIBLE) {
            // The menu is hidden directly with GONE rather than through menuExit.
            mMenuHandler.setVisibility(View.GONE);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        if (mMenuHandler.getVisibility() == View.VISIBLE) {
            mMenuHandler.menuExit();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            switch (event.getKeyCode()) {
                // The menu key toggles the popup on key-up and consumes the event, so super never
                // sees it; key-down events and other keys pass through.
                case KeyEvent.KEYCODE_MENU:
                    if (mMenuHandler.getVisibility() == View.VISIBLE) {
                        mMenuHandler.menuExit();
                    } else {
                        mMenuHandler.showMenu();
                    }
                    return true;
                default:
                    break;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // Only ACTION_UP outside the menu closes it, and the event is still dispatched
            // afterwards, so the touch also reaches the view underneath.
            if (mMenuHandler.getVisibility() == View.VISIBLE && !isTouchMenu(ev)) {
                // 菜单显示，并且点击位置不在菜单上
                mMenuHandler.menuExit();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    public boolean isTouchMenu(MotionEvent ev) {
        final Rect rect = mMenuHandler.getMenuRectPos();
        int touchX = (int) ev.getX();
        int touchY = (int) ev.getY();
        // The bounds test is inclusive on all four edges and compares window-relative event
        // coordinates with the rectangle from getMenuRectPos.
        if (touchX >= rect.left && touchX <= rect.right && touchY >= rect.top
                && touchY <= rect.bottom) {
            return true;
        }
        return false;
    }

    @Override
    protected void setupViews() {
        super.setupViews();

        // 固定头部组
        View header = mLayoutInflater.inflate(R.layout.list_item_group,
                mListView, false);
        ((PinnedExpandableListView) mListView).setPinnedHeaderView(header);
        ((PinnedExpandableListView) mListView)
                .setOnPinnedHeaderClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // The first visible flat position is turned into its group index, and that
                        // group is collapsed, since the pinned header always stands for the
                        // topmost group.
                        long flattenPos = mListView
                                .getExpandableListPosition(mListView
                                        .getFirstVisiblePosition());
                        int groupPos = ExpandableListView
                                .getPackedPositionGroup(flattenPos);
                        mListView.collapseGroup(groupPos);
                    }
                });

        mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v,
                    int groupPosition, int childPosition, long id) {
                // app is null when the group's list is empty, and the tap is then ignored;
                // returning true consumes the click either way.
                App app = (App) mAdapter
                        .getChild(groupPosition, childPosition);
                if (app != null) {
                    // 转入应用程序详情页面
                    GlobalUtil.startAppDetailActivity(
                            ApplicationMoveActivity.this, app,
                            Constants.TABID_MANAGE,
                            getString(R.string.menu_manager),
                            Constants.TABID_MANAGE_LOCAL,
                            getString(R.string.menu_local_manage),
                            0, "",
                            Constants.QUERY_CHANNEL_NORMAL);
                }
                return true;
            }

        });

        // Content
        changeContentViewState(true);
    }

    private void setupTitleBar() {
        // TitleBar
        View view = findViewById(R.id.title_bar_area);
        TextView title = (TextView) view.findViewById(android.R.id.title);
        title.setText(R.string.local_manage_appliction_move);
        ImageButton backButton = (ImageButton) view
                .findViewById(R.id.title_left_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }

        });
    }

    /**
     * Phone and SD card use the same math. For example, a total of 8000 with 2000 free gives (1 -
     * 0.25) * 100 = 75 percent used, truncated to an int.
     */
    private void setupMobileAndSDCardCapacity() {
        // Mobile Capacity
        if (mMobileTextView == null) {
            mMobileTextView = (TextView) findViewById(R.id.mobile_title);
        }
        mMobileTextView.setText(R.string.mobile);
        if (mMobileProgress == null) {
            mMobileProgress = (TextProgressBar) findViewById(R.id.mobile_capacity_progressbar);
        }

        long total = 0;
        long free = 0;
        int used = 0;
        // Mobile Capacity
        total = StorageUtil.getMobileTotalSize();
        free = total;
        // When the total is zero or negative, used is 0 and free keeps the total's value, so the
        // right-hand text shows that value.
        if (total <= 0) {
            used = 0;
        } else {
            free = StorageUtil.getMobileAvailableSize();
            used = (int) ((1 - ((free * 1.0d) / (total * 1.0d))) * 100);
        }

        String strLeft = getString(R.string.used_capacity).toString() + " "
                + used + "%";
        // Free bytes are shown in megabytes with two decimals; 524288 bytes, for example, shows as
        // "0.50".
        String num = String.format("%.2f",
                free / (double) (1024 * 1024));
        String strRight = getString(R.string.usable_capacity).toString() + " "
                + num + "MB";
        mMobileProgress.setLeftText(strLeft);
        mMobileProgress.setRightText(strRight);

        mMobileProgress.setProgress(used);

        if (StorageUtil.isExistSdCard()) {
            // SD Card Capacity
            if (mSdCardTextView == null) {
                mSdCardTextView = (TextView) findViewById(R.id.sdcard_title);
            }
            mSdCardTextView.setText(R.string.sdcard);
            if (mSdCardProgress == null) {
                mSdCardProgress = (TextProgressBar) findViewById(R.id.sdcard_capacity_progressbar);
            }

            // SD Card Capacity
            total = StorageUtil.getSdCardTotalSize();
            free = total;
            if (total <= 0) {
                used = 0;
            } else {
                free = StorageUtil.getSdCardAvailaleSize();
                used = (int) ((1 - ((free * 1.0d) / (total * 1.0d))) * 100);
            }

            strLeft = getString(R.string.used_capacity).toString() + " " + used
                    + "%";
            num = String.format("%.2f",
                    free / (double) (1024 * 1024));
            strRight = getString(R.string.usable_capacity).toString() + " "
                    + num + "MB";

            mSdCardProgress.setLeftText(strLeft);
            mSdCardProgress.setRightText(strRight);

            mSdCardProgress.setProgress(used);
        } else {
            // Without an SD card, the views are still looked up so that they can be hidden.
            if (mSdCardTextView == null) {
                mSdCardTextView = (TextView) findViewById(R.id.sdcard_title);
            }
            mSdCardTextView.setVisibility(View.GONE);
            if (mSdCardProgress == null) {
                mSdCardProgress = (TextProgressBar) findViewById(R.id.sdcard_capacity_progressbar);
            }
            mSdCardProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected View getContentView() {
        return mListView;
    }

    @Override
    protected void setupBannerData() {
        super.setupBannerData();
    }

    @Override
    protected void setupData() {
        // The groups must be added in the phone, SD card, not-movable order, since the GROUP_ID
        // constants and getChildView depend on it.
        super.setupData();

        // Phone
        Group group = new Group();
        group.mTitle = getString(R.string.application_move_group_phone);
        group.mStatus = Group.STATUS_LOADING;
        mGroupList.add(group);

        // SD Card
        group = new Group();
        group.mTitle = getString(R.string.application_move_group_sdcard);
        // When no external media is mounted, the SD group starts as STATUS_NO_SDCARD, so its
        // header shows just the title until the first load completes.
        if (GlobalUtil.isExternalMediaMounted()) {
            group.mStatus = Group.STATUS_LOADING;
        } else {
            group.mStatus = Group.STATUS_NO_SDCARD;
        }
        mGroupList.add(group);

        // no Move
        group = new Group();
        group.mTitle = getString(R.string.application_move_group_no_move);
        // No status is set for this group, so it keeps Group's default until MSG_LOADED marks it
        // loaded.
        mGroupList.add(group);

        // Calling this last ensures all three groups exist before any MSG_LOADED can look them up
        // by index.
        setupApplicationData();
    }

    private Group getPhoneGroup() {
        return mGroupList.get(GROUP_ID_PHONE);
    }

    private Group getSDCardGroup() {
        return mGroupList.get(GROUP_ID_SDCARD);
    }

    private Group getNotMoveGroup() {
        return mGroupList.get(GROUP_ID_NOTREMOVE);
    }

    @Override
    public void onCacheSuccess(int notifyID, RequestInfo requestInfo,
            Object response) {

        super.onCacheSuccess(notifyID, requestInfo, response);
    }

    @Override
    public void onCacheFailed(int notifyID, RequestInfo requestInfo,
            CacheException error) {

        super.onCacheFailed(notifyID, requestInfo, error);
    }

    private void ensureGroupExpand() {
        // The expansion is posted to the list's queue, so it runs after the current message
        // finishes and the new adapter is in place.
        mListView.post(new Runnable() {

            @Override
            public void run() {
                if (mAdapter.getGroupCount() != 0) {
                    for (int i = 0; i < mAdapter.getGroupCount(); i++) {
                        mListView.expandGroup(i);
                    }
                }
            }

        });
    }

    private void setupApplicationData() {
        // A null field means no load has run yet, or the last one finished and cleared itself, so
        // a new thread starts and the lists are rebuilt from scratch.
        if (mAppLoadThread == null) {
            // 启动线程加载应用信息
            try {
                mAppLoadThread = new ApplicationLoadThread();
                mAppLoadThread.start();
            } catch (Exception e) {
                GlobalUtil.logE(e.getMessage(), e);
            }
        } else {
            // A live thread is left to finish. A dead one with mLoaded set only resends
            // MSG_LOADED; without mLoaded the load is started again.
            if (!mAppLoadThread.isAlive()) {
                if (mLoaded) {
                    // 已经加载过
                    mHandler.sendEmptyMessage(MSG_LOADED);
                } else {
                    try {
                        mAppLoadThread = new ApplicationLoadThread();
                        mAppLoadThread.start();
                    } catch (Exception e) {
                        GlobalUtil.logE(e.getMessage(), e);
                    }
                }
            }
        }
    }

}
