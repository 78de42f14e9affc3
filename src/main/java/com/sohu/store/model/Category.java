/*
 * Describes one application category and is serializable through IDataItem; toString prints all
 * four fields for logging.
 */
package com.sohu.store.model;

/**
 * 应用分类相关信息
 */
public class Category implements IDataItem {
	private static final long serialVersionUID = 501388354946997935L;
	
	public int mId;
	public String mName;//分类名称
	public String mIconUrl;//分类图标下载地址
	public String mDescription;//描述

	public String toString() {
		return "Category [mId=" + mId + ", mName=" + mName + ", mIconUrl=" + mIconUrl + ", mDescription=" + mDescription + "]";
	}

}
