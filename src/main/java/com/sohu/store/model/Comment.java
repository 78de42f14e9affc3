/*
 * Holds one user review of an application as public fields. It declares no serialVersionUID, so
 * Java serialization uses the computed default.
 */
package com.sohu.store.model;

import java.sql.Date;

public class Comment implements IDataItem {
	public int mId;
	public String mContent;//评论内容
	public String mAppVerName;//评论软件版本名
	public int mStar;//评论星级
	public int mSupport;//赞同人数
	public Date mDatetime;//评论时间
	
	@Override
	public String toString() {
		return "comment [mId=" + mId + ", mContent=" + mContent
				+ ", mAppVerName=" + mAppVerName + ", mStar=" + mStar
				+ ", mSupport=" + mSupport + ", mDatetime=" + mDatetime + "]";
	}
	
}
