/*
 * Forwards download requests to the shared DownloadEngine and delivers its results back to the
 * registered listeners. Each public request goes through sendMessageToLoop, which packs the task
 * id, caller data, a numeric type and a payload into a TaskStats and hands it to the engine.
 * Results come back as Messages on callbackHandler, whose what field selects the listener call. If
 * the engine answers 2, the request is kept in msgRetryList under lock and replayed when a 64525
 * message arrives. worker is set by innerInit in the constructor and in init, and is cleared when
 * the 64515 uninit result arrives.
 */
package com.cyvolio.downloadplatforms.downloadengine;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cyvolio.downloadplatforms.util.CommonUtils;
import com.cyvolio.downloadplatforms.callback.OnDownloadTaskStatusListener;
import com.cyvolio.downloadplatforms.entity.DownloadParam;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;
import com.cyvolio.downloadplatforms.entity.TaskStats;
import com.cyvolio.downloadplatforms.interfaces.IAsynDownloader;
import com.cyvolio.downloadplatforms.interfaces.IDownloadConnector;

import java.util.LinkedList;
import java.util.List;

class AsynDownloaderImpl implements IAsynDownloader {

    public static final String TAG = CommonUtils.getTag(AsynDownloaderImpl.class);

    private OnDownloadTaskStatusListener downloadListener = null;
    private IDownloadConnector connListener = null;

    private DownloadEngine worker = null;

    private Object lock = new Object();

    /**
     * Holds requests the engine answered with 2, in the order they were sent. They are added in
     * sendMessageToLoop and drained in handleMessage, both under lock.
     */
    private List<TaskStats> msgRetryList = new LinkedList<TaskStats>();

    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object. handleMessage, and with it every listener callback, runs on that
     * thread.
     */
    private Handler callbackHandler = new Handler() {

        @Override
        public final void handleMessage(Message msg) {

            // Only messages carrying a TaskStats are handled; anything else is dropped before the
            // type switch.
            if (null == msg.obj) {
                return;
            }

            if (!(msg.obj instanceof TaskStats)) {
                return;
            }

            // 1、取出回调参数
            TaskStats param = (TaskStats) msg.obj;

            // 2、错误码转换
            param.setProgress(DownloadTaskUtils.getCommonErrorCode(param.getSpeed()));
            // The engine's raw error code travels in the speed field. The line above replaced
            // progress with its common code from getCommonErrorCode (for example 4200 becomes 8),
            // and here the raw value is kept as the task info's error code. Listeners therefore
            // get the common code as progress and the raw code as speed.
            if (null != param.getPayload() && param.getPayload() instanceof DownloadTaskInfo) {
                DownloadTaskInfo taskInfo = (DownloadTaskInfo) param.getPayload();
                taskInfo.setErrorCode(param.getSpeed());
            }

            // 3、回调到上层
            switch (msg.what) {
                // Type codes match those sent by the request methods below. 64514 and 64515 go to
                // connListener and the task results go to downloadListener; if that listener is
                // not set yet, the result is dropped.
                case 64513:
                    if (null != param) {
                        if (null != downloadListener) {
                            downloadListener.onTaskCreated(param.getState(), param.getCode(), param.getProgress(),
                                    param.getSpeed(), (DownloadTaskInfo) param.getPayload());
                        }
                    }
                    break;

                case 64518:
                    if (null != param) {
                        if (null != downloadListener) {
                            downloadListener.onTaskDeleted(param.getState(), param.getCode(), param.getProgress(),
                                    param.getSpeed());
                        }
                    }
                    break;

                case 64516:
                    if (null != param) {
                        if (null != downloadListener) {
                            downloadListener.onTaskPaused(param.getState(), param.getCode(), param.getProgress(),
                                    param.getSpeed(), (DownloadTaskInfo) param.getPayload());
                        }
                    }
                    break;

                case 64514:
                    if (null != param) {
                        if (null != connListener) {
                            connListener.onDownloadInit(param.getProgress(), param.getSpeed());
                        }
                    }
                    break;

                case 64521:
                    if (null != param) {
                        DownloadTaskInfo taskInfo = null;
                        // A payload of any other type is passed on as null instead of being cast.
                        if (param.getPayload() instanceof DownloadTaskInfo) {
                            taskInfo = (DownloadTaskInfo) param.getPayload();
                        }

                        if (null != downloadListener) {
                            downloadListener.onSingleTaskInfoObtained(param.getState(), param.getCode(),
                                    param.getProgress(), param.getSpeed(), taskInfo);
                        }

                    }
                    break;

                case 64520:
                    if (null != param) {
                        List<DownloadTaskInfo> taskInfoList = null;
                        // Only the payload's List type is checked; its elements are cast to
                        // DownloadTaskInfo unchecked.
                        if (param.getPayload() instanceof List) {
                            taskInfoList = (List<DownloadTaskInfo>) param.getPayload();
                        }

                        if (null != downloadListener) {
                            downloadListener.onAllTaskInfoObtained(param.getCode(), param.getProgress(),
                                    param.getSpeed(), taskInfoList);
                        }
                    }
                    break;

                case 64517:
                    if (null != param) {
                        if (null != downloadListener) {
                            downloadListener.onTaskResumed(param.getState(), param.getCode(), param.getProgress(),
                                    param.getSpeed(), (DownloadTaskInfo) param.getPayload());
                        }
                    }
                    break;

                case 64515:
                    if (null != param) {
                        if (null != connListener) {
                            connListener.onDownloadUninit(param.getProgress(), param.getSpeed());
                        }

                        // Clearing worker makes sendMessageToLoop return 5 for every later request
                        // until init runs innerInit again.
                        worker = null;
                    }

                    break;

                case 64524:
                    // Task state notifications are routed through onTaskStateChanged, which passes
                    // the fields to the listener in its own order.
                    onTaskStateChanged(param);
                    break;

                case 64522:
                    // Bt seed parse results end here without reaching any listener.
                    break;

                case 64525:

                    // 1、发送之前保存的消息
                    synchronized (lock) {
                        for (TaskStats retryMsg : msgRetryList) {
                            if (null != retryMsg) {
                                worker.recDownloadTask(retryMsg);
                            }
                        }
                        msgRetryList.clear();
                    }
                    break;

                // Types with no branch, such as 64519 sent by createBtDownloadTask, are ignored.
                default:
                    break;
            }
        }
    };

