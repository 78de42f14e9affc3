package com.sohu.store.ui.download;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Root view of list_item_download. DownloadingAdapter tells it which download row it shows.
 */
public class DownloadItem extends RelativeLayout {

    private long mDownloadId;
    private int mPosition;

    public DownloadItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setData(long downloadId, int position) {
        mDownloadId = downloadId;
        mPosition = position;
    }
}
