/*
 * Static helpers for the download engine: converting task type codes between two numberings,
 * folding engine error codes into a common range, and reporting finished downloads.
 * AsynDownloaderImpl's handler calls getCommonErrorCode on every result. toRealTaskType and
 * toLegacyTaskType are inverses for the types they know: 0 and 1 stay unchanged, and 2 pairs with
 * 4. Both return -1 for anything else. reportIfDownloadSuccess reads the context from
 * XLDownloader, which AsynDownloaderImpl.init stores.
 */
package com.cyvolio.downloadplatforms.downloadengine;

import com.cyvolio.downloadplatforms.util.CommonUtils;
import com.cyvolio.downloadplatforms.util.DownloadReporter;
import com.cyvolio.downloadplatforms.entity.DownloadTaskInfo;

class DownloadTaskUtils {

    private static final String TAG = CommonUtils.getTag(DownloadTaskUtils.class);

    /**
     * Example: 2 maps to 4, while 3 or 4 map to -1 because only 0, 1 and 2 have cases.
     */
    public static int toRealTaskType(int taskType) {

        int realTaskType = -1;
        switch (taskType) {
            case 0:
                realTaskType = 0;
                break;

            case 1:
                realTaskType = 1;
                break;

            case 2:
                realTaskType = 4;
                break;

            default:
                break;
        }

        return realTaskType;
    }
    
    /**
     * Only tasks in state 3 or 4 are reported. The argument must be a TaskProgressInfo or null,
     * since the cast runs before the null check and throws ClassCastException for any other
     * DownloadTaskInfo.
     */
    public static void reportIfDownloadSuccess(DownloadTaskInfo taskInfo) {

        TaskProgressInfo taskProgress = (TaskProgressInfo) taskInfo;

        if (null != taskInfo) {
            // 只有下载结束才上报
            if (3 == taskInfo.getTaskState() // 成功
                    || 4 == taskInfo.getTaskState()) { // 失败
                String fileSuffix = CommonUtils.getFileSuffix(taskInfo.getFileName(), taskInfo.getUrl());

                // 1、失败设置平均速度-1
                long averageSpeed = -1;

                // 2、成功计算平均速度
                if (3 == taskInfo.getTaskState()) {
                    // Average speed is computed only for state 3, from the progress info's start
                    // and end times and the file size; state 4 keeps -1.
                    averageSpeed = CommonUtils.getAverageSpeed(taskProgress.getStartTime(),
                            taskProgress.getEndTime(), taskInfo.getFileSize());
                }

                // 3、获取appkey进行上报
                String appKey = CommonUtils.getMetaData(XLDownloader.getContext(), "xunlei_api_key");

                // Both the api key lookup and the reporter instance use the context stored by
                // XLDownloader, so they depend on init having set it.
                DownloadReporter.getInstance(XLDownloader.getContext()).reportDownload(appKey, taskInfo.getUrl(),
                        taskProgress.getStartTime(), // 任务下载开始时间
                        taskProgress.getEndTime(), // 任务下载结束时间
                        taskInfo.getFileSize(), // 文件大小
                        fileSuffix, // 后缀
                        averageSpeed); // 平均下载速度

            }
        }
    }
    
    
    /**
     * Inverse of toRealTaskType: 4 maps back to 2, while 2 or 3 give -1.
     */
    public static int toLegacyTaskType(int taskType) {

        int realTaskType = -1;
        switch (taskType) {
            case 0:
                realTaskType = 0;
                break;
            case 1:
                realTaskType = 1;
                break;

            case 4:
                realTaskType = 2;
                break;

            default:
                break;
        }

        return realTaskType;
    }
    
    /**
     * Maps an engine error code into the common range -1 to 27, with 27 for codes that have no
     * mapping. Example: 102409 gives 11, 500 gives 27, and 5 is returned as is.
     */
    public static int getCommonErrorCode(int errorCode) {

        // 没有对应映射的错误码统一转换为27
        int commonError = 27;

        // 已有定义直接返回
        if (errorCode >= -1 && errorCode < 27) {
            // Codes from -1 to 26 are taken as already common and returned before the switch, so
            // the switch only sees values outside that range.
            return errorCode;
        }

        // Several engine codes can share one common code; for example, -8888 and 1624 both become
        // 3.
        switch (errorCode) {
            case -8888:
            case 1624:
                commonError = 3;
                break;

            case -8887:
                commonError = 14;
                break;

            case 1:
                commonError = 5;
                break;

            case 102:
                commonError = 17;
                break;

            case 103:
            case 104:
                commonError = 15;
                break;

            case 105:
            case 106:
                commonError = 16;
                break;

            case 107:
            case 109:
            case 113:
                commonError = 22;
                break;

            case 112:
            case 3173:
                commonError = 21;
                break;

            case 130:
                commonError = 10;
                break;

            case 4200:
                commonError = 8;
                break;

            case 4202:
                commonError = 9;
                break;

            case 15400:
                commonError = 18;
                break;

            case 20482:
                commonError = 19;
                break;

            case 102409:
                commonError = 11;
                break;

            case 102416:
                commonError = 13;
                break;

            case 102434:
                commonError = 7;
                break;

            case 102436:
                commonError = 23;
                break;

            default:
                break;
        }

        return commonError;
    }
}
