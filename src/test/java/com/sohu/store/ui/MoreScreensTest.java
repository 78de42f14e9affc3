/*
 * Exercises the APK manager, uninstall manager, app move, feedback and settings screens under
 * Robolectric, together with the sort comparators and ApkUtil's install-state rule. setUp mounts
 * the SD card, registers fixed StatFs numbers for phone and card, and registers the store's own
 * package with a size. Tests then add user apps with install and real APK files built by running
 * aapt, open a screen with buildActivity(...).setup() and wait for its background load to fill the
 * list. Rows come from freshly bound adapter views, popup and dialog taps are followed by idle()
 * so posted work runs, and endLoad joins a screen's reload thread when a test triggers one.
 */
package com.sohu.store.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageStats;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.TestSupport;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.App;
import com.sohu.store.ui.util.ComparatorFactory;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.util.ApkUtil;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import server.StoreServer;

/**
 * The more screens of the manage tab: APK manager, uninstall manager, app move, feedback and
 * settings, on a test device with an SD card, a few user apps (with their package sizes) and APK
 * files made by aapt.
 */
@RunWith(RobolectricTestRunner.class)
public class MoreScreensTest {

    private SohuApplication mApp;
    private PackageManager mPm;
    private File mSd;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.start();
        mPm = mApp.getPackageManager();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mSd = Environment.getExternalStorageDirectory();
        // 32 MB phone storage with 8 MB free, 16 MB SD card with 12 MB free
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 8192, 2048, 2048);
        ShadowStatFs.registerStats(mSd, 4096, 3072, 3072);
        // Registers the store as a user app with a size, so it appears in the uninstall list under
        // its own label.
        storeApp(0);
    }

    // ---- the device ---------------------------------------------------------------------------

    /** The store itself: a user app, or a system app (preinstalled), with its package size. */
    private void storeApp(int flags) throws Exception {
        // Fetches the store's own info with its components, so the package added again still
        // declares its activities, services, receivers and providers.
        PackageInfo own = mPm.getPackageInfo(mApp.getPackageName(), PackageManager.GET_ACTIVITIES
                | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS
                | PackageManager.GET_PROVIDERS);
        // Flags are ORed in: passing FLAG_SYSTEM turns the store into a system app, which the
        // uninstall test at the end leaves out.
        own.applicationInfo.flags |= flags;
        shadowOf(mPm).addPackage(own, stats(own.packageName, 3 << 20));
    }

    /**
     * dataSize is always 1 MB, so a listed size is codeSize + 1 MB; Notes, with 5 MB of code,
     * shows 6 MB.
     */
    private static PackageStats stats(String pkg, long codeSize) {
        PackageStats stats = new PackageStats(pkg);
        stats.codeSize = codeSize;
        stats.dataSize = 1 << 20;
        return stats;
    }

    /**
     * versionName is "1." + versionCode (so 3 gives "1.3"), and installTime becomes
     * firstInstallTime, which the uninstall list shows and sorts by.
     */
    private void install(String pkg, String label, int versionCode, long installTime, long codeSize,
            int installLocation, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.versionCode = versionCode;
        pi.versionName = "1." + versionCode;
        pi.firstInstallTime = installTime;
        pi.installLocation = installLocation;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.nonLocalizedLabel = label;
        pi.applicationInfo.flags = flags | ApplicationInfo.FLAG_INSTALLED;
        pi.applicationInfo.sourceDir = "/data/app/" + pkg + "/base.apk";
        shadowOf(mPm).addPackage(pi, stats(pkg, codeSize));
    }

    /** A real APK file, made by aapt from a small manifest. */
    private static File apk(File out, String pkg, int versionCode, String label) throws Exception {
        File dir = Files.createTempDirectory("apk").toFile();
        File manifest = new File(dir, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\""
                + " package=\"" + pkg + "\" android:versionCode=\"" + versionCode
                + "\" android:versionName=\"1." + versionCode + "\"><application android:label=\""
                + label + "\"/></manifest>").getBytes("UTF-8"));
        // Output paths can be nested, as in a/b/beta.apk, so the folders are created before aapt
        // writes the file.
        out.getParentFile().mkdirs();
        Process aapt = new ProcessBuilder("aapt", "package", "-f", "-M", manifest.getPath(), "-I",
                "/usr/share/android-framework-res/framework-res.apk", "-F", out.getPath()).start();
        assertEquals(0, aapt.waitFor());
        return out;
    }

    // ---- driving the screens ------------------------------------------------------------------

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static String lastToast() {
        return text(ShadowToast.getLatestToast().getView(), R.id.message);
    }

    /** The rows of a list as the adapter binds them. */
    private static List<View> rows(ListView list) {
        // Each row is bound with a null convertView, so the list reflects the adapter's current
        // data, not views drawn earlier.
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add(list.getAdapter().getView(i, null, list));
        }
        return rows;
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<String>();
        for (View row : rows(list)) {
            titles.add(text(row, R.id.title));
        }
        return titles;
    }

    /** Taps the "more" button and the popup row at position. */
    private void choose(Activity a, int position) {
        // The more button opens a popup whose content view is a ListView; the row at position is
        // then clicked, with id equal to position.
        a.findViewById(R.id.apk_manager_more).performClick();
        PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
        idle();
    }

    private static void confirm() {
        // Taps the positive button, R.id.button1, of the newest dialog and idles so the deletion
        // and list refresh run.
        ShadowDialog.getLatestDialog().findViewById(R.id.button1).performClick();
        idle();
    }

    private Intent nextStarted() {
        return shadowOf(mApp).getNextStartedActivity();
    }

    /**
     * Lets the screen's load thread (in the named field) end, idling once it waits for the size
     * answers that come on the main looper, then checks that the ListView still counts what its
     * adapter holds: the thread left the list to the UI thread.
     */
    private static void endLoad(Activity a, String thread, ListView list) throws Exception {
        // The field is read by name and is null when the screen started no reload, in which case
        // only the count check and idle run.
        Thread load = ReflectionHelpers.getField(a, thread);
        if (load != null) {
            // Polls until the thread ends or blocks in WAITING, which is where it waits for size
            // answers that arrive on the main looper; idling then delivers them, so the join does
            // not hang.
            while (load.isAlive() && load.getState() != Thread.State.WAITING) {
                Thread.sleep(5);
            }
            idle();
            load.join();
        }
        // ListView's own count only matches the adapter after the change notice reaches it on the
        // UI thread.
        assertEquals(list.getAdapter().getCount(), list.getCount());
        idle();
    }

    // ---- APK manager --------------------------------------------------------------------------

    private ApkManageActivity openApkManager(int count) throws Exception {
        ApkManageActivity a = Robolectric.buildActivity(ApkManageActivity.class).setup().get();
        ListView list = a.findViewById(R.id.list);
        // The list is filled by a background scan, so the test waits for the expected number of
        // rows.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return a;
    }

    /** alpha installed as it is, beta not installed, gamma installed in a newer version, a damaged file. */
    private File[] apkFiles() throws Exception {
        // alpha is installed at 3 and its file is 3, so it counts as installed; gamma is installed
        // at 4 and its file is 2, so a newer version is installed; beta is not installed at all.
        install("com.example.alpha", "Alpha", 3, 0, 1 << 20, 0, 0);
        install("com.example.gamma", "Gamma", 4, 0, 1 << 20, 0, 0);
        File broken = new File(mSd, "broken.apk");
        // Three bytes that are not an APK, so this row is titled by its file name and marked as
        // damaged.
        Files.write(broken.toPath(), new byte[] {1, 2, 3});
        // The order matters: tests use files[1] for Beta and files[2] for Gamma.
        return new File[] {apk(new File(mSd, "download/alpha.apk"), "com.example.alpha", 3, "Alpha"),
                apk(new File(mSd, "a/b/beta.apk"), "com.example.beta", 5, "Beta"),
                apk(new File(mApp.getFilesDir(), "gamma.apk"), "com.example.gamma", 2, "Gamma"), broken};
    }

    @Test
    public void apkManagerListsEveryApkWithItsInstallStateAndInstallsOne() throws Exception {
        File[] files = apkFiles();
        ApkManageActivity a = openApkManager(4);
        ListView list = a.findViewById(R.id.list);
        assertEquals(View.VISIBLE, list.getVisibility());
        List<View> rows = rows(list);
        // The rows are sorted by label, and the damaged file sorts under its file name, between
        // Beta and Gamma.
        assertEquals(Arrays.asList("Alpha", "Beta", "broken.apk", "Gamma"), titles(list));
        assertEquals(Arrays.asList("已安装", "未安装", "安装包已损坏", "已安装新版本"), Arrays.asList(
                text(rows.get(0), R.id.status), text(rows.get(1), R.id.status),
                text(rows.get(2), R.id.status), text(rows.get(3), R.id.status)));
        // Beta's version name comes from versionCode 5 in its manifest, giving "1.5".
        assertEquals("1.5", text(rows.get(1), R.id.version));
        assertEquals(View.GONE, rows.get(0).findViewById(R.id.operation_button2).getVisibility());

        // Beta's install button, in a row that showed Gamma (installed newer) before
        View recycled = list.getAdapter().getView(3, null, list);
        // Passing the Gamma row as convertView checks that binding resets the install button's
        // visibility and enabled state when a view is reused for another state.
        Button install = list.getAdapter().getView(1, recycled, list).findViewById(R.id.operation_button2);
        assertEquals(View.VISIBLE, install.getVisibility());
        assertTrue(install.isEnabled());
        install.performClick();
        Intent intent = nextStarted();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.fromFile(files[1]), intent.getData());
        assertEquals("application/vnd.android.package-archive", intent.getType());

        // storage bars: phone 32 MB with 8 MB free, SD card 16 MB with 12 MB free
        assertEquals(75, ((ProgressBar) a.findViewById(R.id.mobile_capacity_progressbar)).getProgress());
        // The two bars come from the figures set in setUp: 75 for the phone and 25 for the card.
        assertEquals(25, ((ProgressBar) a.findViewById(R.id.sdcard_capacity_progressbar)).getProgress());
    }

    @Test
    public void apkManagerDeletesOneFile() throws Exception {
        File[] files = apkFiles();
        ApkManageActivity a = openApkManager(4);
        ListView list = a.findViewById(R.id.list);
        // Row 1 is Beta in name order; its operation button asks for confirmation before deleting
        // the file.
        rows(list).get(1).findViewById(R.id.operation_button).performClick();
        confirm();
        assertFalse(files[1].exists());
        assertEquals(Arrays.asList("Alpha", "broken.apk", "Gamma"), titles(list));
        assertEquals("“Beta”已删除", lastToast());

        // a file removed elsewhere goes when that screen asks for a reload
        files[0].delete();
        // The broadcast with refresh_flag makes the screen rescan, which drops alpha's file that
        // was deleted directly.
        mApp.sendBroadcast(new Intent("sohu.intent.action.ACTION_DELETE").putExtra("refresh_flag", true));
        idle();
        // The rescan runs on mApkLoadThread, so endLoad waits for it before the titles are read.
        endLoad(a, "mApkLoadThread", list);
        assertEquals(Arrays.asList("broken.apk", "Gamma"), titles(list));
    }

    @Test
    public void apkManagerBatchDeletesTheCheckedFiles() throws Exception {
        File[] files = apkFiles();
        ApkManageActivity a = openApkManager(4);
        ListView list = a.findViewById(R.id.list);
        // Popup row 0 switches to batch mode, which shows the cancel container; select all toggles
        // its own label between its two texts.
        choose(a, 0);
        assertEquals(View.VISIBLE, a.findViewById(R.id.apk_manager_cancel_container).getVisibility());
        Button all = a.findViewById(R.id.apk_manager_select_all);
        all.performClick();
        idle();
        assertEquals("取消全选", all.getText().toString());
        all.performClick();
        idle();
        assertEquals("全选", all.getText().toString());

        List<View> rows = rows(list);
        // Rows 1 and 3 in name order are Beta and Gamma, the files at files[1] and files[2].
        rows.get(1).findViewById(R.id.checked).performClick();
        rows.get(3).findViewById(R.id.checked).performClick();
        a.findViewById(R.id.apk_manager_delete).performClick();
        confirm();
        // one confirmation a file, shown 300 ms apart; the last shown is on top
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // After reversal, the newest dialogs come first, so the first two are the per-file
        // confirmations and the batch confirmation is left out.
        List<Dialog> shown = new ArrayList<Dialog>(ShadowDialog.getShownDialogs());
        Collections.reverse(shown);
        for (Dialog dialog : shown.subList(0, 2)) {
            dialog.findViewById(R.id.button1).performClick();
            idle();
        }
        assertFalse(files[1].exists() || files[2].exists());
        assertEquals(Arrays.asList("Alpha", "broken.apk"), titles(list));
        // Once the batch is done, batch mode ends and the cancel container is hidden.
        assertEquals(View.GONE, a.findViewById(R.id.apk_manager_cancel_container).getVisibility());
    }

    @Test
    public void apkManagerSortsByTheChosenOrderAndRemembersIt() throws Exception {
        File[] files = apkFiles();
        // alpha 3000000, beta 1000000, gamma 2000000, broken 4000000; oldest first gives Beta,
        // Gamma, Alpha, broken.apk.
        long[] times = {3000000, 1000000, 2000000, 4000000};
        for (int i = 0; i < files.length; i++) {
            files[i].setLastModified(times[i]);
        }
        ApkManageActivity a = openApkManager(4);
        // Popup row 3 is the time order, and the screen stores 3 under current_comparator_way,
        // which a freshly opened screen reads back.
        choose(a, 3);
        List<String> byTime = Arrays.asList("Beta", "Gamma", "Alpha", "broken.apk");
        assertEquals(byTime, titles(a.findViewById(R.id.list)));
        assertEquals(3, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("current_comparator_way", 0));
        assertEquals(byTime, titles(openApkManager(4).findViewById(R.id.list)));
    }

    @Test
    public void apkManagerSaysWhenThereIsNoSdCardOrNoApk() throws Exception {
        ApkManageActivity a = Robolectric.buildActivity(ApkManageActivity.class).setup().get();
        // With the card mounted but no APK files present, the scan ends with the no-package
        // message in the full-screen area.
        TestSupport.waitFor(() -> "没有找到安装包".equals(text(a, R.id.message_txt)));
        assertEquals(View.VISIBLE, a.findViewById(R.id.fullscreen_area).getVisibility());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        ApkManageActivity b = Robolectric.buildActivity(ApkManageActivity.class).setup().get();
        // With the card removed, both checks run right after setup without waiting, and the SD
        // capacity bar is hidden.
        assertEquals(View.VISIBLE, b.findViewById(R.id.fullscreen_area).getVisibility());
        assertEquals(View.GONE, b.findViewById(R.id.sdcard_capacity_progressbar).getVisibility());
    }

    // ---- uninstall manager --------------------------------------------------------------------

    private void userApps() {
        // Code sizes 5, 1, 2 and 1 MB; radio carries the external-storage flag, clock is
        // internal-only and dialer is a system app.
        install("com.example.notes", "Notes", 3, 2000000, 5 << 20, 0, 0);
        install("com.example.chess", "Chess", 7, 1000000, 1 << 20, 0, 0);
        install("com.example.radio", "Radio", 2, 3000000, 2 << 20, 0, ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        install("com.example.clock", "Clock", 1, 0, 1 << 20, PackageInfo.INSTALL_LOCATION_INTERNAL_ONLY, 0);
        install("com.android.dialer", "Dialer", 1, 0, 1 << 20, 0, ApplicationInfo.FLAG_SYSTEM);
    }

    private UninstallManageActivity openUninstallManager() throws Exception {
        UninstallManageActivity a = Robolectric.buildActivity(UninstallManageActivity.class).setup().get();
        ListView list = a.findViewById(R.id.uninstall_list);
        // The list turns visible once the background load has finished.
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        return a;
    }

    @Test
    public void uninstallManagerListsUserAppsWithSizeAndTimeSortedAndRemembered() throws Exception {
        userApps();
        UninstallManageActivity a = openUninstallManager();
        ListView list = a.findViewById(R.id.uninstall_list);
        // The system app dialer is left out, and the store is listed under its own label among the
        // names sorted alphabetically.
        assertEquals(Arrays.asList("Chess", "Clock", "Notes", "Radio", "应用商店"), titles(list));
        View notes = rows(list).get(2);
        // The listed size is code plus data: 5 MB + 1 MB = 6 << 20 bytes.
        assertEquals(android.text.format.Formatter.formatFileSize(mApp, 6 << 20), text(notes, R.id.size));
        assertEquals(com.sohu.store.util.TimeUtil.getApkFileTime(2000000), text(notes, R.id.time));
        assertEquals("1.3", text(notes, R.id.version));
        assertEquals(75, ((ProgressBar) a.findViewById(R.id.mobile_capacity_progressbar)).getProgress());

        choose(a, 1);
        // Sizes with data included: Chess 2 MB, Clock 2 MB, Radio 3 MB, store 4 MB, Notes 6 MB;
        // the tie keeps name order because Collections.sort is stable.
        List<String> bySize = Arrays.asList("Chess", "Clock", "Radio", "应用商店", "Notes");
        assertEquals(bySize, titles(list));
        // Popup row 1 is stored as 2 under uninstall_current_comparator_way, and a new screen
        // reads this value back.
        assertEquals(2, PreferenceManager.getDefaultSharedPreferences(mApp).getInt("uninstall_current_comparator_way", 0));
        assertEquals(bySize, titles(openUninstallManager().findViewById(R.id.uninstall_list)));
    }

    @Test
    public void uninstallManagerOpensUninstallsAndShowsDetailFromTheLongPressMenu() throws Exception {
        userApps();
        ComponentName main = new ComponentName("com.example.notes", "com.example.notes.Main");
        // Gives Notes a launcher activity, so the first menu item has something to open.
        shadowOf(mPm).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(mPm).addIntentFilterForActivity(main, launcher);
        UninstallManageActivity a = openUninstallManager();
        ListView list = a.findViewById(R.id.uninstall_list);
        Intent[] started = new Intent[3];
        int[] items = {R.id.dialog_item1, R.id.dialog_item2, R.id.dialog_item3};
        for (int i = 0; i < 3; i++) {
            // Each pass long-presses Notes (row 2) and taps the next menu item; the three items
            // open the app, uninstall it and show its detail.
            list.getOnItemLongClickListener().onItemLongClick(list, rows(list).get(2), 2, 2);
            ShadowDialog.getLatestDialog().findViewById(items[i]).performClick();
            idle();
            started[i] = nextStarted();
        }
        assertEquals(main, started[0].getComponent());
        assertEquals(Intent.ACTION_DELETE, started[1].getAction());
        assertEquals(Uri.parse("package:com.example.notes"), started[1].getData());
        Intent detail = started[2];
        assertEquals(AppDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("com.example.notes", ((App) detail.getSerializableExtra("extra_app")).mPackageName);

        // The row's own button on Chess (row 0) starts the uninstall directly.
        rows(list).get(0).findViewById(R.id.operation_button).performClick();
        assertEquals(Uri.parse("package:com.example.chess"), nextStarted().getData());
    }

    @Test
    public void uninstallManagerDropsAnAppUninstalledWhileItShows() throws Exception {
        userApps();
        UninstallManageActivity a = openUninstallManager();
        ListView list = a.findViewById(R.id.uninstall_list);
        shadowOf(mPm).deletePackage("com.example.chess");
        // The package is deleted first and the app is then notified, which starts a reload on
        // mInstallAppLoadThread.
        mApp.onAppInstallStateChange(false, "com.example.chess");
        endLoad(a, "mInstallAppLoadThread", list);
        assertEquals(Arrays.asList("Clock", "Notes", "Radio", "应用商店"), titles(list));
    }

    @Test
    public void uninstallManagerListsAnAppWhoseSizeTheDeviceDoesNotTell() throws Exception {
        userApps();
        // Removes the store's entry from the shadow's static size map, so no size answer exists
        // for it; the store must still be listed.
        ReflectionHelpers.<Map<String, PackageStats>>getStaticField(ShadowPackageManager.class, "packageStatsMap")
                .remove(mApp.getPackageName());
        ListView list = openUninstallManager().findViewById(R.id.uninstall_list);
        assertEquals(Arrays.asList("Chess", "Clock", "Notes", "Radio", "应用商店"), titles(list));
    }

    @Test
    public void uninstallManagerLeavesLoadingWhenNoUserAppIsInstalled() throws Exception {
        // Adding the store again as a system app leaves no user app, so the list stays empty;
        // openUninstallManager still returns because the list becomes visible.
        storeApp(ApplicationInfo.FLAG_SYSTEM);
        UninstallManageActivity a = openUninstallManager();
        assertEquals(0, ((ListView) a.findViewById(R.id.uninstall_list)).getCount());
        assertEquals(View.GONE, a.findViewById(R.id.func_guide_frame).getVisibility());
    }

    // ---- app move -----------------------------------------------------------------------------

    @Test
    public void appMoveShowsThreeGroupsAndARowOpensTheSystemAppDetails() throws Exception {
        userApps();
        ApplicationMoveActivity a = Robolectric.buildActivity(ApplicationMoveActivity.class).setup().get();
        ExpandableListView list = a.findViewById(android.R.id.list);
        TestSupport.waitFor(() -> list.getVisibility() == View.VISIBLE);
        ExpandableListAdapter groups = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<String>();
        for (int g = 0; g < groups.getGroupCount(); g++) {
            titles.add(text(groups.getGroupView(g, true, null, list), R.id.title));
        }
        // the store itself declares no install location: it can't move
        assertEquals(Arrays.asList("手机中可移动的应用 (2)", "SD卡中的应用 (1)", "不可移动的应用 (2)"), titles);
        assertTrue(list.isGroupExpanded(0));
        // Child 1 of the phone group is Notes, because Chess sorts first.
        View notes = groups.getChildView(0, 1, true, null, list);
        assertEquals("Notes", text(notes, R.id.title));
        assertEquals("移至SD卡", text(notes, R.id.operation_status_text));
        assertEquals("Radio", text(groups.getChildView(1, 0, true, null, list), R.id.title));
        // Rows in the unmovable group keep their operation button invisible.
        assertEquals(View.INVISIBLE, groups.getChildView(2, 0, true, null, list)
                .findViewById(R.id.operation_button).getVisibility());

        // Moving is handed to the system app-details screen for the package, not done by the
        // store.
        notes.findViewById(R.id.operation_button).performClick();
        Intent details = nextStarted();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", details.getAction());
        assertEquals(Uri.parse("package:com.example.notes"), details.getData());
    }

    // ---- feedback -----------------------------------------------------------------------------

    private FeedbackActivity openFeedback(String content, String contact) {
        FeedbackActivity a = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        ((EditText) a.findViewById(R.id.content_edit)).setText(content);
        ((EditText) a.findViewById(R.id.contact_edit)).setText(contact);
        return a;
    }

    @Test
    public void feedbackIsSentToTheStoreServer() throws Exception {
        FeedbackActivity a = openFeedback("希望增加夜间模式", "13800138000");
        a.findViewById(R.id.send_button).performClick();
        // The waiting dialog shown on send is the same one whose message later turns into the
        // success text.
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait.isShowing());
        TestSupport.waitFor(() -> "发送成功，谢谢您的反馈".equals(text(wait.getWindow().getDecorView(), R.id.message)));
        // kept returns what the server received for feedback; the last entry belongs to this send.
        List<JSONObject> kept = StoreServer.kept("feedback");
        JSONObject sent = kept.get(kept.size() - 1);
        assertEquals("希望增加夜间模式", sent.getString("content"));
        assertEquals("13800138000", sent.getString("contact"));
        // The screen finishes itself within a second after a successful send.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
    }

    @Test
    public void feedbackRefusesEmptyContentAndAContactThatIsNeitherMailNorPhone() throws Exception {
        // Content made only of spaces is refused just like empty content, and no dialog is shown.
        FeedbackActivity a = openFeedback("  ", "");
        a.findViewById(R.id.send_button).performClick();
        assertEquals("请填写反馈内容", lastToast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        ((EditText) a.findViewById(R.id.content_edit)).setText("很好用");
        ((EditText) a.findViewById(R.id.contact_edit)).setText("my name");
        a.findViewById(R.id.send_button).performClick();
        // A contact that is neither a mail address nor a phone number is refused, and the contact
        // field is cleared.
        assertEquals("请填写正确的邮箱或手机号码", lastToast());
        assertEquals("", text(a, R.id.contact_edit));
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void feedbackKeepsTheDraftWhenSendingFails() throws Exception {
        FeedbackActivity a = openFeedback("下载太慢", "");
        // what the cache layer reports when the store server can't be reached
        a.onCacheFailed(1, null, new CacheException(10002, "Service Unvailable", null));
        idle();
        // A new instance of the screen shows the earlier content, so the failure kept the draft.
        assertEquals("下载太慢", text(Robolectric.buildActivity(FeedbackActivity.class).setup().get(), R.id.content_edit));
    }

    // ---- settings -----------------------------------------------------------------------------

    /** Taps a preference of the settings screen as the list does. */
    private static void tap(SettingActivity a, String key) {
        ListView list = a.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches by identity on the Preference object, then clicks its list position; a key
            // that is not a top-level row fails with an AssertionError.
            if (adapter.getItem(i) == a.findPreference(key)) {
                list.performItemClick(adapter.getView(i, null, list), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void settingsChangeTheOptionsAndClearTheCache() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        SettingManager settings = SettingManager.getInstance(mApp);
        for (String key : new String[] {"nowifi_hide_icon", "nowifi_warn_download", "download_path",
                "download_tool", "download_complete_play_sound", "download_complete_start_install",
                "install_complete_delete_apk", "clean_cache", "check_update"}) {
            assertNotNull(key, a.findPreference(key));
        }
        tap(a, "nowifi_hide_icon");
        tap(a, "nowifi_warn_download");
        tap(a, "download_complete_play_sound");
        tap(a, "download_complete_start_install");
        tap(a, "install_complete_delete_apk");
        // Each tap flips one option; start-install ends false after its tap, unlike the other
        // four.
        assertTrue(settings.isNoWifiHideIcon() && settings.isNoWifiWarnDownload()
                && settings.isDownloadCompletePlaySound() && settings.isInstallCompleteDeleteApk());
        assertFalse(settings.isDownloadCompleteStartInstall());
        tap(a, "download_path");
        // Item 1 of the download-path list is stored as "phone", and item 1 of the tool list as
        // "default".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("phone", settings.getDownloadPath());
        tap(a, "download_tool");
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        idle();
        assertEquals("default", settings.getDownloadTool());

        File cached = new File(mApp.getCacheDir(), "icon.png");
        Files.write(cached.toPath(), new byte[] {1});
        tap(a, "clean_cache");
        // Cache clearing runs off the UI thread, so the test waits for the file to disappear and a
        // toast to appear.
        TestSupport.waitFor(() -> !cached.exists() && ShadowToast.getLatestToast() != null);
        assertEquals("缓存已清除", lastToast());
    }

    @Test
    public void settingsCheckForANewClientVersionAndDownloadIt() throws Exception {
        SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
        tap(a, "check_update");
        TestSupport.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The check stores the server's client version code, which must be above the installed one
        // for the dialog to appear.
        int next = PreferenceManager.getDefaultSharedPreferences(mApp).getInt("client_update_version_code", 0);
        assertTrue(next > com.sohu.store.util.GlobalUtil.getVersionCode(mApp));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Accepting the dialog records the update under the store's package name and that version
        // code, with the tab names it belongs to.
        com.sohu.store.provider.PackageInfo record = com.sohu.store.provider.PackageInfo.getPackageInfo(
                mApp.getContentResolver(), Constants.PACKAGE_NAME, next);
        assertNotNull(record);
        assertEquals("管理", record.getOneTabName());
        assertEquals("应用升级", record.getTwoTabName());
        // A download row pointing at the client APK was queued.
        android.database.Cursor download = mApp.getContentResolver().query(
                com.sohu.store.download.Downloads.CONTENT_URI, new String[] {"uri"}, null, null, null);
        assertTrue(download.moveToFirst());
        assertTrue(download.getString(0).endsWith("/apk/1000.apk"));
        download.close();
    }

    // ---- rules --------------------------------------------------------------------------------

    private static App app(String name, long size, long time) {
        App app = new App();
        app.mName = name;
        app.mSize = size;
        app.mFileTime = time;
        return app;
    }

    @Test
    public void sortOrdersAreByNameBySizeSmallestFirstAndByTimeOldestFirst() {
        // b (size 1, time 30), C (3, 10), a (2, 20): by name, ignoring case, a b C; by size, b a
        // C; by time, C a b.
        App b = app("b", 1, 30), c = app("C", 3, 10), a = app("a", 2, 20);
        List<App> apps = new ArrayList<App>(Arrays.asList(b, c, a));
        Collections.sort(apps, ComparatorFactory.createNameComparator(1));
        assertEquals(Arrays.asList(a, b, c), apps);
        Collections.sort(apps, ComparatorFactory.createSizeComparator(1));
        assertEquals(Arrays.asList(b, a, c), apps);
        Collections.sort(apps, ComparatorFactory.createTimeComparator(1));
        assertEquals(Arrays.asList(c, a, b), apps);
    }

    @Test
    public void installStateOfAnApkFileComparesItsVersionWithTheInstalledOne() {
        install("com.example.notes", "Notes", 3, 0, 1, 0, 0);
        // Notes is installed at 3: a file at 3 counts as installed, a file at 2 as having a newer
        // version installed, and a file at 4 as not installed, like a package that is absent.
        assertEquals(ApkUtil.APK_STATE_NO_INSTALL, ApkUtil.getApkInstallState(mApp, "com.example.none", 3));
        assertEquals(ApkUtil.APK_STATE_INSTALLED, ApkUtil.getApkInstallState(mApp, "com.example.notes", 3));
        assertEquals(ApkUtil.APK_STATE_HAS_LATEST, ApkUtil.getApkInstallState(mApp, "com.example.notes", 2));
        assertEquals(ApkUtil.APK_STATE_NO_INSTALL, ApkUtil.getApkInstallState(mApp, "com.example.notes", 4));
    }
}
