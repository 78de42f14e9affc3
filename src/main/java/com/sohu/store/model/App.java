/*
 * Holds one store application's listing and download data as public, mutable fields. Parsers such
 * as Update.create fill these fields and callers read them directly. It is serializable through
 * IDataItem, so the serialVersionUID below must stay the same for saved instances to load again.
 */
package com.sohu.store.model;

import java.sql.Date;
import java.util.Arrays;

/**
 * App信息类
 */
public class App implements IDataItem {
	private static final long serialVersionUID = -5326784640044208705L;
	public String mId;
	public String mCategoryName;//类别名称
	public String mName;//应用名称
	public String mIconUrl;//应用图标下载地址
	public String mFileUrl;//应用文件（apk包）的下载地址
	public String mPackageName;//应用所属包名
	public String mVersionName;//展示用版本名
	public int mVersionCode;//版本号

	public int mCurVersionCode;  //当前版本的version code
	public String mCurVersionName;  //与mCurVersionCode对应的version name
	public long mFileTime;
	/**
	 * Update.create sets this to the feed's star value halved, so a star of 8 becomes a rating of
	 * 4.0.
	 */
	public float mRating;
	public long mSize;
	/**
	 * Display form of mSize, which Update.create produces with FileUtil.formatFileSize.
	 */
	public String mSizeText;
	public String mDownloadNum;
	public String mShortDescription;//简短描述信息
	public String mDescription;//详细描述信息
	public String mFeeCode;// 计费相关字段
	public String mAuthor;//	应用作者
	public String mUpdateDesc;//更新描述信息
	public Date mLastUpdateDate;//更新时间
	public String[] mSmallPicUrl;//截图小图
	public String[] mScreenshotUrls;//应用截图
	
	//本地下载路径
	public String mFilePath;
	//文件有损坏
	public boolean mFileDamaged = false;


	/**
	 * Leaves out the current-version fields, mFileTime, mUpdateDesc and mFileDamaged. The arrays
	 * go through Arrays.toString, so their contents print rather than an identity hash.
	 */
	public String toString() {
		return "App [mId=" + mId + ", mName=" + mName + ", mIconUrl="
				+ mIconUrl + ", mFileUrl=" + mFileUrl + ", mPackageName="
				+ mPackageName + ", mVersionName=" + mVersionName
				+ ", mVersionCode=" + mVersionCode + ", mRating=" + mRating
				+ ", mSize=" + mSize + ", mSizeText=" + mSizeText
				+ ", mDownloadNum=" + mDownloadNum + ", mShortDescription="
				+ mShortDescription + ", mDescription=" + mDescription
				+ ", mFeeCode=" + mFeeCode + ", mAuthor=" + mAuthor
				+ ", mCategoryName=" + mCategoryName + ", mLastUpdateDate="
				+ mLastUpdateDate + ", mSmallPicUrl=" + Arrays.toString(mSmallPicUrl)
				+ ", mScreenshotUrls=" + Arrays.toString(mScreenshotUrls)
				+ ", mFilePath=" + mFilePath + "]";
	}

	
}
