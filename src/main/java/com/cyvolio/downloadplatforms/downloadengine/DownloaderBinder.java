/*
 * Hands a verified client the shared asynchronous downloader, created lazily on first success and
 * reused for later clients.
 */
package com.cyvolio.downloadplatforms.downloadengine;

import com.cyvolio.downloadplatforms.XLDownloadClient;
import com.cyvolio.downloadplatforms.interfaces.IAsynDownloader;
import com.cyvolio.downloadplatforms.misc.DownloadConstant;

public final class DownloaderBinder {

    private static IAsynDownloader downloader = null ;

    public static synchronized boolean registerDownloader(XLDownloadClient client) {
        boolean isSuccess = false ;
        if (null != client) {
            // Null or unverified clients get nothing and false is returned.
            if(client.getDownloadServiceVerificationState() == DownloadConstant.DownloadResult.SUCCESS) {
                if(downloader == null){
                    downloader = new AsynDownloaderImpl() ;
                }
                client.onDownloaderCreate(downloader) ;
                isSuccess = true ;
            }
        }

        return isSuccess ;
    }

}
