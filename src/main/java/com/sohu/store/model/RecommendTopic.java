/*
 * Holds one recommended menu entry with its id, name, image address and keyword; toString prints
 * all four fields under the label AdverTopicInfo.
 */
package com.sohu.store.model;

/**
 * 推荐列表信息类
 */
public class RecommendTopic implements IDataItem {
	public int mMenuId; //菜单id
	public String mMenuName; //菜单名称
	public String mIconUrl;//广告图片的下载地址
	public String mKeyword;//关键字
	@Override
	public String toString() {
		return "AdverTopicInfo [mMenuId=" + mMenuId + ", mMenuName=" + mMenuName + ", mIconUrl=" + mIconUrl + ", mKeyword=" + mKeyword + "]";
	}

}
