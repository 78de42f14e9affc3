/*
 * Pairs a titled list of apps with a load status given by one of the four STATUS_ constants.
 */
package com.sohu.store.model;

import java.util.ArrayList;

public class Group {
	public static final int STATUS_EMPTY = 3;
	public static final int STATUS_LOADING = 0;
	public static final int STATUS_LOADED = 1;
	public static final int STATUS_NO_SDCARD = 2;
	
	public String mTitle;
	/**
	 * Starts at 0, which is STATUS_LOADING.
	 */
	public int mStatus;
	
	public ArrayList<App> mAppList = new ArrayList<App>();
}
