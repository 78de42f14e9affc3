/*
 * Process-wide holder for one IXLDownloadClient: a lazily created singleton whose setter stores
 * the client and whose getter hands it out, returning null until set.
 */
package com.sohu.store.xunlei.downloadplatforms;

import com.cyvolio.downloadplatforms.interfaces.IXLDownloadClient;

public class XLDownloadClientHelper
{
	private static XLDownloadClientHelper mHelper = null;
	private IXLDownloadClient mXLDownloadClient = null;
	
	private XLDownloadClientHelper(){
	}
	public static XLDownloadClientHelper getInstence(){
		// Creation is unsynchronized, so the first call should come from a single thread.
		if(mHelper == null){
			mHelper = new XLDownloadClientHelper();
		}
		return mHelper;
	}

	public void setXLDownloadClient(IXLDownloadClient client){
		mXLDownloadClient = client;
	}

	public IXLDownloadClient getXLDownloadClient(){
		return mXLDownloadClient;
	}
}
