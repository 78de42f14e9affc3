/*
 * Keeps every task in one static table keyed by id under that table's lock, while each task's
 * fields change under the task's own monitor, which callers and its worker thread share.
 * createtaskByEttUrl also writes the new id, or -1, into the downloader's mTaskId field. stop sets
 * stopRequested before closing the body and joining the worker, so the worker of a paused or
 * destroyed task exits without recording or announcing an end state of its own. Queued changes
 * wait in sPendingEvents, and sendMessageHandler drops them once the task is destroyed or unInit
 * has run.
 */
package shadows;

import android.content.Context;
import android.net.Uri;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's native download engine (libxl_downloadplatform, which can't be had): a
 * Robolectric shadow of com.cyvolio.downloadplatforms.downloadengine.XLDownloader that implements
 * its native methods in Java. Each task is an HTTP transfer on its own thread into
 * savePath/fileName; pause stops it and keeps the partial file, resume goes on from the file's
 * size with a Range request. Task states are 0 waiting, 1 running, 2 paused, 3 success, 4 failed.
 * Task infos are handed back through onSingleTaskInfoObtained while getTaskInfo/getAllTasks run;
 * state changes go through sendMessage, come back on the engine's looper thread in
 * sendMessageHandler and are delivered with taskStateChangedNotify. Result codes are the SDK's
 * common error codes. Tasks live in this process only.
 */
@Implements(className = ShadowXLDownloader.CLASS_NAME)
public class ShadowXLDownloader {

    static final String CLASS_NAME = "com.cyvolio.downloadplatforms.downloadengine.XLDownloader";

    private static final int OK = 0;
    private static final int NOT_INIT = 5;
    private static final int INVALID_TASK_ID = 7;
    private static final int INVALID_URL = 8;
    private static final int NO_RESOURCE = 10;
    private static final int TASK_ALREADY_EXIST = 11;
    private static final int BT_FILE_ERROR = 18;
    private static final int FILE_OPERATION = 22;
    private static final int INVALID_TASK_STATE = 23;

    private static final int WAITING = 0;
    private static final int RUNNING = 1;
    private static final int PAUSED = 2;
    private static final int SUCCESS = 3;
    private static final int FAILED = 4;

    private static final Map<Integer, Task> sTasks = new TreeMap<Integer, Task>();
    private static int sNextTaskId = 1;

    /** Pending state changes by callback id: {taskId, state, error}. */
    private static final Map<Integer, int[]> sPendingEvents = new ConcurrentHashMap<Integer, int[]>();
    private static final AtomicInteger sNextCallback = new AtomicInteger();

    /** The XLDownloader given to init: it receives sendMessage and the notifies. */
    private static volatile Object sHelper;
    private static String sDefaultPath;

    private static final HttpClient sHttpClient = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    @RealObject
    private Object realObject;

    private static final class Task {
        final int id;
        final int type;
        final String url;
        final String savePath;
        final String fileName;
        int state = WAITING;
        int errorCode;
        int speed;
        long downloadedSize;
        long fileSize;
        long startTime;
        long endTime;
        boolean stopRequested;
        Thread worker;
        InputStream body;

        Task(int id, int type, String url, String savePath, String fileName) {
            this.id = id;
            this.type = type;
            this.url = url;
            this.savePath = savePath;
            this.fileName = fileName;
        }

        File file() {
            return new File(savePath, fileName);
        }
    }

    @Implementation
    protected int init(Context downloadService, @ClassName(CLASS_NAME) Object downloadHelper,
            String downloadPath, String logFilePath, int partnerId) {
        sHelper = downloadHelper;
        return OK;
    }

    @Implementation
    protected int setdownloadpath(String downloadPath) {
        sDefaultPath = downloadPath;
        return OK;
    }

    /** Stops every transfer; the tasks stay, paused, for the next init. */
    @Implementation
    protected int unInit() {
        for (Task task : tasks()) {
            synchronized (task) {
                if (task.state != RUNNING && task.state != WAITING) {
                    continue;
                }
                task.state = PAUSED;
            }
            stop(task);
        }
        sHelper = null;
        sPendingEvents.clear();
        return OK;
    }

