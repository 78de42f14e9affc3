/*
 * Holds the app-wide values that other classes read by name: log switches, preference keys,
 * message and command ids, time intervals, server script names, intent actions and extras, tab and
 * channel ids, and the tips for the function guide. Nearly all of them are compile-time constants.
 * PACKAGE_NAME is instead computed when the class loads, and APP_IS_LAUNCHED is a mutable flag
 * shared by every class that reads or sets it. Several groups of int ids reuse the same small
 * numbers, so a value only has meaning within the group it belongs to.
 */
package com.sohu.store;

public final class Constants {
    /*
     * log switches
     */
    public static final String TAG = "SohuStore";
    /**
     * With all three switches false, any logging placed behind them is skipped; because they are
     * constants, their values are copied into each reading class, so flipping one only takes
     * effect once those classes are rebuilt.
     */
    public static final boolean LOGD = false;
    public static final boolean LOGV = false;
    public static final boolean LOGI = false;

    /*
     * preferences' key
     */
    public static final String KEY_DEV_ID = "dev_id";
    /**
     * These strings name persisted preference entries, so each must stay exactly as written;
     * renaming one makes anything saved under the old name unreachable.
     */
    public static final String KEY_LAST_NOTIFICATION_DATE = "last_notification_date";
    public static final String KEY_LAST_DATAE = "last_date";
    public static final String KEY_COORD_X = "coord_x";
    public static final String KEY_COORD_Y = "coord_y";
    public static final String KEY_STORE_START_TIME = "store_start_time";
    public static final String KEY_STORE_END_TIME = "store_end_time";
    public static final String KEY_STORE_RECEIVE_MESSAGE = "store_receive_message";
    public static final String SHOTCUT_CREATED = "shotcut_created";

    /*
     * preferences' key
     */
    public static final String PREF_CLIENT_UPDATE_APPID = "client_update_appId";
    /**
     * Like the keys above, these are stored data names; the client-update entries share one prefix
     * and together describe a single offered client version.
     */
    public static final String PREF_CLIENT_UPDATE_MESSAGE = "client_update_message";
    public static final String PREF_CLIENT_UPDATE_VERSION_CODE = "client_update_version_code";
    public static final String PREF_CLIENT_UPDATE_VERSION_NAME = "client_update_version_name";
    public static final String PREF_CLIENT_UPDATE_URI = "client_update_uri";
    public static final String PREF_CLIENT_UPDATE_ICON_URI = "client_update_icon_uri";
    public static final String PREF_CLIENT_UPDATE_SIZE = "client_update_size";
    public static final String PREF_CLIENT_UPDATE_CHECKTIME = "client_update_checktime";
    public static final String PREF_CLIENT_UPDATE_DATE = "client_update_date";
    public static final String PREF_LOCATION_CHECKTIME = "location_checktime";

    /*
     * database
     */
    public static final int STORE_DB_VERSION = 4;

    /*
     * msg ids and cmd ids
     */
    public static final int MSG_ICON_READY = 1000;
    /**
     * MSG_ICON_READY has the value 1000, the same as CACHE_ID_APP_LIST further down, so the two
     * groups can only be told apart by where the value is used, not by the value itself.
     */
    public static final int MSG_DOWNLOAD_COMPLETE = 1001;

    /**
     * The command ids are hexadecimal and all distinct; after 0x7f000009 the series resumes at
     * 0x7f000010, so the set is not a contiguous range and must be matched value by value rather
     * than by bounds.
     */
    public static final int CMD_DETAIL = 0x7f000001;
    public static final int CMD_DELETE = 0x7f000002;
    public static final int CMD_LAUNCH = 0x7f000003;
    public static final int CMD_INSTALL = 0x7f000004;
    public static final int CMD_UNINSTALL = 0x7f000005;
    public static final int CMD_UPDATE = 0x7f000006;
    public static final int CMD_DOWNLOAD_PAUSE = 0x7f000007;
    public static final int CMD_DOWNLOAD_START = 0x7f000008;
    public static final int CMD_DOWNLOAD_RESTART = 0x7f000009;
    public static final int CMD_DOWNLOAD_CONTINUE = 0x7f000010;
    public static final int CMD_COLLECT = 0x7f000011;
    public static final int CMD_COLLECTED = 0x7f000012;
    public static final int CMD_SHARE = 0x7f000013;

    public static final String DEF_VENDOR = "";
    public static final String DEF_MTYPE = "";

    public static final int DEVICE_ID_LENGTH = 28;

    /*
     * ui parameters
     */
    public static final int LIST_REFRESH_DELAY = 300;
    /**
     * (long) 5e3 converts the double literal 5000.0 to the long 5000.
     */
    public static final long BANNER_RUN_DURATION = (long) 5e3;
    /**
     * Unlike the fields around it, this flag is not final: it starts false and acts as global
     * mutable state for every class that touches it, and this class does nothing to synchronize
     * access to it.
     */
    public static boolean APP_IS_LAUNCHED = false;

