package com.cyvolio.downloadplatforms.callback;

/**
 * Reports the results of download service init and uninit, tagged with the callback id and
 * userData.
 */
public interface OnDownloadServiceConnListener {

	/**
	 * Init download service callback.
	 *
	 * @param   callback The callback id.
	 * @param   userData The user callback data.
	 */
	public void onDownloadServiceInit(int callback, int userData);

	/**
	 * Uninit download service callback.
	 *
	 * @param   callback The callback id.
	 * @param   userData The user callback data.
	 */
	public void onDownloadServiceUninit(int callback, int userData);

}
