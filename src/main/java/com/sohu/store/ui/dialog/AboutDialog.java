/*
 * Shows an About dialog with a title, icon, app name and a version line. The setters only store
 * values; onCreate then calls setupViews, which applies them and falls back to the menu_about
 * string, the launcher icon and app_name when a value is unset or empty, so setters must be called
 * before the first show.
 */
package com.sohu.store.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.util.GlobalUtil;

public class AboutDialog extends Dialog {

    private CharSequence mTitle;
    private CharSequence mAppName;
    private Drawable mIcon;
    
    /**
     * Kept for building the version line from strings, the version name and the channel integer.
     */
    private Context mContext;
    
    public AboutDialog(Context context) {
        super(context, R.style.About_Dialog);
        mContext = context;
    }
    
    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }
    
    @Override
    public void setTitle(int titleId) {
        mTitle = getContext().getResources().getText(titleId);
    }
    
    public void setAppName(CharSequence name) {
        mAppName = name;
    }
    
    public void setAppName(int resId) {
        mAppName = getContext().getResources().getText(resId);
    }
    
    public void setIcon(int iconId) {
        mIcon = getContext().getResources().getDrawable(iconId);
    }
    
    public void setIcon(Drawable icon) {
        mIcon = icon;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_about);
        setupViews();
    }
    
    private void setupViews() {
        TextView titleTextView = (TextView) findViewById(R.id.about_title);
        if(!TextUtils.isEmpty(mTitle)) {
            titleTextView.setText(mTitle);
        } else {
            titleTextView.setText(R.string.menu_about);
        }
        ImageView imageView = (ImageView) findViewById(R.id.log);
        if(mIcon != null) {
            imageView.setImageDrawable(mIcon);
            // Clears the drawable's callback right after it is attached, so the drawable stops
            // asking the ImageView to redraw it.
            mIcon.setCallback(null);
        } else {
            imageView.setImageResource(R.drawable.ic_launcher);
        }
        TextView appTextView = (TextView) findViewById(R.id.name);
        if(!TextUtils.isEmpty(mAppName)) {
            appTextView.setText(mAppName);
        } else {
            appTextView.setText(R.string.app_name);
        }
        TextView versionTextView = (TextView) findViewById(R.id.version);
        // Example: with version name 1.0 and channel_child 3, the text is the about_version string
        // followed by "V1.0_3".
        versionTextView.setText(mContext.getString(R.string.about_version) + "V" 
                + GlobalUtil.getVersionName(mContext.getApplicationContext()) + "_"
                + String.valueOf(mContext.getResources().getInteger(R.integer.channel_child)));
    }
}