    @Implementation
    protected int createtaskByEttUrl(String url, String savePath, String saveName, long aPeerId,
            int taskType) {
        int taskId = -1;
        int result;
        String name = isEmpty(saveName) && url != null ? Uri.parse(url).getLastPathSegment() : saveName;
        String path = isEmpty(savePath) ? sDefaultPath : savePath;
        if (url == null || !(url.startsWith("http://") || url.startsWith("https://")) || isEmpty(name)) {
            result = INVALID_URL;
        } else if (sHelper == null) {
            result = NOT_INIT;
        } else {
            Task task;
            synchronized (sTasks) {
                for (Task other : sTasks.values()) {
                    if (other.url.equals(url) && other.file().equals(new File(path, name))) {
                        ReflectionHelpers.setField(realObject, "mTaskId", -1);
                        return TASK_ALREADY_EXIST;
                    }
                }
                task = new Task(sNextTaskId++, taskType, url, path, name);
                sTasks.put(task.id, task);
            }
            taskId = task.id;
            synchronized (task) {
                start(task, false);
            }
            result = OK;
        }
        ReflectionHelpers.setField(realObject, "mTaskId", taskId);
        return result;
    }

    @Implementation
    protected int destroytask(int taskId, boolean deleteFile) {
        Task task;
        synchronized (sTasks) {
            task = sTasks.remove(taskId);
        }
        if (task == null) {
            return INVALID_TASK_ID;
        }
        stop(task);
        if (deleteFile) {
            task.file().delete();
        }
        return OK;
    }

    @Implementation
    protected int pausetask(int taskId) {
        Task task = task(taskId);
        if (task == null) {
            return INVALID_TASK_ID;
        }
        synchronized (task) {
            if (task.state != RUNNING && task.state != WAITING) {
                return INVALID_TASK_STATE;
            }
            task.state = PAUSED;
        }
        stop(task);
        notifyState(task, PAUSED, 0);
        return OK;
    }

    @Implementation
    protected int resumetask(int taskId) {
        Task task = task(taskId);
        if (task == null) {
            return INVALID_TASK_ID;
        }
        synchronized (task) {
            if (task.state != PAUSED && task.state != FAILED) {
                return INVALID_TASK_STATE;
            }
            start(task, true);
        }
        return OK;
    }

    @Implementation
    protected int getTaskInfo(int taskId) {
        Task task = task(taskId);
        if (task == null) {
            return INVALID_TASK_ID;
        }
        report(realObject, task);
        return OK;
    }

    @Implementation
    protected int getAllTasks() {
        for (Task task : tasks()) {
            report(realObject, task);
        }
        return OK;
    }

    @Implementation
    protected int getTaskIdByUrl(String url, int taskType) {
        for (Task task : tasks()) {
            if (task.url.equals(url) && task.type == taskType) {
                return task.id;
            }
        }
        return -1;
    }

    /** Torrents are not handled by this stand-in. */
    @Implementation
    protected int getSeedFileInfo(String seedPath, int taskType) {
        return BT_FILE_ERROR;
    }

    /** Runs on the engine's looper thread: delivers the state change that sendMessage announced. */
    @Implementation
    protected static void sendMessageHandler(int callback, int usrData) {
        int[] event = sPendingEvents.remove(callback);
        Object helper = sHelper;
        if (event == null || helper == null || task(event[0]) == null) {
            return;
        }
        ReflectionHelpers.callInstanceMethod(helper, "taskStateChangedNotify",
                ClassParameter.from(int.class, event[0]),
                ClassParameter.from(int.class, event[1]),
                ClassParameter.from(int.class, event[2]));
    }

    private static Task task(int taskId) {
        synchronized (sTasks) {
            return sTasks.get(taskId);
        }
    }

    private static List<Task> tasks() {
        synchronized (sTasks) {
            return new ArrayList<Task>(sTasks.values());
        }
    }

