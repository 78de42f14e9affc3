/*
 * Keeps decoded icons in a bounded in-memory cache and loads missing ones in the background, from
 * network URLs, APK files or installed packages. Entries in sIconMap are keyed by the int hashCode
 * of the URL, path or package name, and sIcons holds the same keys ordered most-recently-used
 * first, so the tail is evicted first. The first lookup that misses creates a listener set in
 * sListeners and starts exactly one load, and later lookups for that key only join the set. Every
 * load ends in handleCallback, which caches a successful result, notifies the set and then
 * discards it.
 */
package com.sohu.store.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.sohu.store.cache.CacheConstants;
import com.sohu.store.cache.CacheFiles;
import com.sohu.store.cache.CacheManager;
import com.sohu.store.cache.OnCacheListener;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.ResType;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.ui.util.SettingManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;

public final class IconCache {
	/**
	 * When a put makes the cache exceed MAX_SIZE, entries are trimmed from the least-recently-used
	 * end down to NORMAL_SIZE. With 100 and 60, the 101st icon triggers the removal of 41 entries
	 * in one pass, so trimming does not run again on every later insert.
	 */
	private final static int	MAX_SIZE			= 100;						// cache
																				// size
	private final static int	NORMAL_SIZE		= 60;						// cache
																				// size
	private static CacheManager				cacheManager			= null;

	/**
	 * Cache file id under which URL icons are registered with and unregistered from CacheManager.
	 */
	private static final int					CACHE_ID_ICON			= -1;
	/**
	 * Maps key hash codes to drawables, and also serves as the lock for all reads and writes of
	 * sIconMap and sIcons. Its key set and sIcons are kept in step by put, get, delete and
	 * release.
	 */
	public final static HashMap<Integer, Drawable>			sIconMap					= new HashMap<Integer, Drawable>();

	/**
	 * this can ensure that sIcons has no duplicate items
	 */
	private final static LinkedList<Integer>							sIcons						= new LinkedList<Integer>();							// sIcons
																																																		// is
																																																		// the
																																																		// actual
																																																		// list,
																																																		// which
																																																		// controls
																																																		// item
																																																		// removal
																																																		// and
																																																		// respect
																																																		// the
																																																		// lifetime
																																																		// of
																																																		// Drawable

	private final static ConcurrentHashMap<Integer, HashSet<OnIconLoadCompleteListener>>		sListeners		= new ConcurrentHashMap<Integer, HashSet<OnIconLoadCompleteListener>>();

	/**
	 * Receives the outcome of a background load once. The drawable is null when isSuccess is
	 * false.
	 */
	public interface OnIconLoadCompleteListener {
		void onLoadComplete(String url, boolean isSuccess, Drawable drawable);
	}

	/**
	 * Receives the network-cache outcome for URLs that had no disk-cached file. A success is
	 * cached and delivered only if listeners are still registered for the URL. If delete or
	 * release removed them in the meantime, the drawable is dropped instead of re-entering the
	 * cache.
	 */
	private final static OnCacheListener	mOnCacheListener	= new OnCacheListener() {
																											@Override
																											public void onCacheFailed(
																													int notifyID,
																													RequestInfo requestInfo,
																													CacheException error) {
																												handleCallback(
																														null,
																														requestInfo.mUri,
																														false);
																											}

																											@Override
																											public void onCacheSuccess(
																													int notifyID,
																													RequestInfo requestInfo,
																													Object response) {
																												Drawable drawable = (Drawable) response;
																												if (sListeners
																														.get(requestInfo.mUri
																																.hashCode()) == null) {
																													System.gc();
																												} else {
																													handleCallback(
																															drawable,
																															requestInfo.mUri,
																															true);
																												}
																											}
																										};

	/**
	 * Caches the drawable only on success, then calls each non-null listener in the set for the
	 * uri's hash. A listener that throws is logged and ends the loop, so later listeners in that
	 * set are not called. The set is removed in finally whatever happens, so the next lookup for
	 * the same key starts a fresh load rather than joining a finished one.
	 */
	private static void handleCallback(Drawable drawable,
			String uri, boolean isSuccess) {

		if (isSuccess && drawable != null) {
			put(uri, drawable);
		}

		int hashcode = uri.hashCode();
		try {

			HashSet<OnIconLoadCompleteListener> listeners = sListeners
					.get(hashcode);
			if (listeners != null) {
				for (OnIconLoadCompleteListener listener : listeners) {
					if (listener != null) {
						listener.onLoadComplete(uri, isSuccess, drawable);
					}
				}
			}

		} catch (Exception e) {
			GlobalUtil.logE(e.toString(), e);
		} finally {
			sListeners.remove(hashcode);
		}

	}

