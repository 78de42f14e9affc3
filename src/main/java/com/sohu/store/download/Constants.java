package com.sohu.store.download;

/**
 * Names that the download classes of this package use unqualified.
 */
public class Constants {

    /**
     * The application's package: the RemoteViews package of the download notification and the
     * package of the receivers that the download broadcasts are sent to.
     */
    public static final String DOWNLOAD_PACKAGE_NAME = com.sohu.store.Constants.PACKAGE_NAME;

    /**
     * The receiver of sohu.intent.action.DOWNLOAD_COMPLETED.
     */
    public static final String DOWNLOAD_RECEIVER_NAME = DOWNLOAD_PACKAGE_NAME + ".receiver.SohuReceiver";
}
