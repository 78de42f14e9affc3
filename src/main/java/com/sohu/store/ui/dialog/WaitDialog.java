/*
 * One dialog with two faces: a progress panel with an optional spinner and message, and a toast
 * panel with an icon and text; mFlag picks which panel onStart shows. showToast and updateForToast
 * switch to the toast face and post message 0 to mHandler one second later, which calls the
 * OnCallBackListener if the flag is still DIALOG_TOAST. dismiss calls the cancel listener, drops
 * pending messages and nulls mHandler, so toast calls after a dismiss schedule no callback.
 */
package com.sohu.store.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.store.R;

public class WaitDialog extends Dialog {
    /**
     * Values for setFlag; mFlag starts as DIALOG_PROGRESS.
     */
    public static final int DIALOG_PROGRESS = 0X3E9;

    public static final int DIALOG_TOAST = 0X3EA;

    private int mFlag = DIALOG_PROGRESS;

    private CharSequence mMessage;

    private CharSequence mToastMessage;

    private boolean mProgressVisibility;

    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Switches on mFlag rather than msg.what, so a delayed message does nothing if the
            // dialog was turned back to the progress face.
            switch (mFlag){
                case DIALOG_PROGRESS:
                    break;
                case DIALOG_TOAST:
                    if (mCallBackListener != null) {
                        mCallBackListener.onCallBack();
                    }
                    break;
            }
        }
    };

    private LinearLayout mProgress;

    private LinearLayout mToast;

    private ImageView mIcon;

    private TextView mToastText;

    public WaitDialog(Context context) {
        super(context, R.style.Wait_Dialog);
    }

    public void setMessage(CharSequence message) {
        mMessage = message;
    }

    public void setMessage(int messageId) {
        mMessage = getContext().getResources().getText(messageId);
    }
    
    public void setToastMessage(CharSequence message) {
        mToastMessage = message;
    }

    public void setToastMessage(int messageId) {
        mToastMessage = getContext().getResources().getText(messageId);
    }
    
    public void setFlag(int Flag) {
        mFlag = Flag;
    }

    public void setProgressVisibility(boolean visibility) {
        mProgressVisibility = visibility;
    }

    public void setOnCallBackListener(OnCallBackListener listener) {
        mCallBackListener = listener;
    }

    private OnCallBackListener mCallBackListener;

    public interface OnCallBackListener {
        void onCallBack();
    }

    public interface OnCancelListener {
        void onCancel(); 
    }
    
    private OnCancelListener mCancelListener;
    
    public void setOnCancelListener(OnCancelListener listener) {
        mCancelListener = listener;
    }

    @Override
    public void dismiss() {
        // The cancel listener runs on every dismiss, not only on user cancellation.
        if(mCancelListener != null)
            mCancelListener.onCancel();
        if(mHandler != null) {
            mHandler.removeMessages(0);
            mHandler = null;
        }
        try {
            super.dismiss();
        } catch(IllegalArgumentException exception) {
            mHandler = null;
        }
    }
    
    @Override
    protected void onStart() {
        // Picks the visible panel each time the dialog starts, using mFlag as set before show.
        super.onStart();
        if(mFlag == DIALOG_PROGRESS) {
            mToast.setVisibility(View.GONE);
            mProgress.setVisibility(View.VISIBLE);
        }
        if(mFlag == DIALOG_TOAST) {
            mProgress.setVisibility(View.GONE);
            mToast.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_wait);
        mProgress = (LinearLayout)findViewById(R.id.dialog_wait);
        if(!TextUtils.isEmpty(mMessage)) {
            ((TextView)findViewById(R.id.progress_message)).setText(mMessage);
        }

        // Spinner visibility and both messages are applied only here, so their setters must be
        // called before the first show.
        if(mProgressVisibility) {
            findViewById(R.id.progress).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.progress).setVisibility(View.GONE);
        }

        mToast = (LinearLayout)findViewById(R.id.dialog_toast);
        mToastText = (TextView) mToast.findViewById(R.id.message);
        if (mToastMessage != null) {
            mToastText.setText(mToastMessage);
        }
        mIcon = (ImageView) mToast.findViewById(R.id.icon_image);
        
    }

    public void showProgress() {
        mFlag = DIALOG_PROGRESS;
        show();
    }

    public void showToast(int textID, int iconId) {
        mFlag = DIALOG_TOAST;
        // show runs first so onCreate has created mToastText and mIcon before they are used; on
        // the first show they are null until then.
        show();
        mToastText.setText(getContext().getText(textID));
        mIcon.setImageResource(iconId);
        if(mHandler != null) {
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    /**
     * Safe to call before the dialog was ever created: the null checks skip the views, and onStart
     * later shows the toast panel because mFlag is set.
     */
    public void updateForToast(int textID, int iconId) {
        mFlag = DIALOG_TOAST;
        if(mProgress != null) {
            mProgress.setVisibility(View.GONE);
        }
        
        if(mToast != null) {
            mToast.setVisibility(View.VISIBLE);
        }
        
        if(mToastText != null) {
            mToastText.setText(getContext().getText(textID));
        }
        
        if(mIcon != null) {
            mIcon.setImageResource(iconId);
        }
        
        if(mHandler != null) {
            // Each call posts another message; pending ones are removed only by dismiss, so
            // repeated calls can fire the callback more than once.
            mHandler.sendEmptyMessageDelayed(0, 1000);
        }
    }

    @Override
    public void show() {
        super.show();
    }
}
