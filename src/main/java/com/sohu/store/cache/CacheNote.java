package com.sohu.store.cache;

import org.apache.http.util.LangUtils;

/**
 * A data structure which contains the params which wil be used after the
 * download task has been done.
 * 
 */
public final class CacheNote {
	/**
	 * Request info
	 */
	RequestInfo mInfo;

	/**
	 * Result of the request
	 */
	Object mResult;

	/**
	 * Notify id of the request from the caller
	 */
	final int mNotifyID;

	/**
	 * Call back listener
	 */
	final OnCacheListener mCacheListener;

	/**
	 * Whether the note should return result in the UI thread.
	 */
	final boolean mInUIThread;

	/**
	 * Create a note instance.
	 * 
	 * @param info
	 *            request info.
	 * @param notifyID
	 *            notify id
	 * @param cacheListener
	 *            listener interested in the result of downloading.
	 */
	/* package */CacheNote(RequestInfo info, int notifyID, OnCacheListener cacheListener,
			boolean uiNotify) {
		mInfo = info;
		mNotifyID = notifyID;
		mCacheListener = cacheListener;
		mInUIThread = uiNotify;
	}

	/**
	 * Equal notes share info, notify ID, UI flag and listener. A null or non-CacheNote argument,
	 * or a null mInfo, fails inside the try and gives false.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}

		try {
			CacheNote odr = (CacheNote) o;
			if (!mInfo.equals(odr.mInfo)) {
				return false;
			}
			if (mNotifyID != odr.mNotifyID) {
				return false;
			}
			if (mInUIThread != odr.mInUIThread)
				return false;
			if (LangUtils.equals(mCacheListener, odr.mCacheListener)) {
				return true;
			}

		} catch (Exception ex) {
			// not a comparable CacheNote
		}
		return false;
	}

	/**
	 * mInfo is left out so that resetRequestInfo does not change the hash of a note already stored
	 * in a HashSet. Equal notes still hash alike.
	 */
	@Override
	public int hashCode() {
		int hash = 1;
		hash = LangUtils.hashCode(hash, mNotifyID);
		hash = LangUtils.hashCode(hash, mInUIThread);
		hash = LangUtils.hashCode(hash, mCacheListener);
		return hash;
	}

	public void resetRequestInfo(RequestInfo info) {
		mInfo = info;
	}
}