	/**
	 * Same as the four-argument form with the Wi-Fi setting check turned off.
	 */
	public static Drawable get(Context context, String uri,
			OnIconLoadCompleteListener loader) {
		return IconCache.get(context, uri, loader, false);
	}

	/**
	 * Returns null when the uri is empty, or when checkSetting is on, the hide-icons-without-Wi-Fi
	 * setting is enabled and Wi-Fi is down. On a memory miss for an http(s) uri it starts a
	 * background load and still returns null, so the caller receives the icon later through
	 * loader. An OutOfMemoryError during lookup or load start is swallowed and yields null.
	 */
	public static Drawable get(Context context, String uri,
			OnIconLoadCompleteListener loader, boolean checkSetting) {
		Drawable drawable = null;

		if (TextUtils
				.isEmpty(uri)
				|| (checkSetting && SettingManager.getInstance(
						context.getApplicationContext()).isNoWifiHideIcon() && !NetworkUtil
						.isWifiNetworkAvailable(context))) {
			return drawable;
		}

		try {
			drawable = get(uri);

			if (drawable == null
					&& (uri.startsWith("http") || uri.startsWith("https"))) {
				RequestInfo requestInfo = new RequestInfo(ResType.image, uri, CacheConstants.AUTHLEVEL_PUBLIC);
				getCacheIconInBackground(context.getApplicationContext(),
						requestInfo, uri, loader);
			}
		} catch (OutOfMemoryError e) {
		}

		return drawable;
	}

	/**
	 * Coalesces concurrent requests per uri hash: only the caller that finds no listener set
	 * launches a task, and everyone else just adds a loader. A null loader is not added. The task
	 * first reads the disk-cached image file, and only if that gives nothing does it register the
	 * request with CacheManager, whose answer arrives through mOnCacheListener.
	 */
	public static void getCacheIconInBackground(final Context context,
			final RequestInfo requestInfo, final String uri,
			final OnIconLoadCompleteListener loader) throws OutOfMemoryError {
		int hashcode = uri.hashCode();
		HashSet<OnIconLoadCompleteListener> listeners = sListeners
				.get(hashcode);

		if (listeners == null) {
			listeners = new HashSet<IconCache.OnIconLoadCompleteListener>();

			sListeners.put(hashcode, listeners);

			if (loader != null) {
				listeners.add(loader);
			}

			try {
				new AsyncTask<Object, Void, Drawable>() {
					@Override
					protected Drawable doInBackground(Object... params) {
						return CacheFiles.getCacheImageFile(context
								.getApplicationContext(), cacheManager,
								requestInfo);
					}

					@Override
					protected void onPostExecute(Drawable result) {
						if (result != null) {
							// result is non-null here, so this always reports success.
							handleCallback(result, uri, result != null);
						} else {
							// cacheFileId: CACHE_ID_ICON
							CacheManager.getInstance(context).register(
									CACHE_ID_ICON, requestInfo, mOnCacheListener);
						}
					}
				}.execute(context);
			} catch (RejectedExecutionException e) {
				e.getStackTrace();
				// The executor refused the task, so the set is dropped; otherwise every later
				// request would join a load that never completes.
				sListeners.remove(hashcode);
			}

		} else {
			if (loader != null) {
				listeners.add(loader);
			}
		}

	}

	/**
	 * Same gating as the URL lookup. isScrolling suppresses the background load, so a list being
	 * flung gets only already-cached icons and no new decoding work is queued.
	 */
	public static Drawable getApkFileIcon(Context context, String filePath,
			OnIconLoadCompleteListener loader, boolean checkSetting,
			boolean isScrolling) {
		Drawable drawable = null;

		if (StringUtil.isEmptyOrWhitespace(filePath)
				|| (checkSetting && !NetworkUtil
						.isWifiNetworkAvailable(context) && SettingManager
						.getInstance(context.getApplicationContext())
						.isNoWifiHideIcon())) {
			return drawable;
		}

		try {
			drawable = get(filePath);

			if (drawable == null && !isScrolling) {
				loadApkIconInBackground(context.getApplicationContext(),
						filePath, loader);
			}
		} catch (OutOfMemoryError e) {
		}

		return drawable;
	}

	/**
	 * Memory lookup for an installed package's icon, falling back to a background load on a miss.
	 * Unlike the URL and APK variants, it does not catch OutOfMemoryError.
	 */
	public static Drawable getInstalledAppIcon(Context context,
			String packageName, OnIconLoadCompleteListener loader,
			boolean checkSetting) {
		Drawable drawable = null;

		if (StringUtil.isEmptyOrWhitespace(packageName)
				|| (checkSetting && !NetworkUtil
						.isWifiNetworkAvailable(context) && SettingManager
						.getInstance(context.getApplicationContext())
						.isNoWifiHideIcon())) {
			return drawable;
		}

		drawable = get(packageName);

		if (drawable == null) {
			loadInstalledAppIconInBackground(context.getApplicationContext(),
					packageName, loader);
		}

		return drawable;
	}

