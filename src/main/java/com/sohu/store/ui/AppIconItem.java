/*
 * Compound view that inflates detail_item_app into itself to show an app icon and name. It also
 * holds an App set through setApp so click handlers can read it back.
 */
package com.sohu.store.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.model.App;

public class AppIconItem extends RelativeLayout {
	
	private TextView mAppName;
	
	private ImageView mAppIcon;
	
	private App mApp;

	public AppIconItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater.from(context).inflate(R.layout.detail_item_app, this);
		mAppIcon = (ImageView)findViewById(R.id.app_icon);
		mAppName = (TextView)findViewById(R.id.app_name);
	}
	
	/**
	 * Only this code-built constructor centers the content and makes the item clickable. The XML
	 * constructor leaves both to the layout attributes.
	 */
	public AppIconItem(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.detail_item_app, this);
		mAppIcon = (ImageView)findViewById(R.id.app_icon);
		mAppName = (TextView)findViewById(R.id.app_name);
		setGravity(Gravity.CENTER);
		setClickable(true);
	}
	
	public void setAppIcon(Drawable icon) {
		if (icon != null) {
			mAppIcon.setImageDrawable(icon);
			// setImageDrawable registers the ImageView as the drawable's callback, so clearing it
			// afterwards stops the drawable from invalidating this view.
			icon.setCallback(null);
		}
	}
	
	public void setAppIcon(int resId) {
		// A non-positive id is ignored, which keeps the previous icon.
		if (resId > 0) {
			mAppIcon.setImageResource(resId);
		}
	}

	public void setText(int resId) {
		if (resId > 0) {
			mAppName.setText(resId);
		}
	}

	public void setText(String text) {
		// Null is ignored, which keeps the previous name.
		if (text != null) {
			mAppName.setText(text);
		}
	}

	public void setApp(App app) {
		mApp = app;
	}

	public App getApp() {
		return mApp;
	}
}
