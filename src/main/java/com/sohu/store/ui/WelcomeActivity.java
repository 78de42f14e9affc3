/*
 * Shows a full-screen splash with a progress bar while the app loads its device id and, at most
 * once a day, asks a server for a client update, then opens MainActivity and finishes. setupData
 * starts the work and feeds progress in chunks through increaseProgress, which hands each chunk to
 * mProgressHandler; that handler starts a ProgressRunnable thread that steps the shared
 * mCurrentProgress and posts redraws back. The cache callbacks set mCheckedUpdate and call
 * startMainActivity, which posts MSG_SKIP to mHandler; mHandler re-polls every 500 ms until at
 * least two seconds have passed and then leaves once both flags are set, the network is gone, or
 * twenty seconds have passed.
 */
package com.sohu.store.ui;

import android.content.Intent;
import android.content.Intent.ShortcutIconResource;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.model.Update;
import com.sohu.store.util.DateUtil;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.NetworkUtil;
import com.sohu.store.util.PreferenceUtil;

public final class WelcomeActivity extends AbsEnhanceActivity {
    
    private ProgressBar mProgressBar;
    
    /**
     * MSG_SKIP never leaves before MIN_STAY_TIME has passed since mEnterTime, and stops waiting
     * for the load flags once MAX_STAY_TIME has passed.
     */
    private final long MAX_STAY_TIME = 20 * 1000;
    private final long MIN_STAY_TIME = 2 * 1000;
    
    private final int PROGRESS_INCREASE_DURATION = 20;
    
    /**
     * MSG_SKIP is handled by mHandler; MSG_SET_PROGRESS and MSG_PROGRESS_INCREASE are handled by
     * mProgressHandler.
     */
    private final int MSG_SKIP = 0x01;
    private final int MSG_SET_PROGRESS = 0x02;
    private final int MSG_PROGRESS_INCREASE = 0x03;
    
    /**
     * Passed to mCacheManager.register and checked in both cache callbacks, so only this request
     * sets mCheckedUpdate.
     */
    private final int CACHE_ID_CLIENT_UPDATE = 0x01;
    
    private PreferenceUtil mPreferenceUtil;
    
    private long mEnterTime;
    