	/**
	 * Memory-only lookup that never starts a load, with the same empty and Wi-Fi setting checks.
	 */
	public static Drawable getCacheIcon(Context context, String packageName,
			OnIconLoadCompleteListener loader, boolean checkSetting) {
		if (StringUtil.isEmptyOrWhitespace(packageName)
				|| (checkSetting && !NetworkUtil
						.isWifiNetworkAvailable(context) && SettingManager
						.getInstance(context.getApplicationContext())
						.isNoWifiHideIcon())) {
			return null;
		}
		return IconCache.get(packageName);
	}

	/**
	 * Returns the cached drawable or null, and on a hit moves the key to the head of sIcons so it
	 * becomes the last to be evicted. Example: with sIcons [7, 3, 9], a hit on 9 gives [9, 7, 3].
	 */
	public static Drawable get(String uri) {
		synchronized (sIconMap) {
			int hashcode = uri.hashCode();
			Drawable drawable = sIconMap.get(hashcode);
			if (drawable != null) {
				// move the used icon to the header of the sIcons
				int index = sIcons.indexOf(hashcode);
				if (index == -1) { // never happen
					sIcons.add(0, hashcode);
				} else if (index > 0) {
					// imgUrl's position not at the head, put it to the head
					sIcons.remove(index);
					sIcons.add(0, hashcode);
				}
			}

			return drawable;
		}
	}

	/**
	 * Memory-only counterpart of the URL lookup: same checks, but a miss returns null without
	 * loading anything.
	 */
	public static Drawable getIcon(Context context, String uri, boolean checkSetting) {
		if (TextUtils.isEmpty(uri) || (checkSetting && SettingManager.getInstance(context.getApplicationContext())
				.isNoWifiHideIcon() && !NetworkUtil.isWifiNetworkAvailable(context))) {
			return null;
		}
		return IconCache.get(uri);
	}

	/**
	 * Like getCacheIconInBackground but skips the disk-file step and registers with CacheManager
	 * at once. The loader is added even if null, which handleCallback tolerates by skipping null
	 * listeners.
	 */
	private static final void loadInBackground(Context context,
			String imgUrl, OnIconLoadCompleteListener loader) {

		int hashcode = imgUrl.hashCode();
		HashSet<OnIconLoadCompleteListener> listeners = sListeners
				.get(hashcode);

		if (listeners == null) { // listeners == null, then new request,
																// otherwise just add
																// listener
			listeners = new HashSet<IconCache.OnIconLoadCompleteListener>();

			sListeners.put(hashcode, listeners);

			listeners.add(loader);

			RequestInfo requestInfo = new RequestInfo(ResType.image, imgUrl, CacheConstants.AUTHLEVEL_PUBLIC);
			// cacheFileId:CACHE_ID_ICON
			CacheManager.getInstance(context).register(CACHE_ID_ICON, requestInfo,
					mOnCacheListener);
		} else {

			listeners.add(loader);

		}

	}

	/**
	 * Decodes the icon of an APK file off the main thread, with the same per-path request
	 * coalescing. onPostExecute runs on the main thread, so handleCallback and the listeners run
	 * there.
	 */
	private static final void loadApkIconInBackground(Context context,
			final String filePath, OnIconLoadCompleteListener loader) {

		int hashcode = filePath.hashCode();
		HashSet<OnIconLoadCompleteListener> listeners = sListeners
				.get(hashcode);

		if (listeners == null) { // listeners == null, then new request,
																// otherwise just add
																// listener
			listeners = new HashSet<IconCache.OnIconLoadCompleteListener>();

			sListeners.put(hashcode, listeners);

			listeners.add(loader);

			try {
				new AsyncTask<Object, Void, Drawable>() {
					@Override
					protected Drawable doInBackground(Object... params) {
						return ApkUtil.getApkFileIcon(
								(Context) params[0], filePath);

					}

					@Override
					protected void onPostExecute(Drawable result) {
						handleCallback(result, filePath, result != null);
					}
				}.execute(context);
			} catch (RejectedExecutionException e) {
				e.getStackTrace();
				sListeners.remove(hashcode);
			}

		} else {
			listeners.add(loader);

		}

	}

