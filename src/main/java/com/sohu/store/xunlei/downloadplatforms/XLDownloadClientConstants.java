/*
 * Integer codes for the download service client's bind states, init states, task operations and
 * menu actions. Each group sits in its own thousand range (1xxx init, 2xxx task, 3xxx bind, 5xxx
 * menu), so no code is shared between groups. Also holds a click interval value and an Intent
 * extra key.
 */
package com.sohu.store.xunlei.downloadplatforms;

public class XLDownloadClientConstants
{
	public static final int CLICK_ITEM_INTER_TIME = 500;

	public static class DownloadServiceBindState {
		
		public static final int UNKNOW = 3001;
		public static final int DISBINDED = 3002;
		public static final int BINDING = 3003;
		public static final int UNBINDING = 3004;
		public static final int BINDED = 3005;
	}
	
	public static class DownloadServiceInitState {
		
		public static final int UNKNOW = 1001;
		public static final int INITING = 1002;
		public static final int INIT_SUCCESS = 1003;
		public static final int INIT_FAILED = 1004;
		public static final int UNINITING = 1005;
		public static final int UNINIT_SUCCESS = 1006;
		public static final int UNINIT_FAILED = 1007;
	}
	
	public static class DownloadTaskOperateType {
		
		public static final int UPDATE_ALL_TASK_INFO = 2001;
		public static final int PAUSE_TASK = 2002;
		public static final int RESUME_TASK = 2003;
		public static final int DELETE_TASK = 2004;
		public static final int SELECT_TASK = 2005;
	}
	
	public static class MenuOperateType {
		public static final int INIT = 5001;
		public static final int UNINIT = 5002;
		public static final int EXIT = 5003; 
	}
	
	public static class XLIntentKeys {
		/**
		 * String key under which a task id is put in an Intent.
		 */
		public static final String TASK_ID = "intent_task_id";
	}
	
}
