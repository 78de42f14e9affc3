/*
 * Collects the integer codes used across the download API: error codes, task status values and
 * task types, plus a three-value result enum. Error codes run 0 to 27 without gaps, with
 * DOWNLOAD_ERROR_FAIL at -1. Status values run 0 to 5. The enum's ordinals are UNKNOW 0, SUCCESS 1
 * and FAILED 2. The static final int constants are compile-time constants, so the compiler inlines
 * them into callers. Changing a value therefore means recompiling every class that uses it.
 */
package com.cyvolio.downloadplatforms.misc;

public final class DownloadConstant {
	/**
	 * 下载错误码定义
	 * 
	 * 
	 */
	public static class DownloadError {
		// 成功
		public static final int DOWNLOAD_ERROR_SUCCESS = 0;
		// 证书错误
		public static final int DOWNLOAD_ERROR_WRONG_CERTIFICATE = 1;
		// 证书过期
		public static final int DOWNLOAD_ERROR_CERTIFICATE_OUTDATE = 2;
		// 参数错误
		public static final int DOWNLOAD_ERROR_WRONG_PARAM = 3;
		// 下载组件已初始化
		public static final int DOWNLOAD_ERROR_DOWNLOAD_ALREADY_INIT = 4;
		// 下载组件未初始化
		public static final int DOWNLOAD_ERROR_DOWNLOAD_NOT_INIT = 5;
		// 连接断开
		public static final int DOWNLOAD_ERROR_CONNECTION_IS_DEAD = 6;
		// 无效任务Id
		public static final int DOWNLOAD_ERROR_INVALID_TASK_ID = 7;
		// 无效的URL
		public static final int DOWNLOAD_ERROR_INVALID_URL = 8;
		// 无效文件名
		public static final int DOWNLOAD_ERROR_INVALID_FILE_NAME = 9;
		// 没有资源
		public static final int DOWNLOAD_ERROR_NO_RESOURCE = 10;
		// 任务已经存在
		public static final int DOWNLOAD_ERROR_TASK_ALREADY_EXIST = 11;
		// 没有任务存在
		public static final int DOWNLOAD_ERROR_NO_TASK_EXIST = 12;
		// 文件已存在
		public static final int DOWNLOAD_ERROR_FILE_ALREADY_EXIST = 13;
		// 路径不存在
		public static final int DOWNLOAD_ERROR_PATH_NOT_EXIST = 14;
		// 不能获得文件大小
		public static final int DOWNLOAD_ERROR_NOT_ABLE_TO_GET_FILE_SIZE = 15;
		// 不能检查文件
		public static final int DOWNLOAD_ERROR_NOT_ABLE_TO_CHECK_FILE = 16;
		// 不能纠正错误
		public static final int DOWNLOAD_ERROR_NOT_ABLE_TO_CORRECT_ERROR = 17;
		// bt 文件下载出错
		public static final int DOWNLOAD_ERROR_BT_FILE_DOWNLOADING_ERROR = 18;
		// 无效eMule链接
		public static final int DOWNLOAD_ERROR_WRONG_LINK_FOR_EMULE = 19;
		// SDCARD不存在
		public static final int DOWNLOAD_ERROR_SDCARD_NOT_EXIST = 20;
		// 空间不足
		public static final int DOWNLOAD_ERROR_SPACE_INSUFFICIENT = 21;
		// 文件操作失败
		public static final int DOWNLOAD_ERROR_FILE_OPERATION = 22;
		// 任务状态无效
		public static final int DOWNLOAD_ERROR_INVALID_TASK_STATE = 23;

		// 下载组件正在初始化
		public static final int DOWNLOAD_ERROR_IS_INITING = 24;
		// 下载组件正在卸载
		public static final int DOWNLOAD_ERROR_IS_UNINITING = 25;
		
		// 远程服务未绑定
		public static final int DOWNLOAD_ERROR_REMOTE_SERVICE_NOT_BINDED = 26;
		
		// 未知错误
		public static final int DOWNLOAD_ERROR_UNKNOWN = 27;
		
		// 失败
		public static final int DOWNLOAD_ERROR_FAIL = -1;
	}

	/**
	 * 任务下载状态定义
	 * 
	 * 
	 */
	public static class DownloadTaskStatus {
		/**
		 * Declared out of numeric order. Sorted, the values are WAITING 0, RUNNING 1, PAUSED 2,
		 * SUCCESS 3, FAILED 4 and DELETED 5, each distinct.
		 */
		public static final int TASK_STATUS_DELETED = 5;
		public static final int TASK_STATUS_FAILED = 4;
		public static final int TASK_STATUS_PAUSED = 2;
		public static final int TASK_STATUS_RUNNING = 1;
		/**
		 * SUCCESS is 3, which sits between PAUSED 2 and FAILED 4.
		 */
		public static final int TASK_STATUS_SUCCESS = 3;
		// 等待下载
		public static final int TASK_STATUS_WAITING = 0;
	}

	/**
	 * 下载任务类型
	 * 
	 * 
	 */
	public static class DownloadType {
		/**
		 * The only task type defined. Because 0 is also the default of an unset int, a
		 * DownloadParam built without a type reads as ETT_URL.
		 */
		public static final int ETT_URL = 0;
	}
	
	
	
	/**
	 * 下载结果
	 * 
	 *
	 */
	public enum DownloadResult {
		// 未知结果
		UNKNOW,
		// 下载成功
		SUCCESS,
		// 下载失败
		FAILED
	}
}
