/*
 * Builds a themed warning dialog whose title, message, icon and up to two buttons are stored by
 * the setters and applied only when onCreate builds the layout. Because onCreate runs once per
 * dialog, the setters must be called before the first show; values set later are not pushed into
 * the views. A button click posts a click message and then a dismiss message to mHandler. The
 * handler runs them in that order, so the caller's listener fires before the dialog is dismissed.
 */
package com.sohu.store.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.R;

public class WarnDialog extends Dialog {
    private CharSequence mTitle;

    private CharSequence mMessage;

    private Drawable mIcon;

    private CharSequence mPositiveButtonText;

    private CharSequence mNegativeButtonText;

    private OnClickListener mPositiveButtonListener;

    private OnClickListener mNegativeButtonListener;
    
    private Button mButtonPositive;
    private Button mButtonNegative;
    
    /**
     * What codes handled by mHandler; the click listener posts a click code first and then
     * MSG_DISMISS_DIALOG.
     */
    private static final int MSG_DISMISS_DIALOG = 1;
    
    private static final int MSG_CLICK_BUTTON_POSITIVE = 2;
    
    private static final int MSG_CLICK_BUTTON_NEGATIVE = 3;
    
    /**
     * The dialog is always created with the Warn_Dialog style; there is no constructor that takes
     * a theme.
     */
    public WarnDialog(Context context) {
        super(context, R.style.Warn_Dialog);
    }
    
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }
    
    @Override
    public void setTitle(int titleId) {
        // Resolves the text at call time from the context's resources, so the string comes from
        // the configuration that is current then.
        mTitle = getContext().getResources().getText(titleId);
    }
    
    public void setMessage(CharSequence message) {
        mMessage = message;
    }
    
    public void setMessage(int messageId) {
        mMessage = getContext().getResources().getText(messageId);
    }
    
    public void setIcon(int iconId) {
        // Loads the drawable immediately; if it is set before onCreate, setupViews only shows it.
        mIcon = getContext().getResources().getDrawable(iconId);
    }

    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    public void setPositiveButton(int textId, final OnClickListener listener) {
        // Both the text and the listener are replaced together; a null listener keeps the button
        // but makes its click only dismiss the dialog.
        mPositiveButtonText = getContext().getText(textId);
        mPositiveButtonListener = listener;
    }

    public void setPositiveButton(CharSequence text, final OnClickListener listener) {
        mPositiveButtonText = text;
        mPositiveButtonListener = listener;
    }

    public void setNegativeButton(int textId, final OnClickListener listener) {
        mNegativeButtonText = getContext().getText(textId);
        mNegativeButtonListener = listener;
    }

    public void setNegativeButton(CharSequence text, final OnClickListener listener) {
        mNegativeButtonText = text;
        mNegativeButtonListener = listener;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dialog_warn);

        setupViews();
    }
    
    /**
     * Empty title or message text, or a null icon, leaves that view with whatever the dialog_warn
     * layout supplies.
     */
    private void setupViews() {
        if (!TextUtils.isEmpty(mTitle)) {
            final TextView title = (TextView) findViewById(R.id.title);
            title.setText(mTitle);
        }
        
        if (!TextUtils.isEmpty(mMessage)) {
            final TextView message = (TextView) findViewById(R.id.message);
            message.setText(mMessage);
        }
        
        if (mIcon != null) {
            final ImageView icon = (ImageView) findViewById(R.id.icon);
            icon.setImageDrawable(mIcon);
            // setImageDrawable registers the ImageView as the drawable's callback, and this clears
            // it, so the drawable no longer refers to the view.
            mIcon.setCallback(null);
        }
        setupButtons();
    }
    
    /**
     * A button whose text is empty or null is set to GONE, but its listener field is kept. Both
     * buttons share mButtonHandler, which tells them apart by reference.
     */
    private void setupButtons() {
        mButtonPositive = (Button) findViewById(R.id.button1);
        mButtonPositive.setOnClickListener(mButtonHandler);

        if (TextUtils.isEmpty(mPositiveButtonText)) {
            mButtonPositive.setVisibility(View.GONE);
        } else {
            mButtonPositive.setText(mPositiveButtonText);
            mButtonPositive.setVisibility(View.VISIBLE);
        }

        mButtonNegative = (Button) findViewById(R.id.button2);
        mButtonNegative.setOnClickListener(mButtonHandler);

        if (TextUtils.isEmpty(mNegativeButtonText)) {
            mButtonNegative.setVisibility(View.GONE);
        } else {
            mButtonNegative.setText(mNegativeButtonText);
            mButtonNegative.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Clicks go through mHandler rather than calling the listener directly. For a click on the
     * positive button, message 2 is queued and then message 1, so onClick runs before dismiss(). A
     * dismiss is queued for any view that reaches this listener.
     */
    private View.OnClickListener mButtonHandler = new View.OnClickListener() {
        public void onClick(View v) {
            Message m = null;
            if (v == mButtonPositive) {
                m = Message.obtain(mHandler, MSG_CLICK_BUTTON_POSITIVE);
            } else if (v == mButtonNegative) {
                m = Message.obtain(mHandler, MSG_CLICK_BUTTON_NEGATIVE);
            }

            if (m != null) {
                m.sendToTarget();
            }

            mHandler.obtainMessage(MSG_DISMISS_DIALOG).sendToTarget();
        }
    };
    
    /**
     * Created when the field is initialised, so it uses the Looper of the thread that constructs
     * the dialog; that thread must have one.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_DISMISS_DIALOG:
                    dismiss();
                    break;
                case MSG_CLICK_BUTTON_POSITIVE:
                    if (mPositiveButtonListener != null) {
                        // The dialog itself is passed as the DialogInterface, with 0 as the which
                        // argument for either button.
                        mPositiveButtonListener.onClick(WarnDialog.this, 0);
                    }
                    break;
                case MSG_CLICK_BUTTON_NEGATIVE:
                    if (mNegativeButtonListener != null) {
                        mNegativeButtonListener.onClick(WarnDialog.this, 0);
                    }
                    break;
            }
        }
    };
}
