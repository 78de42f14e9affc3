package com.cyvolio.downloadplatforms;

/**
 * States kept by XLDownloadClient: the lock state of each task operation and the state of the
 * download service.
 */
public final class DownloadClientConstant {

    /**
     * State of one operation (pause, resume, delete, get info) on one task.
     */
    public enum DownloadOperateEvent {
        UNKNOW,
        OPERATING,
        OPERATE_DONE
    }

    /**
     * State of the download service: init and uninit.
     */
    public enum DownloadServiceStatus {
        UNKONW,
        INITING,
        INIT_SUCCESS,
        INIT_FAIL,
        UNINITING,
        UINIT_SUCCESS,
        UINIT_FAIL
    }
}
