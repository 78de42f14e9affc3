package com.sohu.store.cache;

import android.content.Context;
import android.net.Uri;

/**
 * 数据解析器接口
 */
public interface IDataTranslator {
    /**
     * 将指定的Uri文件解析为Object
     * @return 结果对象
     */
    Object translator(Context context, RequestInfo task, Uri fileUri);
}
