/*
 * Robolectric tests of the bundled download SDK and of the bridge to it. The first two tests drive
 * the bridge XLDownloadClientUtil, whose state lives in private statics read and reset by
 * reflection. The others build an AsynDownloaderImpl directly, register one Recorder as both its
 * connection and task listener, and wait on the Recorder's fields. Callbacks arrive on the main
 * looper, so await idles that looper on each poll. setUp and tearDown reset the bridge statics,
 * and tearDown also uninitialises any engine and stops any local HTTP server a test started.
 */
package com.cyvolio.downloadplatforms.downloadengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.cyvolio.downloadplatforms.XLDownloadService;
import com.cyvolio.downloadplatforms.callback.BasicDownloadTaskStatusListener;
import com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener;
import com.cyvolio.downloadplatforms.entity.DownloadParam;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;
import com.cyvolio.downloadplatforms.interfaces.IDownloadConnector;
import com.cyvolio.downloadplatforms.misc.DownloadConstant.DownloadError;
import com.sohu.store.xunlei.downloadplatforms.XLDownloadClientHelper;
import com.sohu.store.xunlei.downloadplatforms.XLDownloadClientUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StoreServer;

/**
 * The bundled download SDK: its start as the app runs it (refused by the licence check), the
 * bridge's answer to the SDK's init result, and its engine from behind the check.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSdkTest {

    /**
     * 32 KiB. The served payload is two of these, so the pause happens with exactly HALF bytes on
     * disk.
     */
    private static final int HALF = 32 * 1024;

    /**
     * JUnit 4 makes a new instance per test method, so each test starts with an empty recorder.
     */
    private final Recorder recorder = new Recorder();
    private AsynDownloaderImpl downloader;
    private HttpServer server;

    @Before
    public void setUp() {
        resetBridge();
    }

    @After
    public void tearDown() {
        resetBridge();
        // Uninit answers asynchronously. Waiting for its callback means the engine has reported
        // its shutdown before the server stops.
        if (downloader != null) {
            downloader.uninit();
            await(() -> recorder.uninitState != null);
        }
        if (server != null) {
            // A delay of 0 stops without waiting for open exchanges to finish.
            server.stop(0);
        }
    }

    @Test
    public void sdkStartAsTheAppRunsItEndsInTheRefusedLicence() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is created through Robolectric, and its binder is registered so that the
        // bridge's bindService connects to this very instance.
        XLDownloadService service = Robolectric.buildService(XLDownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, XLDownloadService.class), service.onBind(new Intent()));

        XLDownloadClientUtil.initXunleiServer(app);
        // Waits until the state leaves 1001, the reset value, and 1002, the value seen while a
        // request is outstanding.
        await(() -> initState() != 1001 && initState() != 1002);
        assertEquals(1004, initState());

        // a download through the bridge only asks for the licence again, and is refused again
        XLDownloadClientUtil.createNewDownloadTask(app, "http://127.0.0.1/app.apk", null);
        assertEquals(1002, initState());
        await(() -> initState() != 1002);
        assertEquals(1004, initState());

        // Nothing behind the refusal was built: no downloader in the binder, no engine singleton,
        // no client in the helper. The service's own client still answers not initialised.
        assertNull(ReflectionHelpers.getStaticField(DownloaderBinder.class, "downloader"));
        assertNull(ReflectionHelpers.getStaticField(DownloadEngine.class, "instance"));
        assertNull(XLDownloadClientHelper.getInstence().getXLDownloadClient());
        assertEquals(DownloadError.DOWNLOAD_ERROR_DOWNLOAD_NOT_INIT,
                service.getXLDownloadClient().createDownloadTask(new DownloadParam(), 1));
    }

    @Test
    public void alreadyInitialisedAnswerLeavesTheBridgeInitialised() {
        // Takes the bridge's private listener and hands it an already-initialised error directly,
        // with no service bound.
        OnDownloadServiceConnListener listener = ReflectionHelpers.getStaticField(
                XLDownloadClientUtil.class, "mOnDownloadServiceConnListener");
        listener.onDownloadServiceInit(-1, DownloadError.DOWNLOAD_ERROR_DOWNLOAD_ALREADY_INIT);
        // This error counts as initialised: state 1003, not the 1004 the refusal above gives.
        assertEquals(1003, initState());
    }

    @Test
    public void engineDownloadsAnApkFromTheStoreServerAndDeletesIt() throws Exception {
        // Asks the local store server for app 1001's details and downloads the file_url it
        // returns.
        String url = new JSONObject(post(StoreServer.start() + "app_detail.php", "{\"appid\":\"1001\"}"))
                .getString("file_url");
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "download");
        File file = new File(dir, "1001.apk");

        startEngine(app);
        downloader.createDownloadTask(new DownloadParam(0, null, dir.getPath(), url), 7, 0L);
        // State 3 is taken as finished. The full list must be just 1 (running) and then 3, with
        // nothing in between.
        await(() -> recorder.notifiedStates.contains(3));
        assertEquals(0, recorder.createdState);
        assertEquals(Arrays.asList(1, 3), recorder.notifiedStates);
        assertEquals(file.length(), recorder.notified.getDownloadedSize());
        assertEquals(file.length(), recorder.notified.getFileSize());
        // The bytes parse as an APK with the expected package name, so the file is whole and not
        // merely the right length.
        assertEquals("com.example.torch",
                app.getPackageManager().getPackageArchiveInfo(file.getPath(), 0).packageName);

        int taskId = recorder.created.getTaskId();
        // With true, deletion removes the file as well, which the next lines check. Afterwards the
        // id is unknown to the engine.
        downloader.deleteDownloadTask(taskId, true, 4);
        await(() -> recorder.deletedState != null);
        assertEquals(0, (int) recorder.deletedState);
        assertFalse(file.exists());
        downloader.getTaskInfoById(taskId, 5);
        await(() -> recorder.singleState != null);
        assertEquals(DownloadError.DOWNLOAD_ERROR_INVALID_TASK_ID, (int) recorder.singleState);
    }

    /** The store's APKs (about 600 bytes) go in one write, too fast to pause: a slower server here. */
    @Test
    public void enginePausesAndResumesTheSameFile() throws Exception {
        // Each byte is i*31 cut to a byte, so a range placed at the wrong offset or sent twice
        // fails the final comparison.
        byte[] payload = new byte[2 * HALF];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
        // Written from the server's handler threads and read here, so the list must be
        // thread-safe. Entry 0 holds the first request's Range (null) and entry 1 the resume's.
        List<String> ranges = new CopyOnWriteArrayList<String>();
        CountDownLatch secondHalf = new CountDownLatch(1);
        String url = serve(payload, ranges, secondHalf);
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(app.getFilesDir(), "download");
        File file = new File(dir, "app.apk");

        startEngine(app);
        downloader.createDownloadTask(new DownloadParam(0, null, dir.getPath(), url), 7, 0L);
        await(() -> recorder.created != null);
        int taskId = recorder.created.getTaskId();
        assertTrue(taskId > 0);

        // progress: the server holds the second half back
        await(() -> {
            downloader.getAllTaskInfos(1);
            shadowOf(Looper.getMainLooper()).idle();
            return recorder.allInfos != null && recorder.allInfos.size() == 1
                    && recorder.allInfos.get(0).getDownloadedSize() == HALF;
        });
        assertEquals(1, recorder.allInfos.get(0).getTaskState());
        assertEquals(2 * HALF, recorder.allInfos.get(0).getFileSize());

        downloader.pauseDownloadTask(taskId, 2);
        await(() -> recorder.paused != null);
        assertEquals(0, recorder.pausedState);
        assertEquals(2, recorder.paused.getTaskState());
        // The pause keeps the partial file, exactly the first half long.
        assertEquals(HALF, file.length());
        // Opening the latch only after the pause frees the first handler. Its write to the closed
        // connection ends in its catch.
        secondHalf.countDown();

        downloader.resumeDownloadTask(taskId, 3);
        await(() -> recorder.notifiedStates.contains(3));
        assertEquals(0, (int) recorder.resumedState);
        assertEquals(2 * HALF, recorder.notified.getDownloadedSize());
        assertEquals(url, recorder.notified.getUrl());
        // The resume asked only for the missing bytes, from offset HALF to the end.
        assertEquals("bytes=" + HALF + "-", ranges.get(1));
        // The two halves from the two requests join into the exact payload.
        assertArrayEquals(payload, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void deleteByEmptyUrlIsRefusedAsWrongParam() {
        startEngine(RuntimeEnvironment.getApplication());
        // The answer to this call arrives through onTaskDeleted, so the wait is on deletedState.
        downloader.createBtDownloadTask(0, " ", true, 6);
        await(() -> recorder.deletedState != null);
        assertEquals(DownloadError.DOWNLOAD_ERROR_WRONG_PARAM, (int) recorder.deletedState);
    }

    private static int initState() {
        return ReflectionHelpers.<Integer>getStaticField(XLDownloadClientUtil.class, "mInitState");
    }

    /** The bridge keeps its state in statics, which outlive a test: back to unbound, not initialised. */
    private static void resetBridge() {
        // 1001 is the state the first test waits to leave, and 3001 goes into the bind state.
        // mContext is cleared so no earlier test's application stays referenced.
        ReflectionHelpers.setStaticField(XLDownloadClientUtil.class, "mInitState", 1001);
        ReflectionHelpers.setStaticField(XLDownloadClientUtil.class, "mBindState", 3001);
        ReflectionHelpers.setStaticField(XLDownloadClientUtil.class, "mContext", null);
    }

    /**
     * setDoOutput turns the request into a POST. The body is sent as raw UTF-8 with no content
     * type. getInputStream throws on a 4xx or 5xx status, which fails the test.
     */
    private static String post(String url, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Builds a fresh engine, attaches the recorder for both callback kinds before init, and waits
     * for init to report state 0. The field keeps the engine for tearDown.
     */
    private void startEngine(Application app) {
        downloader = new AsynDownloaderImpl();
        downloader.setConnListener(recorder);
        downloader.setDownloadListener(recorder);
        downloader.init(app);
        await(() -> recorder.initState != null);
        assertEquals(0, (int) recorder.initState);
    }

    /**
     * Serves payload at /app.apk; a request without Range gets the first half, then the rest once
     * the latch opens.
     */
    private String serve(byte[] payload, List<String> ranges, CountDownLatch secondHalf) throws Exception {
        // Port 0 lets the system pick a free port, read back for the URL. The cached pool lets the
        // blocked first handler and the resume request run at the same time.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            // Strips every non-digit, so "bytes=32768-" gives 32768. Only open-ended ranges of
            // that form come out right.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (payload.length - 1) + "/" + payload.length);
            }
            // The declared length is the remaining bytes, payload.length minus from. For the first
            // request that is all 64 KiB, though only half goes out before the latch opens.
            exchange.sendResponseHeaders(range == null ? 200 : 206, payload.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (range == null) {
                    out.write(payload, 0, HALF);
                    out.flush();
                    from = HALF;
                    // Waits at most ten seconds; if the latch never opens, the rest is sent
                    // anyway.
                    secondHalf.await(10, TimeUnit.SECONDS);
                }
                out.write(payload, from, payload.length - from);
            } catch (Exception e) {
                // the client went away (pause)
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/app.apk";
    }

    /**
     * Polls every 10 ms and idles the main looper before each check, so posted callbacks reach the
     * recorder. It fails with "timed out" after ten seconds, and an interrupted sleep fails the
     * test too.
     */
    private static void await(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Keeps what the engine reported, on the main thread. */
    private static final class Recorder extends BasicDownloadTaskStatusListener implements IDownloadConnector {
        Integer initState;
        Integer uninitState;
        DownloadTaskInfo created;
        int createdState;
        DownloadTaskInfo paused;
        int pausedState;
        Integer resumedState;
        Integer deletedState;
        Integer singleState;
        List<DownloadTaskInfo> allInfos;
        /**
         * Gets one entry per status notification, in arrival order, so the test can check the
         * whole sequence of states.
         */
        final List<Integer> notifiedStates = new ArrayList<Integer>();
        DownloadTaskInfo notified;

        @Override
        public void onDownloadInit(int state, int errorCode) {
            initState = state;
        }

        @Override
        public void onDownloadUninit(int state, int errorCode) {
            uninitState = state;
        }

        @Override
        public void onTaskCreated(int taskId, int usrData, int state, int errorCode, DownloadTaskInfo info) {
            created = info;
            createdState = state;
        }

        @Override
        public void onAllTaskInfoObtained(int usrData, int state, int errorCode, List<DownloadTaskInfo> infos) {
            allInfos = infos;
        }

        @Override
        public void onTaskStatusChangedNotify(int taskId, int errorCode, int curState, DownloadTaskInfo info) {
            notifiedStates.add(curState);
            notified = info;
        }

        @Override
        public void onTaskPaused(int taskId, int usrData, int state, int errorCode, DownloadTaskInfo info) {
            paused = info;
            pausedState = state;
        }

        @Override
        public void onTaskResumed(int taskId, int usrData, int state, int errorCode, DownloadTaskInfo info) {
            resumedState = state;
        }

        @Override
        public void onTaskDeleted(int taskId, int usrData, int state, int errorCode) {
            deletedState = state;
        }

        @Override
        public void onSingleTaskInfoObtained(int taskId, int usrData, int state, int errorCode, DownloadTaskInfo info) {
            singleState = state;
        }
    }
}