	/**
	 * Same pattern as the APK loader, keyed by package name and reading the icon of an installed
	 * app.
	 */
	private static final void loadInstalledAppIconInBackground(Context context,
			final String packageName, OnIconLoadCompleteListener loader) {

		int hashcode = packageName.hashCode();
		HashSet<OnIconLoadCompleteListener> listeners = sListeners
				.get(hashcode);

		if (listeners == null) { // listeners == null, then new request,
																// otherwise just add
																// listener
			listeners = new HashSet<IconCache.OnIconLoadCompleteListener>();

			sListeners.put(hashcode, listeners);

			listeners.add(loader);

			try {
				new AsyncTask<Object, Void, Drawable>() {
					@Override
					protected Drawable doInBackground(Object... params) {
						return ApkUtil.getInstalledAppIcon(
								(Context) params[0], packageName);
					}

					@Override
					protected void onPostExecute(Drawable result) {
						handleCallback(result, packageName, result != null);
					}
				}.execute(context);
			} catch (RejectedExecutionException e) {
				e.getStackTrace();
				sListeners.remove(hashcode);
			}

		} else {
			listeners.add(loader);

		}

	}

	/**
	 * Ignores empty keys and null drawables. An existing entry is not replaced, only promoted to
	 * the head, so the first drawable stored for a key stays until it is evicted or deleted.
	 */
	public static void put(String url, Drawable drawable) {
		// TODO maybe put into cache files will be better?

		if (StringUtil.isEmptyOrWhitespace(url) || drawable == null) {
			return;
		}

		synchronized (sIconMap) {
			int hashcode = url.hashCode();
			if (sIconMap.get(hashcode) == null) { // not exist
				// add to cache and the head of sIcons
				sIconMap.put(hashcode, drawable);
				sIcons.add(0, hashcode);

				// clear cache if cache size exceeds a definite value
				if (sIcons.size() > MAX_SIZE) { //try to remove quiet number of items not just one, to reduce the number of clear operation.
					try {
						Drawable keyDrawable = null;
						Integer keyHashCode = null;
						while(sIcons.size() > NORMAL_SIZE){
							keyHashCode = sIcons
									.remove(sIcons.size() - 1);
							keyDrawable = sIconMap.remove(keyHashCode);
						}
						
						keyHashCode = null;
						keyDrawable = null;
						// Requests a collection after dropping up to dozens of bitmaps at once.
						System.gc();

					} catch (Exception e) {
					}

				}
			} else {
				// move to the header of the sIcons
				int index = sIcons.indexOf(hashcode);
				if (index == -1) { // never happen
					sIcons.add(0, hashcode);
				} else if (index > 0) {
					// imgUrl's position not at the head, put it to the head
					sIcons.remove(index);
					sIcons.add(0, hashcode);
				}
			}

		}
	}

	/**
	 * For each key, removes the in-memory entry if present, and otherwise unregisters the URL from
	 * CacheManager with the final flag set to true. In both cases the pending listener set is
	 * removed, so a load still in flight through mOnCacheListener will not put the icon back.
	 */
	public static void delete(Context context, String... uris) {
		if (uris == null) {
			return;
		}

		for (String imgUrl : uris) {
			if (!StringUtil.isEmptyOrWhitespace(imgUrl)) {
				synchronized (sIconMap) {
					int hashcode = imgUrl.hashCode();
					if (sIconMap.containsKey(hashcode)) {
						Drawable drawable = sIconMap.remove(hashcode);
						if (drawable != null) {
							System.gc();
						}
						int index = sIcons.indexOf(hashcode);
						sIcons.remove(index);
					} else {
						// if current url is not found in the cache, then try to
						// delete from disk cache
						RequestInfo requestInfo = new RequestInfo(
								ResType.image, imgUrl, CacheConstants.AUTHLEVEL_PUBLIC);
						CacheManager.getInstance(context.getApplicationContext()).unregister(CACHE_ID_ICON,
								requestInfo, mOnCacheListener, true);
					}

					sListeners.remove(hashcode);

				}

			}

		}

	}

	/**
	 * Empties the cache and forgets every pending listener. Loads already running still finish,
	 * but network-cache results are then discarded by mOnCacheListener because no listeners
	 * remain.
	 */
	public static void release() {
		synchronized (sIconMap) {
			sIconMap.clear();
			sIcons.clear();
			sListeners.clear();
		}
	}

	/**
	 * Decodes a raw resource as RGB_565, which needs 2 bytes per pixel instead of the 4 of
	 * ARGB_8888 and has no alpha channel. The stream is closed even when decoding throws, and
	 * close failures are ignored.
	 */
	public static Bitmap getBitmapByResource(Context context, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		InputStream is = context.getResources().openRawResource(id);
		try {
			return BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Decodes the same way as getBitmapByResource and wraps the bitmap with the app's Resources,
	 * so the drawable is scaled for the screen density.
	 */
	public static Drawable getDrawableByResource(Context context, int id) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		opt.inPurgeable = true;
		opt.inInputShareable = true;

		InputStream is = context.getResources().openRawResource(id);
		Bitmap bm;
		try {
			bm = BitmapFactory.decodeStream(is, null, opt);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
			}
		}

		return new BitmapDrawable(context.getResources(), bm);
	}

}
