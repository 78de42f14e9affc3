/*
 * Drives the manage tab of the home screen under Robolectric against the local store server, and
 * checks the download list, the update list with its badge, the ignored and collected screens and
 * the retry after a failed check. setUp registers three older catalog apps in the shadow package
 * manager. Every test then calls manageTab, which pulls the manage tab's intent out of
 * MainActivity's TabSpec and starts NewManagerActivity as its child. Helpers read rows by binding
 * fresh adapter views rather than drawn children. Taps go through click or dialog, which idle the
 * main looper so posted UI work lands before the next assertion, while waitFor covers results that
 * arrive asynchronously.
 */
package com.sohu.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.sohu.store.TestSupport.startNext;
import static com.sohu.store.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageStats;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.TestSupport;
import com.sohu.store.download.Collects;
import com.sohu.store.download.DownloadService;
import com.sohu.store.download.Ignores;
import com.sohu.store.receiver.SohuReceiver;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.ui.view.HorizonScrollTabWidget;
import com.sohu.store.ui.view.TextProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import server.StoreServer;

/**
 * The manage tab (downloads, updates, more) and the ignored and collected lists it opens, against
 * the store server stand-in, on a device with older versions of three catalog apps installed:
 * weather 20 (catalog 27), torch 3 (catalog 5) and files 21 (catalog 21, no update).
 */