    /**
     * Both must be true before MSG_SKIP leaves early while the network is up; otherwise it waits
     * for MAX_STAY_TIME.
     */
    private boolean mLoadedDevId;
    private boolean mCheckedUpdate;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If the app is already running, this screen finishes itself and skips the rest of
        // onCreate.
        if(Constants.APP_IS_LAUNCHED) {
            finish();
            return;
        }
        addShortcut();
        // requestWindowFeature has to run before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);    
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome);
        mPreferenceUtil  = PreferenceUtil.getInstance(getApplicationContext());
        // Baseline for the MIN_STAY_TIME and MAX_STAY_TIME checks in mHandler.
        mEnterTime = System.currentTimeMillis();
        getSohuApplication().setStoreExistReceiveMessageStatus(true);
        setupViews();
        setupData();
    }
    
    /**
     * Broadcasts the launcher's install-shortcut intent pointing back at this activity, then
     * records "shotcut_created" in the default preferences so later launches skip it.
     */
    private void addShortcut() {
        if(!hasShortcut()) {  
            Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");  
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));  
            shortcut.putExtra("duplicate", false);  
            Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);  
            shortcutIntent.setClassName(this, this.getClass().getName());  
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);  
            ShortcutIconResource iconRes = ShortcutIconResource.fromContext(this, R.drawable.ic_launcher);
            shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
            sendBroadcast(shortcut);
            SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = preference.edit();
            editor.putBoolean("shotcut_created", true);    
            editor.commit();
        }
    }  
    
    private boolean hasShortcut()  
    {  
        SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(this); 
        return preference.getBoolean("shotcut_created", false);  
    }  

    @Override
    protected View getContentView() {
        // The layout is set in onCreate with setContentView instead.
        return null;
    }
    
    @Override
    protected void setupViews() {
        super.setupViews();
        mProgressBar = (ProgressBar) findViewById(R.id.progressbar);
    }
    
    @Override
    protected void setupData() {
        super.setupData();
        // The chunks add up to 100 on each path: without network 60 + 40; with network 60 + 20 +
        // either 10 + 10 (update request sent, then answered) or 20 (no check needed).
        increaseProgress(60, 1200);
        // Without network both flags are set at once, so MSG_SKIP only waits out MIN_STAY_TIME.
        if(!NetworkUtil.isNetworkAvailable(this)) {
            mLoadedDevId = true;
            mCheckedUpdate = true;
            mHandler.sendEmptyMessage(MSG_SKIP);
            mProgressHandler.obtainMessage(MSG_PROGRESS_INCREASE, 40, 800).sendToTarget();
        } else {
            //Load DevId
            getSohuApplication().getDevId();
            increaseProgress(20, 400);
            mLoadedDevId = true;
    
            //Check whether to update
            if(isNeedToCheckClientUpdate()) {
                // The result arrives in onCacheSuccess or onCacheFailed; mCheckedUpdate stays
                // false until then.
                mCacheManager.register(CACHE_ID_CLIENT_UPDATE,
                        RequestInfoFactory.getClientCheckUpdateRequest(this), this);
                increaseProgress(10, 200);
            } else {
                mCheckedUpdate = true;
                increaseProgress(20, 400);
            }
            // Starts the MSG_SKIP polling loop even when the update request is still pending.
            startMainActivity();
        }
    }
    
    private boolean isNeedToCheckClientUpdate() {
        // Default -1 makes the first launch check; after a check at time T, the next one happens
        // only once the clock passes T + 86,400,000 ms.
        long checkTime = mPreferenceUtil.getSharedLong("client_update_checktime", -1);
        // check at most once a day
        return System.currentTimeMillis() > checkTime + 24 * 60 * 60 * 1000L;
    }
    
    @Override
    public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
        if(notifyID == CACHE_ID_CLIENT_UPDATE) {
            increaseProgress(10, 200);
            //Update PreferenceUtil
            mPreferenceUtil.putSharedLongAsyn("client_update_checktime", 
                    System.currentTimeMillis());
            // If parsing gives null, previously stored update info is left as it is.
            Update update = ApiParser.getClientUpdate((String)response);
            if(update != null) {
                // A server version code higher than the installed one stores the update; an equal
                // or lower one removes any stored update.
                if(update.mApp.mVersionCode > GlobalUtil.getVersionCode(this)) {
                    saveUpdateInfo(update);
                } else {
                    deleteUpdateInfo();
                }
            }
            mCheckedUpdate = true;
        }
        startMainActivity();
    }
    
    /**
     * Writes the newer release under the client_update_* keys; deleteUpdateInfo removes the same
     * seven keys.
     */
    private void saveUpdateInfo(Update update) {
        mPreferenceUtil.putSharedString("client_update_version_name", update.mApp.mVersionName);
        mPreferenceUtil.putSharedInt("client_update_version_code", update.mApp.mVersionCode);
        mPreferenceUtil.putSharedString("client_update_date", 
                DateUtil.format(update.mApp.mLastUpdateDate, "yyyy-MM-dd"));
        mPreferenceUtil.putSharedString("client_update_message", update.mApp.mDescription);
        mPreferenceUtil.putSharedString("client_update_uri", update.mApp.mFileUrl);
        mPreferenceUtil.putSharedLong("client_update_size", update.mApp.mSize);
        mPreferenceUtil.putSharedString("client_update_icon_uri", update.mApp.mIconUrl);
    }
    
    private void deleteUpdateInfo() {
        mPreferenceUtil.removeShare("client_update_version_name", 
                "client_update_version_code",
                "client_update_date",
                "client_update_message",
                "client_update_uri",
                "client_update_size",
                "client_update_icon_uri");
    }
    
    @Override
    public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {
        if(notifyID == CACHE_ID_CLIENT_UPDATE) {
            increaseProgress(10, 200);
            mCheckedUpdate = true;
        }
        startMainActivity();
    }
    
    public void startMainActivity() {
        // Removing any pending MSG_SKIP first keeps a single poll in the queue and makes the state
        // be evaluated right away.
        if(mHandler.hasMessages(MSG_SKIP)) {
            mHandler.removeMessages(MSG_SKIP);
        }
        mHandler.sendEmptyMessage(MSG_SKIP);
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SKIP:
                    long currentTime = System.currentTimeMillis();
                    int progress = 100;
                    // Before MIN_STAY_TIME has passed, every branch just re-posts MSG_SKIP 500 ms
                    // later.
                    if(mEnterTime + MIN_STAY_TIME < currentTime) {
                        GlobalUtil.logD("WelcomeActivity state: Loaded DevId="
                                + mLoadedDevId + ", Checked Update=" 
                                + mCheckedUpdate);
                        // Losing the network leaves at once, without waiting for the flags.
                        if(!NetworkUtil.isNetworkAvailable(WelcomeActivity.this)) {
                            mCurrentProgress = progress;
                            mProgressBar.setProgress(progress);
                            GlobalUtil.startActivity(WelcomeActivity.this, 
                                    MainActivity.class);
                            finish();
                        } else {
                            // Example: with the update request unanswered, the poll repeats every
                            // 500 ms until the request answers or 20 s after mEnterTime.
                            if((mLoadedDevId && mCheckedUpdate)
                                    || mEnterTime + MAX_STAY_TIME < currentTime) {
                                mCurrentProgress = progress;
                                mProgressBar.setProgress(progress);
                                GlobalUtil.startActivity(WelcomeActivity.this, 
                                        MainActivity.class);
                                finish();
                            } else {
                                if(hasMessages(MSG_SKIP)) {
                                    removeMessages(MSG_SKIP);
                                }
                                sendEmptyMessageDelayed(MSG_SKIP, 500);
                                
                            }
                        }
                    } else {
                        if(hasMessages(MSG_SKIP)) {
                            removeMessages(MSG_SKIP);
                        }
                        sendEmptyMessageDelayed(MSG_SKIP, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    
    public void increaseProgress(final int progress, final int duration) {
        // arg1 carries the number of one-point steps and arg2 the total milliseconds they should
        // take.
        mProgressHandler.obtainMessage(MSG_PROGRESS_INCREASE, progress, duration).sendToTarget();
    }
    
    /**
     * Shared between the ProgressRunnable threads and the main thread; 100 is the ceiling at which
     * runnables stop.
     */
    private int mCurrentProgress;
    
    private Handler mProgressHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_SET_PROGRESS:
                    mProgressBar.setProgress(mCurrentProgress);
                    break;
                case MSG_PROGRESS_INCREASE:
                    try {
                        // Each chunk runs on its own thread, so several chunks can step
                        // mCurrentProgress at the same time.
                        new Thread(new ProgressRunnable(msg.arg1, msg.arg2)).start();
                    } catch(Exception e) {
                    }
                    break;
            }
        }
    };
    
    private class ProgressRunnable implements Runnable { 
        private int mProgress;
        private long mDuration;
        
        public ProgressRunnable(int progress, long duration) {
            mProgress = progress;
            mDuration = duration;
        }
        
        @Override
        public void run() {
            // Example: increaseProgress(60, 1200) gives 20 ms per step for 60 steps; (10, 200) and
            // (20, 400) also give 20 ms.
            long delay = mDuration / mProgress;
            for(int index = 0; index < mProgress; index++) {
                try {
                    // Locking on the activity makes the check against 100 and the increment one
                    // step relative to other runnables.
                    synchronized(WelcomeActivity.this) {
                        if(mCurrentProgress >= 100) {
                            break;
                        }
                        ++mCurrentProgress;
                    }
                    // The bar itself is updated on the main thread by mProgressHandler, not from
                    // this worker thread.
                    mProgressHandler.sendEmptyMessage(MSG_SET_PROGRESS);
                    Thread.sleep(delay);
                } catch (Exception e) {
                    GlobalUtil.logE(e.toString(), e);
                }
            }
        }
    }
    
    /**
     * Back presses are ignored, so the splash can only leave through mHandler.
     */
    @Override
    public void onBackPressed() {
        
    }


}
