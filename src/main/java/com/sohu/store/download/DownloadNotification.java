/*
 * Keeps one ongoing status-bar notification that sums up the download list. The constructor
 * registers a receiver that records each DOWNLOAD_SUCCESS URI, and updateNotification combines
 * that record with status counts from the downloads passed in. The receiver stays registered on
 * the context until unregisterReceiver is called. A static method posts a separate,
 * auto-cancelling notice about missing storage space.
 */
package com.sohu.store.download;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.widget.RemoteViews;

import com.sohu.store.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

class DownloadNotification {
    Context mContext;
    
    private SystemFacade mSystemFacade;
    /**
     * Filled by DOWNLOAD_SUCCESS broadcasts and never cleared, so the finished count covers this
     * object's whole life. A URI broadcast twice counts twice.
     */
    private ArrayList<Uri> list_success = new ArrayList<Uri>();
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			
			if (intent.getAction().equals("sohu.intent.action.DOWNLOAD_SUCCESS"))
			{
				Uri uri = intent.getData();
				if (list_success != null){
					list_success.add(uri);
				}
			}			
		}    	
    };
    
    /**
     * Registration happens here, so each instance needs a matching unregisterReceiver call.
     */
    DownloadNotification(Context ctx, SystemFacade systemFacade) {
        mContext = ctx;
        mSystemFacade = systemFacade;
        IntentFilter intentFilter = new IntentFilter("sohu.intent.action.DOWNLOAD_SUCCESS");
		mContext.registerReceiver(mDownloadReceiver, intentFilter);
    }

    /**
     * The two ids are distinct, so the space warning and the progress summary occupy separate
     * notification slots.
     */
    private static final int NI_DOWNLOADING = 2141192194;
    private static final int NI_SPACE_NOT_ENOUGH = 2141192193;

	public void unregisterReceiver() {
		mContext.unregisterReceiver(mDownloadReceiver);
	}

    public void updateNotification(Collection<DownloadInfo> downloads) {
        updateDownloadNotification(downloads);
    }

    private void updateDownloadNotification(Collection<DownloadInfo> downloads) {
    	// A null or empty list removes the summary notification without touching the success
    	// record.
    	if(downloads == null || downloads.size() == 0)
    	{
    		//如果当前的下载列表是空的，那么取消当前的通知
    		mSystemFacade.cancelNotification(NI_DOWNLOADING);
    		return;
    	}
    	int downloading_number = 0;
    	int waiting_number = 0;
    	int pause_number = 0;
    	
    	// The total shown is the downloads passed in plus the recorded successes, e.g. 3 downloads
    	// and 2 success broadcasts show 5.
    	int success_number = downloads.size() + list_success.size();
    	Iterator<DownloadInfo> iter = downloads.iterator();
        while(iter.hasNext()){
        	
        	DownloadInfo down = iter.next();
        	// Status 192 counts as downloading, 194 to 198 as waiting and 193 as paused. Any other
        	// status, such as 190 or a completed one, counts in none of these.
        	if(down.mStatus == 192)
        	{
        		downloading_number++;
        	}
        	if(down.mStatus >= 194 && down.mStatus <= 198)
        	{
        		waiting_number++;
        	}
        	if(down.mStatus == 193)
    		{
    			pause_number++;
    		}
        }
        
        // With nothing downloading, waiting or paused, the notification is cancelled even when the
        // list still holds entries.
        if(downloading_number == 0 && waiting_number == 0 && pause_number == 0)
        {
        	mSystemFacade.cancelNotification(NI_DOWNLOADING);
        }
        else
        {
	    	Notification n = new Notification();
	    	
	        n.icon = R.drawable.ic_launcher;
	        n.flags |= Notification.FLAG_ONGOING_EVENT;         
	        RemoteViews rv = new RemoteViews(Constants.DOWNLOAD_PACKAGE_NAME, R.layout.notification_download);
	        
	        
	        rv.setTextViewText(R.id.notificatioin_total_download, mContext.getString(R.string.status_bar_notification_total, success_number));            
	        rv.setTextViewText(R.id.notification_downloading, mContext.getString(R.string.status_bar_notification_downloading, downloading_number));
	        rv.setTextViewText(R.id.notificatioin_waiting, mContext.getString(R.string.status_bar_notification_waiting, waiting_number));
	        rv.setTextViewText(R.id.notificatioin_paused, mContext.getString(R.string.status_bar_notification_pauseding, pause_number));
	        rv.setTextViewText(R.id.notificatioin_successed, mContext.getString(R.string.status_bar_notification_success, list_success.size()));
	    	n.contentView = rv;
	    	
	    	Intent notificationIntent = new Intent("sohu.intent.action.DOWNLOAD_LIST");
	    	notificationIntent.setClassName(Constants.DOWNLOAD_PACKAGE_NAME, DownloadReceiver.class.getName());
	        // Tapping sends the DOWNLOAD_LIST broadcast to DownloadReceiver. With request code 0
	        // and flags 0, the matching PendingIntent is reused on each update.
	        PendingIntent contentIntent = PendingIntent.getBroadcast(mContext, 0, notificationIntent, 0);
	        
	        n.contentIntent = contentIntent;
	                	
	    	mSystemFacade.postNotification(NI_DOWNLOADING, n);
        }
    }

    public static void updateSpaceNotEnoughNotification(Context context, SystemFacade systemFacade) {
        Notification n = new Notification();
        // Auto-cancel removes this notice when it is tapped. Its empty intent targets nothing in
        // particular.
        n.flags |= Notification.FLAG_AUTO_CANCEL;

        n.icon = R.drawable.ic_launcher;
                
        String contentTitle = context.getString(R.string.dialog_download_title);
        
        CharSequence contentText = context.getString(R.string.notification_need_sdcard_space);
        
        Intent notificationIntent = new Intent();
        PendingIntent contentIntent = PendingIntent.getBroadcast(context, 0, notificationIntent, 0);

        n.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
        systemFacade.postNotification(NI_SPACE_NOT_ENOUGH, n);
    }

    /**
     * True for statuses of at least 100 that are not paused and not 200, when visibility is
     * anything other than 2.
     */
    private boolean isActiveAndVisible(DownloadInfo download) {
        return !Downloads.Impl.isStatusPaused(download.mStatus)&&
                100 <= download.mStatus
                && download.mVisibility != 2
                        && download.mStatus != 200;
    }

    /**
     * && binds before ||, so status 195 returns true whatever the visibility.
     */
    private boolean isCompleteAndVisible(DownloadInfo download) {
    	//下载完成且可见，或者状态为195
        return download.mStatus >= 200 &&
                download.mVisibility == 1||(download.mStatus == 195);
    }

    /**
     * Integer percentage, truncated, e.g. 512 of 2048 gives "25%". An unknown or zero total gives
     * an empty string.
     */
    private String getDownloadingText(long totalBytes, long currentBytes) {
        if (totalBytes <= 0) {
            return "";
        }
        long progress = currentBytes * 100 / totalBytes;
        StringBuilder sb = new StringBuilder();
        sb.append(progress);
        sb.append('%');
        return sb.toString();
    }
}
