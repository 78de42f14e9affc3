/*
 * Drives the app's background jobs through its real receiver, services and content provider
 * against the test store server, then checks the package records in the provider and the JSON logs
 * the server kept. Helpers fake the system side by installing or removing packages in the shadow
 * package manager, handing broadcasts to the receiver class and draining the started-service
 * queue. setUp records how many logs the server already holds so that logs() sees only this test's
 * entries. It also clears the location manager singleton, grants permissions and mounts external
 * storage with free blocks. Tests use waitFor for asynchronous work instead of assuming it has
 * already run.
 */
package com.sohu.store.receiver;

import static com.sohu.store.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.SohuNotification;
import com.sohu.store.TestSupport;
import com.sohu.store.download.DownloadManager;
import com.sohu.store.download.DownloadService;
import com.sohu.store.download.Downloads;
import com.sohu.store.location.SohuLocationManager;
import com.sohu.store.log.DownloadLog;
import com.sohu.store.model.IDataItem;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.service.NotificationService;
import com.sohu.store.ui.MainActivity;
import com.sohu.store.ui.WelcomeActivity;
import com.sohu.store.ui.util.SettingManager;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.RecommendAppInfoList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import server.StoreServer;

/**
 * The background jobs against the store server stand-in (stubs/server): install
 * bookkeeping, the download and install logs, the update notification, device registration, the
 * store session report and the location sent with every request.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundJobsTest {
    /**
     * Package name used both for the download and for the faked installation; most tests pair it
     * with version code 5.
     */
    private static final String TORCH = "com.example.torch";

    private SohuApplication mApp;
    private ContentResolver mResolver;
    private String mStore;
    /**
     * Index into the server's kept log list, taken in setUp. logs() reads only from here on, so
     * entries left by earlier tests in the same process are ignored.
     */
    private int mLogsBefore;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.start();
        mResolver = mApp.getContentResolver();
        mStore = mApp.getString(R.string.sohu_store_service_string);
        mLogsBefore = StoreServer.kept("logs").size();
        // This is the same singleton field the location test sets directly, cleared here by
        // reflection so that a manager from an earlier test cannot keep its earlier location.
        Field location = SohuLocationManager.class.getDeclaredField("instance");
        location.setAccessible(true);
        location.set(null, null);
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers the external storage directory with 4096 blocks, 2048 of them free and 2048
        // available, so code that reads its free space through StatFs sees room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 4096, 2048, 2048);
    }

    /** What the stand-in kept in this test (upload_downinstall, storestart) that has the part asked for. */
    private List<JSONObject> logs(String part, String pkg) {
        List<JSONObject> found = new ArrayList<JSONObject>();
        try {
            List<JSONObject> all = StoreServer.kept("logs");
            for (JSONObject log : all.subList(mLogsBefore, all.size())) {
                // A null pkg matches every log that has the part. Otherwise the part must be an
                // object whose app_pkg_name equals pkg; a log lacking either throws JSONException,
                // which is rethrown as IllegalStateException.
                if (log.has(part) && (pkg == null || pkg.equals(log.getJSONObject(part).getString("app_pkg_name")))) {
                    found.add(log);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private void install(String pkg, int versionCode) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = pkg;
        info.versionCode = versionCode;
        info.versionName = String.valueOf(versionCode);
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        // Only puts the package into the shadow package manager; the receiver hears nothing until
        // toReceiver is called.
        shadowOf(mApp.getPackageManager()).installPackage(info);
    }

    private PackageState state(String pkg, int versionCode) {
        // Reads the app's own provider record for this package and version; null means there is no
        // record at all, not an unknown state.
        PackageInfo info = PackageInfo.getPackageInfo(mResolver, pkg, versionCode);
        return info == null ? null : info.getState();
    }

    private int status(Uri download) {
        Cursor c = mResolver.query(download, new String[] { "status" }, null, null, null);
        try {
            // -1 stands for a download row that no longer exists, and the cursor is closed even
            // when reading throws.
            return c.moveToFirst() ? c.getInt(0) : -1;
        } finally {
            c.close();
        }
    }

    /** Starts a download of a catalog app as its detail page does; the row waits for DownloadService. */
    private Uri startDownload(String appId, String pkg, int versionCode) {
        long id = DownloadManager.getInstance(mApp).downloadFile(mApp, null, 0, appId, mStore + "apk/" + appId + ".apk",
                "手电筒", pkg, 0, 7, mStore + "img/app/" + appId + ".png", versionCode, "1.2", 0, "", "1", "推荐", "101",
                "精品", "0", "", 2);
        // The row id returned by downloadFile is appended to the downloads content URI (id 7 gives
        // a URI ending in /7), and status() then queries that URI.
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    /** The torch app downloaded by the app's own engine and handed to the system installer. */
    private File downloadTorch() throws Exception {
        Uri download = startDownload("1001", TORCH, 5);
        // Creating the service makes it pick up the waiting row. Once the record reaches
        // INSTALL_WAIT, the installer's view intent must already be queued and the row must show
        // status 200.
        Robolectric.buildService(DownloadService.class).create();
        waitFor(() -> state(TORCH, 5) == PackageState.INSTALL_WAIT);
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(200, status(download));
        // The APK path comes from the installer intent's data URI, so the caller checks the same
        // file the installer was shown.
        return new File(installer.getData().getPath());
    }

    /**
     * Hands SohuReceiver a broadcast that its manifest filters take. Robolectric registers manifest
     * receivers with their actions only, so an intent with data reaches them only by class.
     */
    private void toReceiver(Intent intent) {
        // The intent is copied before setClass so the caller's intent, such as one taken from the
        // sent broadcasts, is not changed; idling the main looper runs onReceive before the
        // caller's assertions.
        mApp.sendBroadcast(new Intent(intent).setClass(mApp, SohuReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void toReceiver(String action, String pkg) {
        toReceiver(new Intent(action, Uri.parse("package:" + pkg)));
    }

    private Intent startedService(Class<?> service) {
        // Each getNextStartedService call removes an entry, so intents started before the match
        // are dropped and a second search for the same service starts after it; null means none
        // was queued.
        for (Intent i = shadowOf(mApp).getNextStartedService(); i != null; i = shadowOf(mApp).getNextStartedService()) {
            if (service.getName().equals(i.getComponent().getClassName())) {
                return i;
            }
        }
        return null;
    }

    /** The store started to its home screen, whose first tab (NewRecommendMainActivity) runs the start jobs. */
    private MainActivity startStore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.startTab(main, "recommend");
        return main;
    }

    /** The app as it is when the store can't be reached: its store address names a port where nothing listens. */
    private Context offline() throws Exception {
        int port;
        // Binding to port 0 takes a free port, and closing the socket straight away leaves nothing
        // listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String unreachable = mStore.replaceFirst(":\\d+/", ":" + port + "/");
        Resources res = mApp.getResources();
        Resources offline = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public String getString(int id) {
                // Every other string id falls through to the real resources, so only the store
                // address changes.
                return id == R.string.sohu_store_service_string ? unreachable : super.getString(id);
            }
        };
        // Context.getString goes through getResources, so code that reads the store address from
        // this context gets the unreachable one, while every other call still reaches the
        // application.
        return new ContextWrapper(mApp) {
            @Override
            public Resources getResources() {
                return offline;
            }
        };
    }

    // ---- the jobs ------------------------------------------------------------------------------

    @Test
    public void downloadedAppInstalledIsBookedAndLogged() throws Exception {
        List<String> heard = new ArrayList<String>();
        // Each install state change is recorded as "installed pkg", for example "true
        // com.example.torch".
        mApp.registerOnAppInstallStateChangeListener((installed, pkg, changed) -> heard.add(installed + " " + pkg));
        File apk = downloadTorch();
        // The download log must reach the server before the install, so the install log checked
        // below is a separate entry.
        waitFor(() -> logs("download", TORCH).size() == 1);

        install(TORCH, 5);
        toReceiver(Intent.ACTION_PACKAGE_ADDED, TORCH);

        assertEquals(PackageState.INSTALLED, state(TORCH, 5));
        // With the delete setting not turned on, the APK is kept;
        // installDeletesTheApkWhenTheSettingSaysSo covers the other case.
        assertTrue(apk.exists());
        waitFor(() -> logs("install", TORCH).size() == 1);
        JSONObject log = logs("install", TORCH).get(0);
        // "101" is the second tab id passed to startDownload, carried from the download record
        // into the install log.
        assertEquals("101", log.getString("two_tabid"));
        assertEquals(5, log.getJSONObject("install").getInt("app_ver_code"));
        // the update list asked checkup.php about the new package and told its listeners
        waitFor(() -> heard.contains("true " + TORCH));
        assertFalse(mApp.isUpdateApp(TORCH));
    }

    @Test
    public void uninstallRollsTheRecordBack() throws Exception {
        downloadTorch();
        install(TORCH, 5);
        toReceiver(Intent.ACTION_PACKAGE_ADDED, TORCH);
        assertEquals(PackageState.INSTALLED, state(TORCH, 5));

        // Starting the uninstall sends a broadcast. The last one sent is handed to the receiver
        // before the package is removed from the package manager.
        GlobalUtil.startUninstallActivity(mApp, TORCH, 5);
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        toReceiver(sent.get(sent.size() - 1));
        shadowOf(mApp.getPackageManager()).removePackage(TORCH);
        toReceiver(Intent.ACTION_PACKAGE_REMOVED, TORCH);

        // Removal takes the record back to INSTALL_WAIT rather than deleting it.
        assertEquals(PackageState.INSTALL_WAIT, state(TORCH, 5));

        // installed again, then removed from the system settings after this app started to
        // uninstall another one
        install(TORCH, 5);
        toReceiver(Intent.ACTION_PACKAGE_ADDED, TORCH);
        assertEquals(PackageState.INSTALLED, state(TORCH, 5));
        // This time the pending uninstall names a different package, yet removing the torch app
        // must still roll its record back.
        GlobalUtil.startUninstallActivity(mApp, "com.example.files", 3);
        sent = shadowOf(mApp).getBroadcastIntents();
        toReceiver(sent.get(sent.size() - 1));
        shadowOf(mApp.getPackageManager()).removePackage(TORCH);
        toReceiver(Intent.ACTION_PACKAGE_REMOVED, TORCH);
        assertEquals(PackageState.INSTALL_WAIT, state(TORCH, 5));
    }

    @Test
    public void downloadLogThatFailedIsSentAgainOnTheNextStartWithTheSameTimes() throws Exception {
        Uri download = startDownload("1001", TORCH, 5);
        // The file is named "<package>_<version>.apk" and filled with the server's APK, so the
        // completed row points at a real file.
        File apk = new File(mApp.getExternalFilesDir(null), TORCH + "_5.apk");
        try (InputStream in = new URL(mStore + "apk/1001.apk").openStream()) {
            Files.copy(in, apk.toPath());
        }
        ContentValues done = new ContentValues();
        done.put("status", 200);
        done.put("_data", apk.getPath());
        // Marks the row as finished by hand, with status 200 and its file path, so no download
        // service runs in this test.
        mResolver.update(download, done, null, null);
        // The receiver gets the offline context, so posting the download log fails; the log row
        // must be stored instead, and nothing may reach the server yet.
        new SohuReceiver().onReceive(offline(), new Intent("sohu.intent.action.DOWNLOAD_COMPLETED", download));
        waitFor(() -> DownloadLog.getDownloadLog(mResolver, TORCH, 5) != null);
        PackageInfo info = PackageInfo.getPackageInfo(mResolver, TORCH, 5);
        assertTrue(logs("download", TORCH).isEmpty());

        startStore();
        waitFor(() -> logs("download", TORCH).size() == 1);
        JSONObject sent = logs("download", TORCH).get(0).getJSONObject("download").getJSONArray("downtime")
                .getJSONObject(0);
        // The resent log carries the times recorded at the first attempt, in seconds: 5,500 ms
        // becomes 5 after dividing by 1000.
        assertEquals(info.getDownloadStartTime() / 1000, sent.getLong("starttime"));
        assertEquals(info.getDownloadEndTime() / 1000, sent.getLong("endtime"));
        // Once the log has been sent, the stored log row is deleted.
        waitFor(() -> DownloadLog.getDownloadLog(mResolver, TORCH, 5) == null);
    }

    @Test
    public void updateNotificationPostedAfterTheNetworkComesBackOpensTheStore() throws Exception {
        install(TORCH, 1);
        install("com.example.files", 3);
        // The connectivity broadcast must make the receiver start the notification service; that
        // queued intent is then used to build and create the service.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ServiceController<NotificationService> service = Robolectric.buildService(NotificationService.class,
                startedService(NotificationService.class)).create();

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(nm).getNotification(SohuNotification.NI_UPDATE) != null);
        Notification n = shadowOf(nm).getNotification(SohuNotification.NI_UPDATE);
        // With two installed packages, the expected text is formatted with a count of 2.
        assertEquals(mApp.getString(R.string.notification_update_message, 2),
                n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mApp).getLong(Constants.KEY_LAST_NOTIFICATION_DATE, 0) > 0);
        // Posting the notification also stores its time in preferences, and the service stops
        // itself.
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // Sending the notification's pending intent must open the welcome screen.
        n.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void firstStartRegistersTheDevice() throws Exception {
        // An empty id before the first start means that registration has not yet happened.
        assertEquals("", mApp.getDevId());
        startStore();
        waitFor(() -> !mApp.getDevId().isEmpty());
        String devId = mApp.getDevId();
        // The id is 28 digits and is also written as UTF-8 to system/dev.txt on the external
        // storage that setUp mounted.
        assertTrue(devId.matches("\\d{28}"));
        File backup = new File(Environment.getExternalStorageDirectory(), "system/dev.txt");
        assertEquals(devId, new String(Files.readAllBytes(backup.toPath()), "UTF-8"));
    }

    @Test
    public void sessionTimesGoOutOnTheNextStartAndItsAppsAreKeptForTheDetailPage() throws Exception {
        // Emptying the list first makes the wait below depend on the report's answer rather than
        // on entries left from an earlier test.
        RecommendAppInfoList.getInstance(mApp).setAppList(new ArrayList<IDataItem>());
        MainActivity first = startStore();
        // the report's answer: apps the detail page shows as related
        waitFor(() -> RecommendAppInfoList.getInstance(mApp).getAppList().size() == 12);
        long start = mApp.getStoreStartTime();
        // Finishing the first store screen sets the end time; both times are read back from the
        // application.
        first.finish();
        long end = mApp.getStoreEndTime();
        assertTrue(start > 0 && end >= start);

        startStore();
        // The second start sends a second longtime log, at index 1, carrying the first session's
        // times in seconds.
        waitFor(() -> logs("longtime", null).size() == 2);
        JSONObject session = logs("longtime", null).get(1).getJSONArray("longtime").getJSONObject(0);
        assertEquals(start / 1000, session.getLong("starttime"));
        assertEquals(end / 1000, session.getLong("endtime"));
    }

    @Test
    public void locationFoundAtTheFirstStartGoesWithTheRequestsThatFollow() throws Exception {
        GsmCellLocation cell = new GsmCellLocation();
        cell.setLacAndCid(4301, 20441);
        TelephonyManager tm = (TelephonyManager) mApp.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setCellLocation(cell);
        shadowOf(tm).setNetworkOperator("46000");

        startStore().finish();
        // Both the coordinates and the device id must be set before the second start.
        waitFor(() -> !mApp.getCoordX().isEmpty() && !mApp.getDevId().isEmpty());
        // The coordinates are kept as strings and compared to two decimal places.
        assertEquals(39.91, Double.parseDouble(mApp.getCoordX()), 0.01);
        assertEquals(116.40, Double.parseDouble(mApp.getCoordY()), 0.01);
        // the first start's report went out before the location was known: without it, but sent
        waitFor(() -> logs("longtime", null).size() == 1);
        assertEquals(0, logs("longtime", null).get(0).getJSONObject("coord").getDouble("x"), 0);

        startStore();
        waitFor(() -> logs("longtime", null).size() == 2);
        JSONObject coord = logs("longtime", null).get(1).getJSONObject("coord");
        // The second start's report must carry the stored coordinates, compared to within 0.0001.
        assertEquals(Double.parseDouble(mApp.getCoordX()), coord.getDouble("x"), 1e-4);
        assertEquals(Double.parseDouble(mApp.getCoordY()), coord.getDouble("y"), 1e-4);
    }

    // ---- the rules they rest on ----------------------------------------------------------------

    @Test
    public void installDeletesTheApkWhenTheSettingSaysSo() throws Exception {
        // commit writes synchronously, so the setting is already stored when the receiver runs.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(SettingManager.SETTING_KEY_INSTALL_COMPLETE_DELETE_APK, true).commit();
        File apk = downloadTorch();
        install(TORCH, 5);
        toReceiver(Intent.ACTION_PACKAGE_ADDED, TORCH);

        assertFalse(apk.exists());
        // Deleting the APK also removes the provider record, so the state is null.
        assertNull(state(TORCH, 5));
        boolean told = false;
        for (Intent i : shadowOf(mApp).getBroadcastIntents()) {
            // The loop ORs over every broadcast, so any one delete broadcast with refresh_flag
            // true passes.
            told |= "sohu.intent.action.ACTION_DELETE".equals(i.getAction()) && i.getBooleanExtra("refresh_flag", false);
        }
        assertTrue(told);
    }

    @Test
    public void updateCheckWaitsForItsDurationAndForANetworkOrBootEvent() throws Exception {
        // The last check is put one hour inside the duration (a 24 h duration gives a date 23 h
        // ago), so the connectivity broadcast must not start the service.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong(Constants.KEY_LAST_NOTIFICATION_DATE,
                System.currentTimeMillis() - Constants.NOTIFICATION_CHECK_DURATION + 3600000L).commit();
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(startedService(NotificationService.class));

        // Now the date is one hour past the duration, and the boot broadcast must start the
        // service, so both triggers are covered.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putLong(Constants.KEY_LAST_NOTIFICATION_DATE,
                System.currentTimeMillis() - Constants.NOTIFICATION_CHECK_DURATION - 3600000L).commit();
        mApp.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(startedService(NotificationService.class));
    }

    @Test
    public void downloadNotificationCountsOnlySuccessesAsDone() throws Exception {
        Uri waiting = startDownload("1001", TORCH, 5);
        // Pausing one download and pointing another at an unknown app id leaves no download that
        // succeeds.
        DownloadManager.getInstance(mApp).pauseDownload(ContentUris.parseId(waiting));
        Uri missing = startDownload("9999", "com.example.missing", 1);
        ServiceController<DownloadService> service = Robolectric.buildService(DownloadService.class).create();
        waitFor(() -> state("com.example.missing", 1) == PackageState.INSTALL_DOWNLOAD_FAILED);
        // The server answers 404 for the unknown APK, and the record moves to
        // INSTALL_DOWNLOAD_FAILED.
        assertEquals(404, status(missing));

        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing all notifications makes the wait below see only what the next start command
        // posts.
        nm.cancelAll();
        // A further start command, with flags 0 and start id 2, rebuilds the download
        // notification.
        service.startCommand(0, 2);
        waitFor(() -> shadowOf(nm).getNotification(2141192194) != null);
        // The custom content view is inflated into a throwaway parent so the success count can be
        // read.
        TextView done = (TextView) shadowOf(nm).getNotification(2141192194).contentView
                .apply(mApp, new FrameLayout(mApp)).findViewById(R.id.notificatioin_successed);
        // The count is 0, because neither the paused nor the failed download counts as done.
        assertEquals(mApp.getString(R.string.status_bar_notification_success, 0), done.getText().toString());
    }
}