@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    /**
     * Base URL under which the tests fetch APK files and which they write into provider rows as
     * APK and icon addresses.
     */
    private static final String SERVER = "http://127.0.0.1:17080/";
    private SohuApplication mApp;
    private MainActivity mMain;
    /**
     * Set only by manageTab; every view helper below reads from it, so each of them must run after
     * manageTab.
     */
    private NewManagerActivity mManage;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Half of the 100000 blocks free, so queued downloads have room; the first test drops this
        // to 0 to make a transfer fail, then restores it.
        freeSpace(50000);
        // weather and torch are installed below the catalog codes and files at its code, so
        // exactly two apps are updatable, which is the count updates() waits for.
        install("com.example.weather", 20);
        install("com.example.torch", 3);
        install("com.example.files", 21);
    }

    /**
     * Registers a package with versionName "1." + code (for example, code 20 gives "1.20"); a test
     * can call it again with a higher code for the same package to model an upgrade.
     */
    private void install(String pkg, int code) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.versionCode = code;
        info.versionName = "1." + code;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.flags = ApplicationInfo.FLAG_INSTALLED;
        info.applicationInfo.sourceDir = "/data/app/" + pkg + ".apk";
        shadowOf(mApp.getPackageManager()).addPackage(info, new PackageStats(pkg));
    }

    private static void freeSpace(int blocks) {
        // The arguments are block count, free blocks and available blocks: the total stays at
        // 100000, and free and available are both set to blocks.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    private static void idle() {
        // Runs the tasks queued on the main looper now; clicks and broadcasts post their UI work
        // there, so without this, assertions would read stale views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Opens the manage tab of the home screen from the intent its TabSpec holds, as a child of the
     * home screen: the tab shows its dialogs on getParent().
     */
    private void manageTab() {
        // setup() takes the activity through create, start and resume, so the tab host and its
        // TabSpecs exist before the manage spec is looked up.
        mMain = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reuses the exact content intent of the manage tab, so NewManagerActivity receives
        // whatever the home screen puts into it.
        Intent intent = shadowOf(shadowOf(mMain.getTabHost()).getSpecByTag("manage")).getContentAsIntent();
        ActivityController<NewManagerActivity> c = Robolectric.buildActivity(NewManagerActivity.class, intent);
        // The parent must be set before setup(), so the lifecycle callbacks that run inside
        // setup() already find it when they show dialogs.
        shadowOf(c.get()).setParent(mMain);
        mManage = c.setup().get();
        idle();
    }

    /**
     * Waits until the update list has an adapter holding exactly the two updatable apps and is
     * visible; this relies on setUp's installs and times out if the count differs.
     */
    private ListView updates() throws InterruptedException {
        ListView list = (ListView) mManage.findViewById(R.id.list);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2
                && list.getVisibility() == View.VISIBLE);
        return list;
    }

    private static View row(ListView list, int position) {
        // Binds a new row with a null convertView, so it reflects the adapter's current data; a
        // row fetched before a click goes stale, which is why tests call row again after tapping.
        return list.getAdapter().getView(position, null, list);
    }

    private ExpandableListView downloads() {
        // The download list uses android.R.id.list, while the update list uses R.id.list; group 0
        // holds the running downloads and group 1 the finished ones.
        return (ExpandableListView) mManage.findViewById(android.R.id.list);
    }

    private View child(int group, int child) {
        ExpandableListView list = downloads();
        // Like row, this binds a fresh child view each time, so it is called again after any
        // change instead of reusing an earlier view.
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    private String group(int group) {
        ExpandableListView list = downloads();
        return text(list.getExpandableListAdapter().getGroupView(group, true, null, list), R.id.title);
    }

    private void longPress(int group, int child) {
        ExpandableListView list = downloads();
        // The long-click listener takes a flat position, so the packed (group, child) pair is
        // converted first; for an expanded group 0, child 1 sits at flat position 2, after the
        // header and child 0.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        list.getOnItemLongClickListener().onItemLongClick(list, child(group, child), flat, 0);
        idle();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void click(View view, int id) {
        view.findViewById(id).performClick();
        idle();
    }

    /** Taps a view of the dialog shown last. */
    private static void dialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if the newest dialog is already dismissed, so a tap never lands on a dialog that
        // closed earlier.
        assertTrue(dialog.isShowing());
        click(dialog.getWindow().getDecorView(), id);
    }

    private static String toast() {
        // Reads the message from the toast's custom view, the R.id.message TextView, instead of
        // the toast's plain text.
        return text(ShadowToast.getLatestToast().getView(), R.id.message);
    }

    private void tab(int index) {
        ((HorizonScrollTabWidget) mManage.findViewById(R.id.horizon_scroll_tab_widget))
                .getTabTextByIndex(index).performClick();
        idle();
    }

    /** The update count on the tab (update_num_area, inflated next to the tab's text). */
    private String badge() {
        ViewGroup tab = (ViewGroup) ((HorizonScrollTabWidget) mManage
                .findViewById(R.id.horizon_scroll_tab_widget)).getTabTextByIndex(1);
        // The badge is the second child of the tab's view group; an empty string stands for a
        // hidden badge, so tests can assert that there is no count.
        TextView badge = (TextView) tab.getChildAt(1);
        return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
    }

    private Intent started() {
        // Each call takes the next intent off the application's started-activity queue, so
        // successive calls return successive launches.
        return shadowOf(mApp).getNextStartedActivity();
    }

    private void runDownloads() {
        // Only creates DownloadService; the test relies on its creation to start processing the
        // queued downloads.
        Robolectric.buildService(DownloadService.class).create();
    }

    @Test
    public void downloadsInProgressFollowTheEngineAndAnswerTheirRow() throws Exception {
        // With the download tool preset, the operation buttons enqueue at once; the update-all
        // test shows that without it, a tool choice dialog appears first.
        SettingManager.getInstance(mApp).setDownloadTool(1);
        manageTab();
        // Taps weather (row 0) and then torch (row 1), so the running group holds both, in that
        // order.
        click(row(updates(), 0), R.id.operation_button);
        click(row(updates(), 1), R.id.operation_button);

        assertEquals("正在下载 (2)", group(0));
        View weather = child(0, 0);
        assertEquals("天气预报", text(weather, R.id.title));
        assertEquals("0%", ((TextProgressBar) weather.findViewById(R.id.download_progressbar)).getText());
        assertEquals("等待中", text(weather, R.id.status));
        assertEquals("暂停", text(weather, R.id.operation_status_text));
        // The icon arrives after the row is bound, so the test polls until the loaded drawable, 72
        // pixels wide, is in place.
        waitFor(() -> ((ImageView) child(0, 0).findViewById(R.id.icon)).getDrawable().getIntrinsicWidth() == 72);
        // The same button toggles the download: first to paused with a start label, then back to
        // waiting.
        click(weather, R.id.operation_button);
        assertEquals("已暂停", text(child(0, 0), R.id.status));
        assertEquals("开始", text(child(0, 0), R.id.operation_status_text));
        click(child(0, 0), R.id.operation_button);
        assertEquals("等待中", text(child(0, 0), R.id.status));

        // Long-presses torch (child 1), picks the second menu item and confirms with button1,
        // which removes it and leaves one running download.
        longPress(0, 1);
        dialog(R.id.dialog_item2);
        dialog(R.id.button1);
        assertEquals("“手电筒”已删除", toast());
        assertEquals("正在下载 (1)", group(0));

        // the card fills up before the transfer: it fails, and goes on once space is freed
        freeSpace(0);
        // Starting the service with no free blocks makes the queued weather download fail, and its
        // row then offers retry.
        runDownloads();
        waitFor(() -> "下载失败".equals(text(child(0, 0), R.id.status)));
        assertEquals("重试", text(child(0, 0), R.id.operation_status_text));
        // Space must be back before the retry tap, or the download would fail again instead of
        // moving to the finished group.
        freeSpace(50000);
        click(child(0, 0), R.id.operation_button);
        // When the download completes, weather moves from the running group to the finished group.
        waitFor(() -> "已下载 (1)".equals(group(1)));
        assertEquals("正在下载 (0)", group(0));
        assertEquals("天气预报", text(child(1, 0), R.id.title));
    }

    @Test
    public void downloadedApksShowTheirRatingAndInstallOrDelete() throws Exception {
        // The folder under external storage that the download list scans for finished APK files.
        File folder = new File(Environment.getExternalStorageDirectory(), "sohu.wrestore/download");
        folder.mkdirs();
        File apk = new File(folder, "torch.apk");
        // Fetches a real APK from the store server so the list can read its package, version and
        // label from the file.
        try (InputStream in = new URL(SERVER + "apk/1001.apk").openStream()) {
            Files.copy(in, apk.toPath());
        }
        manageTab();
        // The file is found by a scan after the tab opens, so the test waits for the finished
        // group to count it.
        waitFor(() -> "已下载 (1)".equals(group(1)));
        View torch = child(1, 0);
        assertEquals("手电筒", text(torch, R.id.title));
        assertEquals("1.2", text(torch, R.id.version));
        assertEquals(3.5f, ((RatingBar) torch.findViewById(R.id.rating)).getRating(), 0);

        // On a finished download, the operation button starts an ACTION_VIEW intent for the
        // package archive type, pointing at the file's own path.
        click(torch, R.id.operation_button);
        Intent install = started();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());

        // Deleting through the long-press menu removes the file from storage as well as the row
        // from the finished group.
        longPress(1, 0);
        dialog(R.id.dialog_item2);
        dialog(R.id.button1);
        assertFalse(apk.exists());
        assertEquals("已下载 (0)", group(1));
        assertEquals("“手电筒”已删除", toast());
    }

    @Test
    public void updatesShowTheirNotesAndAreUpdatedOrIgnored() throws Exception {
        SettingManager.getInstance(mApp).setDownloadTool(1);
        manageTab();
        ListView list = updates();
        View weather = row(list, 0);
        assertEquals("天气预报", text(weather, R.id.title));
        assertEquals("2.7", text(weather, R.id.version));
        assertEquals("2012-06-15", text(weather, R.id.datetext));
        // Only checks that the size text is present, not its formatted value.
        assertTrue(text(weather, R.id.size).length() > 0);
        assertEquals("新增空气质量", text(weather, R.id.description));
        // The badge counts the updatable apps: two here, and one after torch is ignored below.
        assertEquals("2", badge());

        // The first row is bound again after the tap because the earlier view still shows the old
        // button label.
        click(weather, R.id.operation_button);
        assertEquals("已加入下载队列", toast());
        assertEquals("下载中", text(row(list, 0), R.id.operation_status_text));

        // Ignoring torch (row 1) removes it from the adapter at once, so weather becomes the only
        // row.
        click(row(list, 1), R.id.ignore);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("天气预报", text(row(list, 0), R.id.title));
        assertEquals("1", badge());
    }

    @Test
    public void installingTheOfferedVersionTakesTheAppOffTheUpdates() throws Exception {
        manageTab();
        ListView list = updates();
        // Re-registers torch at code 5, which matches the offered version, and then sends the
        // package-added broadcast.
        install("com.example.torch", 5);
        // setClass makes the broadcast explicit, so it reaches SohuReceiver directly.
        mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.torch"))
                .setClass(mApp, SohuReceiver.class));
        idle();
        // The list updates asynchronously after the broadcast, so the test waits for the count to
        // drop to one.
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("天气预报", text(row(list, 0), R.id.title));
        assertEquals("1", badge());
    }

    @Test
    public void updateAllAsksForTheToolAndRemembersItWhenTicked() throws Exception {
        // No download tool is preset here, so update-all must ask which one to use.
        manageTab();
        updates();
        click(mManage.findViewById(R.id.horizon_scroll_tab_widget), R.id.all_update);
        Dialog choice = ShadowDialog.getLatestDialog();
        // Ticking the checkbox before choosing makes the choice permanent.
        click(choice.getWindow().getDecorView(), R.id.dialog_select_checkbox);
        dialog(R.id.dialog_item_default);

        // The chosen tool is stored as "default", and both updates are queued.
        assertEquals("default", SettingManager.getInstance(mApp).getDownloadTool());
        assertEquals("正在下载 (2)", group(0));
        click(mManage.findViewById(R.id.horizon_scroll_tab_widget), R.id.all_update);
        // A second update-all tap opens no new dialog: the latest dialog is still the first one,
        // so the remembered tool is used without asking.
        assertEquals(choice, ShadowDialog.getLatestDialog());
    }

    @Test
    public void ignoredUpdatesAreListedAndComeBackWhenUnignored() throws Exception {
        SettingManager.getInstance(mApp).setDownloadTool(1);
        manageTab();
        ListView list = updates();
        // Ignores weather, so the ignored screen's single row is weather.
        click(row(list, 0), R.id.ignore);
        click(mManage.findViewById(R.id.horizon_scroll_tab_widget), R.id.show_ignore);
        // startNext returns the activity that the manage screen launched through the show-ignore
        // button.
        IgnoredAppListActivity ignored = startNext(mManage);
        ListView ignoredList = (ListView) ignored.findViewById(android.R.id.list);
        View weather = ignoredList.getAdapter().getView(0, null, ignoredList);
        assertEquals("天气预报", text(weather, R.id.title));
        assertEquals("2.7", text(weather, R.id.version));

        // Tapping the row opens the app detail screen; the operation button queues a download
        // without leaving the ignored list.
        ignoredList.performItemClick(weather, 0, 0);
        assertEquals(AppDetailActivity.class.getName(), started().getComponent().getClassName());
        click(weather, R.id.operation_button);
        assertEquals("已加入下载队列", toast());

        // The second button un-ignores the app, which empties the ignored list; weather then comes
        // back, so the update list waits for two rows again.
        click(weather, R.id.operation_button2);
        assertEquals("没有忽略升级的应用", text(ignored.getWindow().getDecorView(), R.id.message_txt));
        waitFor(() -> list.getAdapter().getCount() == 2);
    }

    @Test
    public void collectedAppsAreDownloadedRemovedAndOpened() throws Exception {
        // Inserts a collected entry for weather at code 27, above the installed 20, so its row
        // shows the upgradable label.
        ContentValues values = new ContentValues();
        values.put("package_name", "com.example.weather");
        values.put("version_name", "2.7");
        values.put("version_code", 27);
        values.put("uri", SERVER + "apk/1012.apk");
        values.put("title", "天气预报");
        values.put("icon_uri", SERVER + "img/app/1012.png");
        values.put("category", "生活服务");
        values.put("download_count", 468000);
        values.put("star", 4.5f);
        values.put("status", 400);
        values.put("total_bytes", "631.00B");
        // The entry must exist before manageTab, so the collected screen finds it when it first
        // loads.
        mApp.getContentResolver().insert(Collects.CONTENT_URI, values);
        SettingManager.getInstance(mApp).setDownloadTool(1);
        manageTab();
        click(mManage.findViewById(R.id.horizon_scroll_tab_widget), R.id.manager_more_collect);
        CollectedAppListActivity collected = startNext(mManage);
        ListView list = (ListView) collected.findViewById(android.R.id.list);
        View weather = list.getAdapter().getView(0, null, list);
        assertEquals("天气预报", text(weather, R.id.title));
        assertEquals("生活服务", text(weather, R.id.category));
        assertEquals(4.5f, ((RatingBar) weather.findViewById(R.id.rating)).getRating(), 0);
        assertEquals("可升级", text(weather, R.id.app_status_button_text));

        // Tapping queues the download, and a freshly bound row shows the downloading label.
        click(weather, R.id.operation_button);
        assertEquals("已加入下载队列", toast());
        assertEquals("下载中", text(list.getAdapter().getView(0, null, list), R.id.app_status_button_text));

        list.performItemClick(weather, 0, 0);
        assertEquals(AppDetailActivity.class.getName(), started().getComponent().getClassName());
        // The long press is sent straight to the listener, at position 0; its first menu item
        // removes the favorite, and the empty message follows.
        list.getOnItemLongClickListener().onItemLongClick(list, weather, 0, 0);
        dialog(R.id.dialog_item1);
        assertEquals("已取消收藏", toast());
        assertEquals("还没有收藏的应用", text(collected.getWindow().getDecorView(), R.id.message_txt));
    }

    @Test
    public void noUpdateOnTheServerShowsTheEmptyText() throws Exception {
        // Only files stays installed, and its installed code already matches the catalog, so there
        // is nothing to update.
        shadowOf(mApp.getPackageManager()).removePackage("com.example.weather");
        shadowOf(mApp.getPackageManager()).removePackage("com.example.torch");
        manageTab();
        TextView message = (TextView) ((HorizonScrollTabWidget) mManage
                .findViewById(R.id.horizon_scroll_tab_widget)).getTabContentByIndex(1).findViewById(R.id.message_txt);
        // Also waits for the check to finish, so the message text read next is the final result
        // and not a loading state.
        waitFor(() -> message.getVisibility() == View.VISIBLE && !mApp.isUpdateAppLoading());
        assertEquals("所有应用都是最新版本", message.getText().toString());
        assertEquals(View.GONE, mManage.findViewById(R.id.list).getVisibility());
        // With no updates, the badge is hidden, so badge() returns an empty string.
        assertEquals("", badge());
    }

    @Test
    public void aFailedCheckKeepsTheDownloadListAndItsRetryLeavesIgnoredAppsOut() throws Exception {
        ContentValues torch = new ContentValues(); // ignored on an earlier visit
        torch.put("uri", SERVER + "apk/1001.apk");
        torch.put("title", "手电筒");
        torch.put("package_name", "com.example.torch");
        torch.put("version_name", "1.2");
        torch.put("version_code", 5);
        // Torch is ignored before the tab opens, so a successful check later lists weather alone.
        mApp.getContentResolver().insert(Ignores.CONTENT_URI, torch);
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original network info is kept so it can be restored once the first check has failed
        // offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        manageTab();
        View retry = ((HorizonScrollTabWidget) mManage.findViewById(R.id.horizon_scroll_tab_widget))
                .getTabContentByIndex(1).findViewById(R.id.fullscreen_error_area);
        // With no active network, the update check fails and the update tab shows its full-screen
        // retry area.
        assertEquals(View.VISIBLE, retry.getVisibility());

        // the network is back but the server out of reach; the user goes to the downloads meanwhile
        shadowOf(cm).setActiveNetworkInfo(network);
        // The finally block turns offline mode back off even if a wait times out, so later tests
        // do not start with the server unreachable.
        StoreServer.offline(true);
        try {
            tab(1);
            // The retry starts on the update tab; switching to the downloads tab before it fails
            // checks that the failure does not disturb that tab.
            retry.performClick();
            tab(0);
            waitFor(() -> retry.getVisibility() == View.VISIBLE);
        } finally {
            StoreServer.offline(false);
        }
        // After the failed retry, the download list is still shown.
        assertEquals(View.VISIBLE, downloads().getVisibility());

        tab(1);
        // With the server reachable, the retry fills the update list, and ignored torch stays out
        // of it.
        retry.performClick();
        ListView list = (ListView) mManage.findViewById(R.id.list);
        waitFor(() -> list.getVisibility() == View.VISIBLE);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("天气预报", text(row(list, 0), R.id.title));
    }
}