    private static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }

    private static void report(Object downloader, Task task) {
        int state;
        int errorCode;
        int speed;
        long downloadedSize;
        long fileSize;
        long startTime;
        long endTime;
        synchronized (task) {
            state = task.state;
            errorCode = task.errorCode;
            speed = task.speed;
            downloadedSize = task.downloadedSize;
            fileSize = task.fileSize;
            startTime = task.startTime;
            endTime = task.endTime;
        }
        ReflectionHelpers.callInstanceMethod(downloader, "onSingleTaskInfoObtained",
                ClassParameter.from(int.class, task.id),
                ClassParameter.from(int.class, task.type),
                ClassParameter.from(int.class, state),
                ClassParameter.from(int.class, errorCode),
                ClassParameter.from(int.class, speed),
                ClassParameter.from(long.class, downloadedSize),
                ClassParameter.from(long.class, fileSize),
                ClassParameter.from(long.class, startTime),
                ClassParameter.from(long.class, endTime),
                ClassParameter.from(String.class, task.fileName),
                ClassParameter.from(String.class, task.savePath),
                ClassParameter.from(String.class, task.url));
    }

    /** Announces a state change to the engine, which calls sendMessageHandler back on its thread. */
    private static void notifyState(Task task, int state, int error) {
        Object helper = sHelper;
        if (helper == null) {
            return;
        }
        int callback = sNextCallback.incrementAndGet();
        sPendingEvents.put(callback, new int[] {task.id, state, error});
        ReflectionHelpers.callInstanceMethod(helper, "sendMessage",
                ClassParameter.from(int.class, callback),
                ClassParameter.from(int.class, task.id));
    }

    /** Starts a transfer thread; a resumed task goes on from the size of its file. Holds task. */
    private static void start(final Task task, boolean resume) {
        File file = task.file();
        task.downloadedSize = resume && file.isFile() ? file.length() : 0;
        task.state = resume ? RUNNING : WAITING;
        task.errorCode = 0;
        task.endTime = 0;
        task.stopRequested = false;
        task.worker = new Thread(new Runnable() {
            @Override
            public void run() {
                transfer(task);
            }
        }, "ShadowXLDownloader-task-" + task.id);
        task.worker.setDaemon(true);
        task.worker.start();
    }

    /** Stops the transfer thread and waits until it has written its last bytes. */
    private static void stop(Task task) {
        Thread worker;
        InputStream body;
        synchronized (task) {
            task.stopRequested = true;
            task.speed = 0;
            worker = task.worker;
            body = task.body;
            task.worker = null;
            task.body = null;
        }
        if (body != null) {
            try {
                body.close();
            } catch (IOException e) {
                // the transfer ends either way
            }
        }
        if (worker != null && worker != Thread.currentThread()) {
            try {
                worker.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static void transfer(Task task) {
        long offset;
        synchronized (task) {
            if (task.stopRequested) {
                return;
            }
            task.state = RUNNING;
            if (task.startTime == 0) {
                task.startTime = System.currentTimeMillis();
            }
            offset = task.downloadedSize;
        }
        notifyState(task, RUNNING, 0);
        boolean fileError = false;
        InputStream in = null;
        try {
            HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(task.url));
            if (offset > 0) {
                request.header("Range", "bytes=" + offset + "-");
            }
            HttpResponse<InputStream> response = sHttpClient.send(request.build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            in = response.body();
            synchronized (task) {
                if (task.stopRequested) {
                    return;
                }
                task.body = in;
            }
            int code = response.statusCode();
            if (code == 416 && offset > 0 && offset == task.fileSize) {
                finish(task, SUCCESS, 0);
                return;
            }
            if (code == 200) {
                offset = 0;
            } else if (code != 206 || offset == 0) {
                finish(task, FAILED, NO_RESOURCE);
                return;
            }
            long length = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            synchronized (task) {
                task.downloadedSize = offset;
                task.fileSize = length < 0 ? 0 : offset + length;
            }
            fileError = true;
            task.file().getParentFile().mkdirs();
            OutputStream out = new FileOutputStream(task.file(), offset > 0);
            try {
                long runStart = System.currentTimeMillis();
                long runBytes = 0;
                byte[] buffer = new byte[8192];
                while (true) {
                    fileError = false;
                    int count = in.read(buffer);
                    if (count == -1) {
                        break;
                    }
                    fileError = true;
                    out.write(buffer, 0, count);
                    runBytes += count;
                    long elapsed = Math.max(1, System.currentTimeMillis() - runStart);
                    synchronized (task) {
                        task.downloadedSize += count;
                        task.speed = (int) (runBytes * 1000 / elapsed);
                        if (task.stopRequested) {
                            return;
                        }
                    }
                }
            } finally {
                out.close();
            }
            synchronized (task) {
                if (task.fileSize == 0) {
                    task.fileSize = task.downloadedSize;
                }
                if (task.downloadedSize != task.fileSize) {
                    throw new IOException("connection closed early");
                }
            }
            finish(task, SUCCESS, 0);
        } catch (IOException | IllegalArgumentException e) {
            finish(task, FAILED, fileError ? FILE_OPERATION : NO_RESOURCE);
        } catch (InterruptedException e) {
            finish(task, FAILED, NO_RESOURCE);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // nothing left to release
                }
            }
        }
    }

    /** Ends a transfer that nobody stopped, and announces its final state. */
    private static void finish(Task task, int state, int error) {
        synchronized (task) {
            if (task.stopRequested) {
                return;
            }
            task.state = state;
            task.errorCode = error;
            task.speed = 0;
            task.endTime = System.currentTimeMillis();
            task.worker = null;
            task.body = null;
        }
        notifyState(task, state, error);
    }
}