    /*
     * duration parameters
     */
    public static final long CHECK_LOCATION_DURATION = (long) (24 * 60 * 60 * 1e3 / 8);
    /**
     * The interval above is worked out as 24*60*60*1e3 = 86,400,000.0 ms divided by 8, which is
     * 10,800,000.0 and truncates to 10,800,000 ms, three hours; this one is written as a plain
     * long literal.
     */
    public static final long NOTIFICATION_CHECK_DURATION = 468000000L;
    /**
     * This is evaluated in int arithmetic: 3 * 86,400,000 = 259,200,000 ms, three days, which is
     * below Integer.MAX_VALUE (2,147,483,647), so the result widens to long without overflowing.
     */
    public static final long NOTIFICATION_SHOW_DURATION = 3 * 24 * 60 * 60 * 1000;
    /**
     * One day, 86,400,000 ms, also computed as an int before widening.
     */
    public static final long CLIENT_UPDATE_DURATION = 24 * 60 * 60 * 1000;

    /*
     * url
     */
    public static final String REG_NAME = "reg.php";
    /**
     * These are bare script names with no host or path, so a full request address needs a base
     * prefixed to them.
     */
    public static final String STORE_START_NAME = "storestart.php";
    public static final String TAB_LIST_NAME = "tab_list.php";
    public static final String APP_DETAIL_NAME = "app_detail.php";
    public static final String SEARCH_NAME = "search.php";
    public static final String HOTKEY_LIST_NAME = "hotkey_list.php";
    public static final String COMMENT_LIST_NAME = "comment_list.php";
    public static final String LOG_NAME = "upload_downinstall.php";
    public static final String RELATION_INFO_NAME = "relate_info.php";
    public static final String TOPIC_LIST_NAME = "topic_list.php";
    public static final String TOPIC_DETAIL_NAME = "topic_detail.php";
    public static final String FEEDBACK_NAME = "feedback.php";
    public static final String GETMG_LIST_NAME = "getmglist.php";
    public static final String CHECKUP_SELF_NAME = "checkupSelf.php";
    public static final String CHECK_UP_NAME = "checkup.php";
    public static final String COMMENT_NAME = "comment.php";
    public static final String UPDATE_COMMENT_NAME = "update_comment.php";
    /*
     * image path
     */
    public static final String IMAGEPATH = "data/data/com.sohu.store/images";

    /*
     * intent action and extra
     */
    public static final String ACTION_HIDE_KEYBOARD = "sohu.intent.action.HIDE_KEYBOARD";
    /**
     * Each action shares the sohu.intent.action. prefix; intents are matched on the exact string,
     * so the sender and the receiver must use the same constant.
     */
    public static final String ACTION_LAUNCH = "sohu.intent.action.LAUNCH";
    public static final String ACTION_DELETE = "sohu.intent.action.ACTION_DELETE";
    public static final String ACTION_NOTIFICATION = "sohu.intent.action.NOTIFICATION";
    public static final String ACTION_SEARCH = "sohu.intent.action.SEARCH";
    public static final String ACTION_SYNC_INSTALL = "sohu.intent.action.SYNC_INSTALL";
    public static final String ACTION_DOWNLOAD_SUCCESS = "sohu.intent.action.DOWNLOAD_SUCCESS";
    public static final String ACTION_DOWNLOAD_FINISH = "sohu.intent.action.DOWNLOAD_FINISH";
    public static final String ACTION_REFRESH_UPDATE_NUM = "sohu.intent.action.ACTION_REFRESH_UPDATE_NUM";

    /**
     * A value put into an intent under one of these keys must be read back with the same key and
     * as the same type.
     */
    public static final String EXTRA_APP = "extra_app";
    public static final String EXTRA_MENUID = "extra_menuid";
    public static final String EXTRA_MENUNAME = "extra_menuname";
    public static final String EXTRA_PACKAGE_NAME = "extra_package_name";
    public static final String EXTRA_VERSION_CODE = "extra_version_code";
    public static final String EXTRA_REFRESH_FLAG = "refresh_flag";
    public static final String EXTRA_IS_CATEGORY = "extra_is_category";
    public static final String EXTRA_SEARCH = "extra_search";
    public static final String EXTRA_SEARCH_TYPE = "extra_search_type";
    public static final String EXTRA_EXIT = "extra_exit";
    public static final String EXTRA_CHANNEL = "extra_channel";
    public static final String EXTRA_QUERY_CHANNEL = "extra_query_channel";
    public static final String EXTRA_DOWNLOAD_LIST = "extra_download_list";
    public static final String EXTRA_TITLE = "extra_title";
    public static final String EXTRA_ONETABID = "extra_onetabid";
    public static final String EXTRA_ONETABNAME = "extra_onetabname";
    public static final String EXTRA_TWOTABID = "extra_twotabid";
    public static final String EXTRA_TWOTABNAME = "extra_twotabname";
    public static final String EXTRA_IS_COLLECT_ENTER = "extra_is_collect_enter";
    public static final String EXTRA_SHOW_BANNER = "extra_show_banner";
    public static final String EXTRA_SHOW_BANNER_LIST = "extra_show_banner_list";
    public static final String EXTRA_SHOW_HEADER = "extra_show_header";

