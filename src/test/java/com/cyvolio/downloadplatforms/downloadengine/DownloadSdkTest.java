package com.cyvolio.downloadplatforms.downloadengine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.cyvolio.downloadplatforms.callback.BasicDownloadTaskStatusListener;
import com.cyvolio.downloadplatforms.entity.DownloadParam;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;
import com.cyvolio.downloadplatforms.interfaces.IDownloadConnector;
import com.cyvolio.downloadplatforms.misc.DownloadConstant.DownloadError;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The bundled download SDK: its start as the app runs it, and its engine from behind the licence
 * check.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadSdkTest {

    private static final int HALF = 32 * 1024;

    private final Recorder recorder = new Recorder();
    private AsynDownloaderImpl downloader;
    private HttpServer server;

    @After
    public void tearDown() {
        if (downloader != null) {
            downloader.uninit();
            await(() -> recorder.uninitState != null);
        }
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void engineDownloadsPausesResumesAndDeletes() throws Exception {
        byte[] payload = new byte[2 * HALF];
        for (int i = 0; i < payload.length; i++) {
            payload[i] = (byte) (i * 31);
        }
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
        assertEquals(0, recorder.createdState);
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
        assertTrue(recorder.notifiedStates.contains(1));

        downloader.pauseDownloadTask(taskId, 2);
        await(() -> recorder.paused != null);
        assertEquals(0, recorder.pausedState);
        assertEquals(2, recorder.paused.getTaskState());
        assertEquals(HALF, file.length());
        secondHalf.countDown();

        downloader.resumeDownloadTask(taskId, 3);
        await(() -> recorder.notifiedStates.contains(3));
        assertEquals(0, (int) recorder.resumedState);
        assertEquals(2 * HALF, recorder.notified.getDownloadedSize());
        assertEquals(url, recorder.notified.getUrl());
        assertEquals("bytes=" + HALF + "-", ranges.get(1));
        assertArrayEquals(payload, Files.readAllBytes(file.toPath()));

        downloader.deleteDownloadTask(taskId, true, 4);
        await(() -> recorder.deletedState != null);
        assertEquals(0, (int) recorder.deletedState);
        assertFalse(file.exists());
        downloader.getTaskInfoById(taskId, 5);
        await(() -> recorder.singleState != null);
        assertEquals(DownloadError.DOWNLOAD_ERROR_INVALID_TASK_ID, (int) recorder.singleState);
    }

    @Test
    public void deleteByEmptyUrlIsRefusedAsWrongParam() {
        startEngine(RuntimeEnvironment.getApplication());
        downloader.createBtDownloadTask(0, " ", true, 6);
        await(() -> recorder.deletedState != null);
        assertEquals(DownloadError.DOWNLOAD_ERROR_WRONG_PARAM, (int) recorder.deletedState);
    }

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
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/app.apk", exchange -> {
            String range = exchange.getRequestHeaders().getFirst("Range");
            ranges.add(range);
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
            if (range != null) {
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + from + "-" + (payload.length - 1) + "/" + payload.length);
            }
            exchange.sendResponseHeaders(range == null ? 200 : 206, payload.length - from);
            try (OutputStream out = exchange.getResponseBody()) {
                if (range == null) {
                    out.write(payload, 0, HALF);
                    out.flush();
                    from = HALF;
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
