package com.cyvolio.downloadplatforms;

import com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener;
import com.cyvolio.downloadplatforms.interfaces.IXLDownloadClient;

/**
 * The download client as the service sees it: the task operations of IXLDownloadClient plus the
 * init and uninit of the download service.
 */
public interface DownloadClientApi extends IXLDownloadClient {

    public abstract void setDownloadServiceConnListener(OnDownloadServiceConnListener listener);

    public abstract void removeDownloadServiceConnListener();

    /**
     * Checks the certification and starts the engine; the result arrives at the connection
     * listener.
     */
    public abstract int initDownloadService(String certificationId, String packageName,
            String appName);

    public abstract int uninitDownloadService();
}