    /*
     * request code from client update to app list
     */
    public static final int FROM_CLIENT_UPDATE = 200;

    /*
     * banner type
     */
    public static final int BANNER_TYPE_APP = 0;
    /**
     * Banner types run from 0 to 3 in declaration order.
     */
    public static final int BANNER_TYPE_LIST = 1;
    public static final int BANNER_TYPE_BRAND = 2;
    public static final int BANNER_TYPE_WEB = 3;

    /*
     * item layout type
     */
    public static final int ITEM_TYPE_NORMAL = 0x0;

    /*
     * table ids
     */
    public static final int TABID_RECOMMEND = 1;
    /**
     * Top-level tabs use 1 to 5, with CAT at 3 and RANK at 2 despite the declaration order;
     * sub-tabs use 101 to 111 and the search list uses 42, so none of these ranges overlap.
     */
    public static final int TABID_CAT = 3;
    public static final int TABID_RANK = 2;
    public static final int TABID_SEARCH = 4;
    public static final int TABID_MANAGE = 5;
    public static final int TABID_SEARCH_LIST = 42;
    public static final int TABID_RECOMMEND_EDITOR = 101;
    public static final int TABID_RECOMMEND_LATEST = 102;
    public static final int TABID_RECOMMEND_HOT = 103;
    public static final int TABID_RANK_ALL = 104;
    public static final int TABID_RANK_APP = 105;
    public static final int TABID_RANK_GAME = 106;
    public static final int TABID_CAT_APP = 107;
    public static final int TABID_CAT_GAME = 108;
    public static final int TABID_CAT_NECESSARY = 109;
    public static final int TABID_MANAGE_LOCAL = 110;
    public static final int TABID_MANAGE_DOWNLOAD = 111;

    /*
     * tab types
     */
    public static final int TYPE_CHANNEL_NORMAL = 0;
    public static final int TYPE_CHANNEL_SPEC = 1;

    /*
     * request code to app info
     */
    public static final int QUERY_CHANNEL_RECOMM = 0;
    /**
     * QUERY_CHANNEL_* values run from 0 to 4 and overlap both TYPE_CHANNEL_* and TYPE_SEARCH_*, so
     * what a number means depends on the extra or field it is stored in.
     */
    public static final int QUERY_CHANNEL_RELATION = 1;
    public static final int QUERY_CHANNEL_NORMAL = 2;
    public static final int QUERY_CHANNEL_SEARCH = 3;
    public static final int QUERY_CHANNEL_NOTIFY = 4;
    public static final int TYPE_SEARCH_HOT_WORD = 0;
    public static final int TYPE_SEARCH_KEYWORD = 1;

    /* cache id whose response should be saved */
    public static final int CACHE_ID_APP_LIST = 1000;

    /* dialog id */
    public static final int DIALOG_WAITING = 3000;
    public static final int DIALOG_CLIENT_UPDATE = 3001;

    /* result code for network retry */
    public static final int RESULT_CODE_NETWORK_RETRY = 2001;

    /* download tool */
    public static final int DOWNLOAD_TOOL_XUNLEI = 0;
    /**
     * Download tool choices run from 0 to 2, with SELECT as a third option beside the two named
     * tools.
     */
    public static final int DOWNLOAD_TOOL_DEFAULT = 1;
    public static final int DOWNLOAD_TOOL_SELECT = 2;

    public static final int DOWNLOAD_APP_MAX = 50;

    /**
     * Evaluated when the class first loads, from the package that Constants itself belongs to,
     * giving com.sohu.store; since it is not a compile-time constant, readers fetch it at run time
     * and it follows the class if the package is renamed.
     */
    public static final String PACKAGE_NAME = Constants.class.getPackage().getName();

    /**
     * Must equal FUNC_GUIDE_ARRAY.length, which is 14; adding or removing a tip without updating
     * this count puts the two out of step.
     */
    public static final int FUNC_GUIDE_NUM = 14;

    /**
     * Fourteen user-facing tip strings in Chinese, indexed 0 to 13.
     */
    public static final String[] FUNC_GUIDE_ARRAY = {
            "想要更快的下载速度吗，试试迅雷下载吧~",
            "手机空间不够用了吗，试试应用搬家功能吧~",
            "想省流量吗，“更多”中可以设置省流量无图浏览哟~",
            "安装包太占空间吗？可以设置安装完成后自动删除安装包哇~",
            "点击“更多”中的“反馈”，随时反馈建议或意见给我们哟~",
            "遇到不错的应用想以后再下载，可以先收藏哦~",
            "手机中的应用太多了吗，试试卸载管理吧~",
            "空间又满了吗，去安装包管理中删除不用的安装包吧~",
            "下载的应用很喜欢吧，去应用评论中发表一下评论吧~",
            "遇到喜欢的应用，记得分享给好友哟~",
            "一个一个更新太麻烦吗，可以一键全部更新了哟~",
            "亲，安装包可以批量删除了哦~",
            "安装包管理与卸载管理都可按照名称、大小、时间排序了哦~",
            "想知道大家对应用的评价吗，去应用评论看看吧~" };
}
