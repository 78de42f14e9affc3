package com.sohu.store.download;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Process;

import com.sohu.store.util.GlobalUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Runs the downloads. Each change of the downloads table starts a pass over its rows: every
 * download that is ready starts, two at a time while the others wait in the queue (198), and the
 * download notification is brought up to date. A download that waits to retry wakes the service
 * again through DownloadReceiver.
 */
public class DownloadService extends Service {

    private SystemFacade mSystemFacade;
    private DownloadNotification mNotifier;
    private DownloadManagerContentObserver mObserver;

    /**
     * The downloads known to this service, by id. Only the update thread touches it.
     */
    private Map<Long, DownloadInfo> mDownloads = new HashMap<Long, DownloadInfo>();

    private UpdateThread mUpdateThread;
    /**
     * Set when a pass is needed; the update thread runs passes until it is clear.
     */
    private boolean mPendingUpdate;

    /**
     * Receives the changes of the downloads table. Called on the thread that made the change,
     * which is fine since it only asks for a pass.
     */
    private class DownloadManagerContentObserver extends ContentObserver {

        public DownloadManagerContentObserver() {
            super(null);
        }

        @Override
        public void onChange(final boolean selfChange) {
            updateFromProvider();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        GlobalUtil.logV("Service onCreate");

        if (mSystemFacade == null) {
            mSystemFacade = new RealSystemFacade(this);
        }

        mObserver = new DownloadManagerContentObserver();
        getContentResolver().registerContentObserver(Downloads.CONTENT_URI, true, mObserver);

        mNotifier = new DownloadNotification(this, mSystemFacade);

        // No download runs yet in this service, so a worker flag still set was left by a process
        // that is gone; it would keep the row from ever starting again.
        ContentValues values = new ContentValues();
        values.put("is_start_download_thread", 0);
        getContentResolver().update(Downloads.CONTENT_URI, values, "is_start_download_thread = ?",
                new String[] { "1" });

        updateFromProvider();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int returnValue = super.onStartCommand(intent, flags, startId);
        GlobalUtil.logV("Service onStart");
        updateFromProvider();
        return returnValue;
    }

    @Override
    public void onDestroy() {
        getContentResolver().unregisterContentObserver(mObserver);
        mNotifier.unregisterReceiver();
        GlobalUtil.logV("Service onDestroy");
        super.onDestroy();
    }

    /**
     * Asks for a pass over the downloads table, on the update thread.
     */
    private void updateFromProvider() {
        synchronized (this) {
            mPendingUpdate = true;
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                mSystemFacade.startThread(mUpdateThread);
            }
        }
    }

    private class UpdateThread extends Thread {

        public UpdateThread() {
            super("Download Service");
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            long wakeUp = Long.MAX_VALUE;
            for (;;) {
                synchronized (DownloadService.this) {
                    if (mUpdateThread != this) {
                        throw new IllegalStateException("multiple UpdateThreads in DownloadService");
                    }
                    if (!mPendingUpdate) {
                        mUpdateThread = null;
                        if (wakeUp != Long.MAX_VALUE) {
                            scheduleAlarm(wakeUp);
                        }
                        return;
                    }
                    mPendingUpdate = false;
                }

                long now = mSystemFacade.currentTimeMillis();
                wakeUp = Long.MAX_VALUE;
                List<DownloadInfo> downloads = readDownloads();
                if (downloads == null) {
                    continue;
                }

                // Running downloads hold the two slots; a download that starts takes one.
                int activeDownloadCount = 0;
                for (DownloadInfo info : downloads) {
                    if (info.mStatus == 192 && (info.mHasActiveThread || info.mThreadActive)) {
                        activeDownloadCount++;
                    }
                }

                List<DownloadInfo> notCompleted = new ArrayList<DownloadInfo>();
                for (DownloadInfo info : downloads) {
                    boolean wasActive = info.mHasActiveThread || info.mThreadActive;
                    info.startIfReady(now, activeDownloadCount);
                    if (!wasActive && (info.mHasActiveThread || info.mThreadActive)) {
                        activeDownloadCount++;
                    }

                    long next = info.nextAction(now);
                    if (next > 0 && next < wakeUp) {
                        wakeUp = next;
                    }
                    if (!Downloads.Impl.isStatusCompleted(info.mStatus)) {
                        notCompleted.add(info);
                    }
                }
                mNotifier.updateNotification(notCompleted);
            }
        }
    }

    /**
     * Brings mDownloads up to the table, in the order of the ids, and lets go of the downloads
     * whose rows are gone.
     *
     * @return the downloads, or null when the table can't be read
     */
    private List<DownloadInfo> readDownloads() {
        ContentResolver resolver = getContentResolver();
        Cursor cursor = resolver.query(Downloads.CONTENT_URI, null, null, null, "_id");
        if (cursor == null) {
            return null;
        }

        List<DownloadInfo> downloads = new ArrayList<DownloadInfo>();
        Set<Long> idsNoLongerInDatabase = new HashSet<Long>(mDownloads.keySet());
        try {
            DownloadInfo.Reader reader = new DownloadInfo.Reader(resolver, cursor);
            int idColumn = cursor.getColumnIndexOrThrow("_id");
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                long id = cursor.getLong(idColumn);
                idsNoLongerInDatabase.remove(id);
                DownloadInfo info = mDownloads.get(id);
                if (info != null) {
                    reader.updateFromDatabase(info);
                } else {
                    info = reader.newDownloadInfo(this, mSystemFacade);
                    mDownloads.put(id, info);
                }
                downloads.add(info);
            }
        } finally {
            cursor.close();
        }

        for (Long id : idsNoLongerInDatabase) {
            deleteDownload(mDownloads.remove(id));
        }
        return downloads;
    }

    /**
     * A deleted row stops its transfer (490) and loses the unfinished file of the app's own
     * engine.
     */
    private void deleteDownload(DownloadInfo info) {
        if (info.mDownloadToolType != 0 && !Downloads.isStatusSuccess(info.mStatus)
                && info.mFileName != null) {
            new File(info.mFileName).delete();
        }
        info.mStatus = 490;
    }

    /**
     * Wakes the service through DownloadReceiver when a download's retry time has come.
     */
    private void scheduleAlarm(long wakeUp) {
        AlarmManager alarms = (AlarmManager) getSystemService(ALARM_SERVICE);
        if (alarms == null) {
            GlobalUtil.logW("couldn't get alarm manager");
            return;
        }

        GlobalUtil.logV("scheduling retry in " + wakeUp + "ms");
        Intent intent = new Intent("sohu.intent.action.DOWNLOAD_WAKEUP");
        intent.setClassName(Constants.DOWNLOAD_PACKAGE_NAME, DownloadReceiver.class.getName());
        alarms.set(AlarmManager.RTC_WAKEUP, mSystemFacade.currentTimeMillis() + wakeUp,
                PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_ONE_SHOT));
    }
}
