/*
 * Callbacks that report a state and an error code for the download component's init and uninit.
 */
package com.cyvolio.downloadplatforms.interfaces;

public abstract interface IDownloadConnector {

	public abstract void onDownloadInit(int state, int errorCode);

	public abstract void onDownloadUninit(int state, int errorCode);

}
