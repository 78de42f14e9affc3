/*
 * Runs the app's download stack end to end. An App fetched through CacheManager from StoreServer
 * feeds DownloadManager.downloadFile, which writes a Downloads row and asks for DownloadService.
 * deliverServiceStarts then hands those start intents to a single service controller. The tests
 * follow the row's raw status, the PackageInfo state and the posted notifications until the
 * download ends in the installer, waits, fails or is removed. Other tests check the Collects and
 * Ignores tables, the status translation and the two-download limit directly. Every test starts
 * with a mounted SD card, 50000 free blocks and download tool 1.
 */
package com.sohu.store.download;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.sohu.store.R;
import com.sohu.store.SohuApplication;
import com.sohu.store.TestSupport;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.App;
import com.sohu.store.provider.PackageInfo;
import com.sohu.store.provider.PackageState;
import com.sohu.store.service.NotificationService;
import com.sohu.store.ui.AbsEnhanceActivity.OnDownloadFileListener;
import com.sohu.store.ui.util.SettingManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.StoreServer;

/** The app's own download engine against the store server stand-in (stubs/server). */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Notification ids that posted() looks up in the shadow NotificationManager.
     */
    private static final int NI_DOWNLOADING = 2141192194;
    private static final int NI_SPACE_NOT_ENOUGH = 2141192193;

    private SohuApplication mApp;
    private ContentResolver mResolver;
    private DownloadManager mManager;
    /**
     * The controller is built on the first DownloadService start and reused after that, so every
     * later start reaches the same service instance.
     */
    private ServiceController<DownloadService> mService;

    @Before
    public void setUp() throws Exception {
        mApp = TestSupport.start();
        mResolver = mApp.getContentResolver();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // 50000 blocks of 4096 bytes gives 204,800,000 free bytes.
        setFreeBlocks(50000);
        SettingManager.getInstance(mApp).setDownloadTool(1);
        mManager = DownloadManager.getInstance(mApp);
    }

    /** The device's free space on the SD card, in blocks of 4096 bytes. */
    private static void setFreeBlocks(int blocks) {
        // Of the 100000 total blocks, the same count is given as free and as available. So
        // setFreeBlocks(0) leaves no room under either measure.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100000, blocks, blocks);
    }

    /** Hands the app's startService calls to DownloadService, as the system does. */
    private void deliverServiceStarts() {
        Intent intent;
        // The loop runs until the started-service queue is empty, so every start that one action
        // queued is delivered, in order.
        while ((intent = shadowOf(mApp).getNextStartedService()) != null) {
            if (NotificationService.class.getName().equals(intent.getComponent().getClassName())) {
                continue; // a network event also starts the update check (BackgroundJobsTest)
            }
            // Any service other than these two fails the test here.
            assertEquals(DownloadService.class.getName(), intent.getComponent().getClassName());
            if (mService == null) {
                mService = Robolectric.buildService(DownloadService.class, intent).create();
            }
            mService.withIntent(intent).startCommand(0, 1);
        }
    }

    /** The app's detail from the store, as AppDetailActivity gets it. */
    private App detail(String appId, String pkg) throws Exception {
        // A one-element array lets the anonymous listener, which runs later on the main looper,
        // hand back either the String body or the CacheException.
        final Object[] answer = new Object[1];
        // Only the app id and the package are known at this point. The version code 0 and the
        // empty name and version strings leave those fields to the server's answer.
        CacheManager.getInstance(mApp).register(1, RequestInfoFactory.getAppDetailRequest(mApp, 4, "搜索",
                0, "", 0, "", appId, pkg, "", 3, 0, ""), new OnCacheListener() {
                    public void onCacheSuccess(int id, RequestInfo request, Object response) {
                        answer[0] = response;
                    }

                    public void onCacheFailed(int id, RequestInfo request, CacheException e) {
                        answer[0] = e;
                    }
                });
        TestSupport.waitFor(() -> answer[0] != null);
        // The cast expects a success. A failure answer would end the test with a
        // ClassCastException instead of a parse.
        return ApiParser.getAppDetail((String) answer[0], mApp);
    }

    private long download(App app, int status) {
        // The status argument is the only input the tests vary: STATUS_NORMAL, STATUS_NO_NETWORK
        // or STATUS_NO_SDCARD, matching what each test takes away from the device. mRating is cast
        // to long to fit its parameter.
        return mManager.downloadFile(mApp, null, status, app.mId, app.mFileUrl, app.mName,
                app.mPackageName, app.mSize, (long) app.mRating, app.mIconUrl, app.mVersionCode,
                app.mVersionName, app.mCurVersionCode, app.mCurVersionName, "4", "搜索", "0", "", "0", "", 3);
    }

    private Uri row(long id) {
        return ContentUris.withAppendedId(Downloads.CONTENT_URI, id);
    }

    /**
     * Returns null once the row is gone. status() turns that null into -1, so a deleted row can
     * still be compared as a number.
     */
    private String column(long id, String column) {
        try (Cursor c = mResolver.query(row(id), new String[] {column}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private int status(long id) {
        String s = column(id, "status");
        return s == null ? -1 : Integer.parseInt(s);
    }

    /**
     * This PackageInfo is the app's provider class, not Android's. A null result means no row
     * exists for this package and version code.
     */
    private PackageState state(App app) {
        PackageInfo pi = PackageInfo.getPackageInfo(mResolver, app.mPackageName, app.mVersionCode);
        return pi == null ? null : pi.getState();
    }

    private void awaitDone(long id, App app) throws InterruptedException {
        // The test counts a download as done only when the Downloads row has status 200 and the
        // package row has reached INSTALL_WAIT. Waiting for both means the test never goes on
        // while one of the two is still unchanged.
        TestSupport.waitFor(() -> status(id) == 200 && state(app) == PackageState.INSTALL_WAIT);
    }

    private boolean posted(int id) {
        NotificationManager nm = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getNotification(id) != null;
    }

    /**
     * Reads the file straight from the server, bypassing the app, to get the bytes the download
     * must match.
     */
    private static byte[] fetch(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void downloadEndsInTheInstallerAndTheLogReachesTheServer() throws Exception {
        App torch = detail("1001", "com.example.torch");
        // downloadFile already marks the package as INSTALL_DOWNLOADING before any service start
        // has been delivered.
        long id = download(torch, OnDownloadFileListener.STATUS_NORMAL);
        assertEquals(PackageState.INSTALL_DOWNLOADING, state(torch));
        deliverServiceStarts();

        awaitDone(id, torch);
        // _data holds the path the engine chose for the file.
        File apk = new File(column(id, "_data"));
        assertEquals(new File(Environment.getExternalStorageDirectory(), "sohu.wrestore/download"),
                apk.getParentFile());
        assertArrayEquals(fetch(torch.mFileUrl), Files.readAllBytes(apk.toPath()));
        // The installer start is polled for rather than read at once, because it comes after the
        // download finishes on another thread.
        TestSupport.waitFor(() -> shadowOf(mApp).peekNextStartedActivity() != null);
        Intent installer = shadowOf(mApp).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals(Uri.fromFile(apk), installer.getData());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // Any exception while reading the server's kept logs counts as "not yet", and polling goes
        // on until the ten-second limit.
        TestSupport.waitFor(() -> {
            try {
                for (JSONObject log : StoreServer.kept("logs")) {
                    JSONObject d = log.optJSONObject("download");
                    // the server keeps the logs of earlier tests too
                    if (d != null && "com.example.torch".equals(d.optString("app_pkg_name"))
                            && d.optLong("size") == torch.mSize) {
                        return true;
                    }
                }
            } catch (Exception e) {
                // not yet
            }
            return false;
        });
    }

    @Test
    public void pausedDownloadWaitsUntilResumed() throws Exception {
        App files = detail("1002", "com.example.files");
        long id = download(files, OnDownloadFileListener.STATUS_NORMAL);
        // The download is paused before the service has ever run, and the package state shows the
        // pause at once.
        PackageInfo.getPackageInfo(mResolver, files.mPackageName, files.mVersionCode).pauseDownload(mApp);
        assertEquals(PackageState.INSTALL_DOWNLOADING_PAUSED, state(files));
        deliverServiceStarts();

        // Waiting for the downloading notification lets the service handle the row before its raw
        // status is checked. 193 is one of the paused codes that isDownloadPause accepts further
        // down.
        TestSupport.waitFor(() -> posted(NI_DOWNLOADING));
        assertEquals(193, status(id));
        // resumeDownload queues a new start intent, and the download only goes on once that intent
        // is delivered.
        PackageInfo.getPackageInfo(mResolver, files.mPackageName, files.mVersionCode).resumeDownload(mApp);
        deliverServiceStarts();
        awaitDone(id, files);
    }

    @Test
    public void failedDownloadIsRetriedFromTheStart() throws Exception {
        App battery = detail("1003", "com.example.battery");
        // a file where the download folder should be
        File blocker = new File(Environment.getExternalStorageDirectory(), "sohu.wrestore/download");
        blocker.getParentFile().mkdirs();
        // createNewFile must succeed, which proves nothing stood at that path before. The engine
        // then cannot create its folder there.
        assertTrue(blocker.createNewFile());
        long id = download(battery, OnDownloadFileListener.STATUS_NORMAL);
        deliverServiceStarts();

        TestSupport.waitFor(() -> state(battery) == PackageState.INSTALL_DOWNLOAD_FAILED);
        // Through DownloadManager.query, the failure shows as translated status 16 with reason
        // 1001.
        try (Cursor c = mManager.query(new DownloadManager.Query().setFilterById(id), null)) {
            c.moveToFirst();
            assertEquals(16, c.getInt(c.getColumnIndexOrThrow("status")));
            assertEquals(1001, c.getInt(c.getColumnIndexOrThrow("reason")));
        }

        // Once the blocking file is removed, restartDownload runs the same row id again, and the
        // same id is then awaited to finish.
        assertTrue(blocker.delete());
        PackageInfo.getPackageInfo(mResolver, battery.mPackageName, battery.mVersionCode).restartDownload(mApp, id);
        deliverServiceStarts();
        awaitDone(id, battery);
    }

    @Test
    public void deletedDownloadLeavesNoFileAndNoRows() throws Exception {
        App cleaner = detail("1004", "com.example.cleaner");
        long id = download(cleaner, OnDownloadFileListener.STATUS_NORMAL);
        deliverServiceStarts();
        awaitDone(id, cleaner);
        File apk = new File(column(id, "_data"));

        // One call removes three things: the file, the Downloads row (status reads -1) and the
        // package row (state reads null).
        PackageInfo.getPackageInfo(mResolver, cleaner.mPackageName, cleaner.mVersionCode).deletePackageInfo(mResolver);
        assertFalse(apk.exists());
        assertEquals(-1, status(id));
        assertNull(state(cleaner));
    }

    @Test
    public void thirdDownloadWaitsInTheQueueUntilOneOfTwoEnds() throws Exception {
        App[] apps = {detail("1005", "com.example.sms"), detail("1006", "com.example.chat"),
                detail("1007", "com.example.contacts")};
        long[] ids = new long[3];
        for (int i = 0; i < 3; i++) {
            ids[i] = download(apps[i], OnDownloadFileListener.STATUS_NORMAL);
        }
        // at each change of the third row: its status, and "+end" when one of the first two has
        // ended by then (read after it, so a row that ends meanwhile still counts)
        final List<String> third = Collections.synchronizedList(new ArrayList<String>());
        // The observer watches only the third row, because notifyForDescendants is false. With a
        // null Handler its onChange runs on whichever thread sends the notification, which is why
        // the list it adds to is synchronized.
        mResolver.registerContentObserver(row(ids[2]), false, new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                int status = status(ids[2]);
                third.add(status + (status(ids[0]) == 200 || status(ids[1]) == 200 ? "+end" : ""));
            }
        });
        // All three rows exist before the first start is delivered, so the service finds them
        // together.
        deliverServiceStarts();
        for (int i = 0; i < 3; i++) {
            awaitDone(ids[i], apps[i]);
        }

        // The list is copied so the streams below do not iterate it while the observer may still
        // be adding entries.
        List<String> seen = new ArrayList<String>(third);
        // The third row must wait in the queue at least once (198). Every time it is seen running
        // (192), one of the first two downloads must already have ended, so three never run at
        // once.
        assertTrue(seen.toString(), seen.stream().anyMatch(s -> s.startsWith("198")));
        assertTrue(seen.toString(),
                seen.stream().filter(s -> s.startsWith("192")).allMatch(s -> s.endsWith("+end")));
    }

    @Test
    public void withoutNetworkTheDownloadWaitsForIt() throws Exception {
        App weather = detail("1012", "com.example.weather");
        ConnectivityManager cm = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is saved here so it can be restored later.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        long id = download(weather, OnDownloadFileListener.STATUS_NO_NETWORK);
        deliverServiceStarts();
        TestSupport.waitFor(() -> posted(NI_DOWNLOADING));
        // With no network the raw status is 195. The mapping test shows this translates to status
        // 4 with reason 2.
        assertEquals(195, status(id));

        shadowOf(cm).setActiveNetworkInfo(network);
        // The connectivity broadcast makes the app queue a DownloadService start, which is
        // delivered after the main looper has run.
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceStarts();
        awaitDone(id, weather);
    }

    @Test
    public void withoutSdCardTheDownloadWaitsForIt() throws Exception {
        App bus = detail("1013", "com.example.bus");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        long id = download(bus, OnDownloadFileListener.STATUS_NO_SDCARD);
        deliverServiceStarts();
        TestSupport.waitFor(() -> posted(NI_DOWNLOADING));
        // While the SD card is removed, the raw status is 197.
        assertEquals(197, status(id));

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Robolectric matches a manifest receiver's filter without its <data>, so the system's
        // choice of receiver is named here
        mApp.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                Uri.fromFile(Environment.getExternalStorageDirectory())).setClass(mApp, DownloadReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        deliverServiceStarts();
        awaitDone(id, bus);
    }

    @Test
    public void spaceRunningOutStopsTheDownloadWithReason1006() throws Exception {
        App food = detail("1014", "com.example.food");
        long id = download(food, OnDownloadFileListener.STATUS_NORMAL);
        // Space is cut only after downloadFile has written the row. So, unlike the refusal test
        // below, this download starts and then fails.
        setFreeBlocks(0);
        deliverServiceStarts();

        TestSupport.waitFor(() -> state(food) == PackageState.INSTALL_DOWNLOAD_FAILED);
        // The raw row ends at 498, and DownloadManager.query reports reason 1006 for it.
        assertEquals(498, status(id));
        assertTrue(posted(NI_SPACE_NOT_ENOUGH));
        try (Cursor c = mManager.query(new DownloadManager.Query().setFilterById(id), null)) {
            c.moveToFirst();
            assertEquals(1006, c.getInt(c.getColumnIndexOrThrow("reason")));
        }
    }

    /** The harmless mistake: a download that can't fit is refused before any row is written. */
    @Test
    public void downloadThatCannotFitIsRefusedBeforeAnyRow() throws Exception {
        App player = detail("1008", "com.example.player");
        // With zero free blocks the space check returns false, so download is never called. The
        // toast asserted below therefore has to come from the check itself.
        setFreeBlocks(0);

        // as the self-update of SettingActivity does it
        if (mManager.isHasEnoughSpaceDownload(mApp, player.mSize)) {
            download(player, OnDownloadFileListener.STATUS_NORMAL);
        }
        shadowOf(Looper.getMainLooper()).idle();
        // The toast's text is read from the message view inside its custom layout.
        assertEquals(mApp.getString(R.string.dialog_download_sdcard_not_enough_space_message),
                ((android.widget.TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.message))
                        .getText().toString());
        try (Cursor c = mResolver.query(Downloads.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
        assertNull(state(player));
    }

    @Test
    public void collectsAndIgnoresAreStoredAndReadBack() throws Exception {
        // total_bytes holds text such as "1.2M" in Collects and a long in Ignores. star comes back
        // as the exact float 3.5.
        ContentValues collect = new ContentValues();
        collect.put("package_name", "com.example.radio");
        collect.put("title", "电台收音机");
        collect.put("version_code", 11);
        collect.put("star", 3.5f);
        collect.put("status", 400);
        collect.put("total_bytes", "1.2M");
        Uri collected = mResolver.insert(Collects.CONTENT_URI, collect);
        assertTrue(collected.toString().startsWith(Collects.CONTENT_URI.toString()));
        try (Cursor c = mResolver.query(Collects.CONTENT_URI, null, "package_name = ?",
                new String[] {"com.example.radio"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(3.5f, c.getFloat(c.getColumnIndexOrThrow("star")), 0f);
            assertEquals("1.2M", c.getString(c.getColumnIndexOrThrow("total_bytes")));
        }

        ContentValues ignore = new ContentValues();
        ignore.put("package_name", "com.example.radio");
        ignore.put("version_code", 11);
        ignore.put("total_bytes", 1234L);
        Uri ignored = mResolver.insert(Ignores.CONTENT_URI, ignore);
        try (Cursor c = mResolver.query(Ignores.CONTENT_URI, null, "package_name = ?",
                new String[] {"com.example.radio"}, null)) {
            assertEquals(1, c.getCount());
        }
        // Deleting through the URIs that insert returned removes exactly one row each, which
        // leaves this fresh Ignores table empty.
        assertEquals(1, mResolver.delete(ignored, null, null));
        assertEquals(1, mResolver.delete(collected, null, null));
        try (Cursor c = mResolver.query(Ignores.CONTENT_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void statusesAreTranslatedAndThePredicatesTakeBothEncodings() throws Exception {
        // Each row has only a status and control 1, so everything else DownloadManager.query
        // reports is derived from the raw status.
        int[] raw = {190, 192, 193, 195, 198, 200, 404, 498};
        for (int s : raw) {
            ContentValues v = new ContentValues();
            v.put("status", s);
            v.put("control", 1);
            mResolver.insert(Downloads.CONTENT_URI, v);
        }
        List<String> rows = new ArrayList<String>();
        // 55 is 1+2+4+16+32, the translated codes that appear in the expected list, so the 200 row
        // is left out. Rows come back in _id order, the same order as raw: 190 gives 1, 192 gives
        // 2, 193 gives 4 with reason 4, 195 gives 4 with reason 2, 198 gives 32, 404 gives 16 with
        // reason 404, and 498 gives 16 with reason 1006.
        try (Cursor c = mManager.query(new DownloadManager.Query().setOnlyIncludeVisibleInDownloadsUi(true)
                .setFilterByStatus(55).orderBy("_id", 1), new String[] {"_id", "title", "status"})) {
            while (c.moveToNext()) {
                rows.add(c.getInt(c.getColumnIndexOrThrow("status")) + "/"
                        + c.getInt(c.getColumnIndexOrThrow("reason")));
            }
        }
        // the successful 200 is not in the downloading list
        assertEquals(Arrays.asList("1/0", "2/0", "4/4", "4/2", "32/0", "16/404", "16/1006"), rows);

        // Each loop pairs a translated code with raw codes, so every predicate is checked against
        // both encodings.
        for (int s : new int[] {2, 192}) {
            assertTrue(DownloadManager.isDownloadRunning(s));
            assertFalse(DownloadManager.isDownloadQueue(s) || DownloadManager.isDownloadPause(s)
                    || DownloadManager.isDownloadError(s));
        }
        for (int s : new int[] {1, 32, 190, 198}) {
            assertTrue(DownloadManager.isDownloadQueue(s));
        }
        for (int s : new int[] {4, 193}) {
            assertTrue(DownloadManager.isDownloadPause(s));
        }
        for (int s : new int[] {16, 404, 498}) {
            assertTrue(DownloadManager.isDownloadError(s));
            assertFalse(DownloadManager.isDownloadRunning(s) || DownloadManager.isDownloadQueue(s));
        }
        assertFalse(DownloadManager.isDownloadError(8) || DownloadManager.isDownloadError(200));
    }

    @Test
    public void aReadyDownloadIsQueuedWhileTwoRunAndStartsWhenASlotFrees() throws Exception {
        App notes = detail("1016", "com.example.notes");
        long id = download(notes, OnDownloadFileListener.STATUS_NORMAL);
        DownloadInfo info;
        try (Cursor c = mResolver.query(row(id), null, null, null, null)) {
            c.moveToFirst();
            // The test builds a DownloadInfo straight from the row, so it can call startIfReady
            // with a chosen second argument and never go through the service.
            info = new DownloadInfo.Reader(mResolver, c).newDownloadInfo(mApp, new RealSystemFacade(mApp));
        }

        // With 2 as the second argument, the row goes to 198 and no thread starts. With 1, a
        // thread starts and the download finishes normally.
        info.startIfReady(System.currentTimeMillis(), 2);
        assertEquals(198, status(id));
        assertFalse(info.mHasActiveThread);

        info.startIfReady(System.currentTimeMillis(), 1);
        assertTrue(info.mHasActiveThread);
        awaitDone(id, notes);
    }

    @Test
    public void resumedDownloadAsksOnlyForTheMissingBytes() throws Exception {
        App express = detail("1015", "com.example.express");
        byte[] whole = fetch(express.mFileUrl);
        long id = download(express, OnDownloadFileListener.STATUS_NORMAL);
        // The download is paused before any service start, so the engine has written no bytes yet,
        // and the partial state is set up by hand below.
        mManager.pauseDownload(id);
        // what a download paused after 100 bytes leaves: its file and the row pointing at it;
        // the bytes kept on disk are zeros here, so a fresh download would show
        File dir = new File(Environment.getExternalStorageDirectory(), "sohu.wrestore/download");
        dir.mkdirs();
        File part = new File(dir, "express.apk");
        Files.write(part.toPath(), new byte[100]);
        ContentValues v = new ContentValues();
        v.put("_data", part.getPath());
        v.put("current_bytes", 100);
        // The row now points at the 100-byte partial file and records current_bytes 100.
        mResolver.update(row(id), v, null, null);

        mManager.resumeDownload(id);
        deliverServiceStarts();
        TestSupport.waitFor(() -> status(id) == 200);
        byte[] got = Files.readAllBytes(part.toPath());
        // The file must have the full length, keep the first 100 zero bytes and match the server
        // from offset 100 on. Together these show the engine appended only the remaining bytes.
        assertEquals(whole.length, got.length);
        assertArrayEquals(new byte[100], Arrays.copyOfRange(got, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(whole, 100, whole.length),
                Arrays.copyOfRange(got, 100, got.length));
    }
}
