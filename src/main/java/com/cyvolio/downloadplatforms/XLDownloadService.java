/*
 * Callers bind, cast the binder to LocalBinder and call getXLDownloadService, which returns this
 * service object itself. The IXLDownloadService methods then all act on the one client built in
 * onCreate. Because the client exists from onCreate onward, any bound caller gets it from
 * getXLDownloadClient, and the listener passed to setDownloadServiceListener is the one that hears
 * the outcome of initDownloadServices.
 */
package com.cyvolio.downloadplatforms;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.cyvolio.downloadplatforms.callback.OnDownloadServiceConnListener;
import com.cyvolio.downloadplatforms.interfaces.IXLDownloadClient;
import com.cyvolio.downloadplatforms.interfaces.IXLDownloadService;
import com.cyvolio.downloadplatforms.util.CommonUtils;

/**
 * The SDK's service, bound in process. It holds the one XLDownloadClient and starts it with the
 * certification code from the app's "xunlei_api_key" meta-data, the package name and the app's
 * label.
 */
public class XLDownloadService extends Service implements IXLDownloadService {

    private final IBinder mBinder = new LocalBinder();

    private XLDownloadClient mDownloadClient;

    public class LocalBinder extends Binder {
        /**
         * Works only inside this process: a plain Binder reaches another process as a proxy that
         * cannot be cast to LocalBinder.
         */
        public IXLDownloadService getXLDownloadService() {
            return XLDownloadService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mDownloadClient = new XLDownloadClient(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public IXLDownloadClient getXLDownloadClient() {
        return mDownloadClient;
    }

    @Override
    public int initDownloadServices() {
        // Null when the meta-data entry is absent; a numeric entry comes back as its decimal text.
        String certificationId = CommonUtils.getMetaData(this, "xunlei_api_key");
        String appName = String.valueOf(getApplicationInfo().loadLabel(getPackageManager()));
        return mDownloadClient.initDownloadService(certificationId, getPackageName(), appName);
    }

    @Override
    public void removeDownloadServiceConnListener() {
        mDownloadClient.removeDownloadServiceConnListener();
    }

    @Override
    public void setDownloadServiceListener(OnDownloadServiceConnListener listener) {
        mDownloadClient.setDownloadServiceConnListener(listener);
    }

    @Override
    public int uninitDownloadServices() {
        return mDownloadClient.uninitDownloadService();
    }
}