    /**
     * 构造函数
     */
    public AsynDownloaderImpl() {
        // 初始化成员对象
        innerInit();
    }

    /**
     * Returns the engine's result for the packed request. It returns 5 when worker is null, or 0
     * when the engine answered 2 and the request was queued for replay. The TaskStats fields are
     * reused: state holds the task id and code holds usrData.
     */
    private int sendMessageToLoop(final int taskId, final int usrData, final int mType, Object param) {

        // worker为空时的返回值
        int ret = 5;
        if (null != worker) {
            // 数据封装
            TaskStats taskStats = new TaskStats();
            taskStats.setState(taskId);
            taskStats.setCode(usrData);
            taskStats.setType(mType);
            taskStats.setPayload(param);

            ret = worker.recDownloadTask(taskStats);
            // Example: the engine returns 2 for a pause. The caller sees 0, and the TaskStats
            // waits in msgRetryList until a 64525 message triggers the resend.
            if (2 == ret) {
                ret = 0;

                // 暂存消息，收到重发消息后再发送
                synchronized (lock) {
                    msgRetryList.add(taskStats);
                }
            }

        }

        return ret;
    }

    /**
     * Does nothing while worker is set, so repeated calls keep a single handler registration.
     * After an uninit has cleared worker, it fetches the singleton again and reattaches
     * callbackHandler.
     */
    private void innerInit() {
        if (null == worker) {
            worker = DownloadEngine.getInstance();
            worker.setHandler(callbackHandler);
        }
    }

