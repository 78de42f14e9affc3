/*
 * Plays one bundled ogg clip on the ring stream through a SoundPool that starts loading it from
 * assets at construction. Loading finishes asynchronously: the load listener sets mLoaded, and
 * until then playDownloadCompleteSound reposts itself on a Handler every 200 ms, up to MAX_RETRY
 * times, before logging a warning. release() frees the pool and clears the handler, so later calls
 * post no more retries.
 */
package com.sohu.store.util;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;

public final class SoundManager {

	private AudioManager mAudioManager;
	private SoundPool mSoundPool;
	private int mDownloadCompleteId;
	private boolean mLoaded;
	private Handler mHandler;
	private final int MAX_RETRY = 3;
	private int mRetryCount;

	public SoundManager(Context context) {
		// At most two clips can sound at once on the ring stream.
		mSoundPool = new SoundPool(2, AudioManager.STREAM_RING, 0);
		mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

					@Override
					public void onLoadComplete(SoundPool soundPool,
							int sampleId, int status) {
						// Marks the clip playable once the pool reports the load finished.
						mLoaded = true;
					}
				});

		mAudioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);

		try {
			AssetFileDescriptor afd = context.getAssets().openFd(
					"download_complete_sound.ogg");
			// The returned sample id is what play() later passes to SoundPool.play; if loading
			// throws, the id stays 0 and mLoaded never becomes true.
			mDownloadCompleteId = mSoundPool.load(afd, 1);
			afd.close();
		} catch (Exception e) {
			GlobalUtil.logE(e.getMessage(), e);
		}
		// A no-arg Handler binds to the constructing thread's Looper, so construct this on a
		// thread that has one, such as the main thread.
		mHandler = new Handler();
	}

	public void playDownloadCompleteSound() {

		if (mLoaded) {
			play();
			// Resetting gives the next call a full set of retries.
			mRetryCount = 0;
		} else if (mRetryCount < MAX_RETRY && mHandler != null) {
			// Sound not loaded yet: retry shortly
			mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							playDownloadCompleteSound();
						}
					}, 200);
			// Example while not loaded: calls at 0, 200 and 400 ms post retries and move the count
			// to 1, 2 and 3. The call at 600 ms fails the check and falls through to the warning.
			mRetryCount++;
		} else {
			mRetryCount = 0;
			GlobalUtil.logW("play download complete sound failure.");
		}
	}

	private void play() {
		int streamVolume = mAudioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		if (mSoundPool == null) {
			mSoundPool = new SoundPool(2, AudioManager.STREAM_RING, 0);
			mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							mLoaded = true;
						}
					});
		} else {
			// Same volume on both channels, priority 1, loop 0 so it plays once, normal rate 1.0.
			mSoundPool.play(mDownloadCompleteId, streamVolume, streamVolume, 1,
					0, 1.0f);
		}
	}

	public void release() {
		// Call once only, because the pool is nulled right after.
		mSoundPool.release();
		mSoundPool = null;
		mHandler = null;
	}
}
