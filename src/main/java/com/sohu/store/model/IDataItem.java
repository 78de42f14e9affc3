package com.sohu.store.model;

import java.io.Serializable;

/**
 * 数据项接口
 *
 */
public interface IDataItem extends Serializable {

}