    /**
     * The listener receives state, then speed, then code, unlike the other callbacks, which pass
     * code before progress and speed. A non-null payload is cast to DownloadTaskInfo without a
     * type check.
     */
    public final void onTaskStateChanged(TaskStats param) {
        String logMessage = "func onTaskStateChangedNotify begins, param:" + param;
        if (null == param) {
            return;
        }

        // payload可能为null
        DownloadTaskInfo taskInfo = null;
        if (null != param.getPayload()) {
            taskInfo = (DownloadTaskInfo) param.getPayload();
        }

        if (null != downloadListener) {
            downloadListener.onTaskStatusChangedNotify(param.getState(), param.getSpeed(), param.getCode(), taskInfo);
        }

        logMessage = "func onTaskStateChangedNotify ends, taskInfo:" + CommonUtils.toLogString(taskInfo);
    }

    @Override
    public final int pauseDownloadTask(int taskID, final int usrData) {

        int ret = sendMessageToLoop(taskID, usrData, 64516, null);

        return ret;
    }

    @Override
    public final int createBtDownloadTask(int taskId, String btPathName, boolean startNow, int usrData) {

        // Bt tasks are sent with task id -1; the caller's taskId, path and startNow flag travel in
        // a DeleteTaskParam payload.
        int ret = sendMessageToLoop(-1, usrData, 64519, new DeleteTaskParam(taskId, btPathName, startNow));

        return ret;
    }

    @Override
    public final int deleteDownloadTask(int taskId, boolean deleteTempFile, int usrData) {

        // deleteTempFile is boxed to a Boolean and sent as the payload.
        int ret = sendMessageToLoop(taskId, usrData, 64518, deleteTempFile);

        return ret;
    }
    
    
    @Override
    public final int createDownloadTask(DownloadParam downLoadParam, int usrData, long flag) {
        // 3 is returned for a null param without contacting the engine.
        int ret = 3;
        do {
            if (null == downLoadParam) {
                break;
            }

            ret = sendMessageToLoop(-1, usrData, 64513, downLoadParam);

        } while (false);

        return ret;
    }

    @Override
    public final int resumeDownloadTask(int taskId, int usrData) {

        int ret = sendMessageToLoop(taskId, usrData, 64517, null);

        return ret;
    }


    @Override
    public int getAllTaskInfos(int usrData) {

        int ret = sendMessageToLoop(-1, usrData, 64520, null);

        return ret;
    }

    @Override
    public int getTaskInfoById(int taskId, int usrData) {

        int ret = sendMessageToLoop(taskId, usrData, 64521, null);

        return ret;
    }

    /**
     * innerInit runs first so that worker is set even after an earlier uninit cleared it;
     * otherwise the init request would return 5.
     */
    @Override
    public int init(Context context) {
        // 初始化成员对象
        innerInit();

        // The context is stored before the init request so that code reading
        // XLDownloader.getContext, such as download reporting, can use it.
        XLDownloader.setContext(context);

        // Both ids are -1; the result arrives as type 64514 and is passed to
        // connListener.onDownloadInit.
        int ret = sendMessageToLoop(-1, -1, 64514, null);

        return ret;
    }

    @Override
    public int parseBtSeedFile(String btSeedFilePathName,
            int usrData) {

        int ret = sendMessageToLoop(-1, usrData, 64522, btSeedFilePathName);

        return ret;
    }

    /**
     * 设置注册下载服务是否正常的连接状态回调接口，
     * 
     * @param listener
     *            连接状态监听接口，为空会返回错误。
     * 
     * @return int 成功为0，参数为空返回3
     */
    @Override
    public synchronized int setConnListener(IDownloadConnector listener) {

        // A null listener returns 3 and keeps the previous one.
        int ret = 0;
        do {
            if (null == listener) {
                ret = 3;
                break;
            }

            connListener = listener;
        } while (false);
        return ret;
    }

    /**
     * Same rule as setConnListener: null returns 3 and the current listener stays bound.
     */
    @Override
    public synchronized int setDownloadListener(OnDownloadTaskStatusListener listener) {

        int ret = 0;
        do {
            if (null == listener) {
                ret = 3;
                break;
            }

            // 绑定下载回调对象
            downloadListener = listener;
        } while (false);
        return ret;
    }

    @Override
    public int uninit() {
        // worker is not cleared here but only when the 64515 result reaches callbackHandler, so
        // requests made in between still reach the engine.
        int ret = sendMessageToLoop(-1, -1, 64515, null);

        return ret;
    }
}
