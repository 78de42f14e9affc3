/*
 * Static helpers used across the app: logging gated by build flags, toasts with an optional icon,
 * version lookups through the package manager, and intents that open the detail and list screens
 * or the system installer and uninstaller. The detail and list screens share one set of tab extras
 * written by putTabExtras. Install and uninstall start the system screen and then broadcast a copy
 * of the same intent inside this app, so the app's own receiver sees the package, version and file
 * involved. It also holds small checks for media state, keyboard hiding, dialog dismissal and
 * email or phone text.
 */
package com.sohu.store.util;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.model.App;
import com.sohu.store.ui.AppDetailActivity;
import com.sohu.store.ui.AppListActivity;

import java.util.regex.Pattern;

/**
 * Logging, toasts, version lookups and the intents that start the app's own screens, the installer
 * and the uninstaller.
 */
public final class GlobalUtil {

    private static final Pattern EMAIL = Pattern.compile("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+");
    /**
     * An optional plus, then 7 to 15 digits or hyphens in all: "+0123456789" passes, "12-34" is
     * too short.
     */
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9-]{7,15}");

    private GlobalUtil() {
    }

    public static void logV(String msg) {
        // Verbose and debug output depend on Constants flags; warnings and errors are always
        // written.
        if (Constants.LOGV) {
            // String.valueOf turns a null message into the text "null".
            Log.v(Constants.TAG, String.valueOf(msg));
        }
    }

    public static void logD(String msg) {
        if (Constants.LOGD) {
            Log.d(Constants.TAG, String.valueOf(msg));
        }
    }

    public static void logW(String msg) {
        Log.w(Constants.TAG, String.valueOf(msg));
    }

    public static void logE(String msg, Throwable t) {
        Log.e(Constants.TAG, String.valueOf(msg), t);
    }

    /**
     * A toast with an icon beside its text (layout toast); icon may be null.
     */
    public static void newtoast(Context context, String text, Drawable icon, int duration) {
        // Inflated with no parent, since the Toast owns the view once setView is called.
        View view = LayoutInflater.from(context).inflate(R.layout.toast, null);
        ImageView iconView = (ImageView) view.findViewById(R.id.icon);
        if (icon != null) {
            iconView.setImageDrawable(icon);
        } else {
            iconView.setVisibility(View.GONE);
        }
        ((TextView) view.findViewById(R.id.message)).setText(text);
        // The toast is built on the application context, so it does not hold on to the caller's
        // context.
        Toast toast = new Toast(context.getApplicationContext());
        toast.setView(view);
        toast.setDuration(duration);
        toast.show();
    }

    public static void shortToast(Context context, int resId) {
        newtoast(context, context.getString(resId), null, Toast.LENGTH_SHORT);
    }

    public static void shortToast(Context context, int resId, Drawable icon) {
        newtoast(context, context.getString(resId), icon, Toast.LENGTH_SHORT);
    }

    public static void shortToast(Context context, String text, Drawable icon) {
        newtoast(context, text, icon, Toast.LENGTH_SHORT);
    }

    public static void longToast(Context context, int resId, Drawable icon) {
        newtoast(context, context.getString(resId), icon, Toast.LENGTH_LONG);
    }

    public static int getVersionCode(Context context) {
        // Both no-argument lookups ask about this app's own package.
        return getVersionCode(context, context.getPackageName());
    }

    /**
     * @return the installed version code, or -1 when the package is not installed
     */
    public static int getVersionCode(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName);
        return pi == null ? -1 : pi.versionCode;
    }

    public static String getVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    /**
     * @return the installed version name, or null when the package is not installed
     */
    public static String getVersionName(Context context, String packageName) {
        PackageInfo pi = getPackageInfo(context, packageName);
        return pi == null ? null : pi.versionName;
    }

    private static PackageInfo getPackageInfo(Context context, String packageName) {
        // A null name returns null without asking the package manager, so the callers give -1 or
        // null.
        if (packageName == null) {
            return null;
        }
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String formatVersionName(String versionName) {
        return versionName == null ? "" : versionName.trim();
    }

    public static void startActivity(Context context, Class<?> cls) {
        context.startActivity(new Intent(context, cls));
    }

    public static void startAppDetailActivity(Context context, App app, int oneTabId,
            String oneTabName, int twoTabId, String twoTabName, int menuId, String menuName,
            int queryChannel) {
        // Same screen with isCollectEnter false.
        startAppDetailActivity(context, app, oneTabId, oneTabName, twoTabId, twoTabName, menuId,
                menuName, queryChannel, false);
    }

    public static void startAppDetailActivity(Context context, App app, int oneTabId,
            String oneTabName, int twoTabId, String twoTabName, int menuId, String menuName,
            int queryChannel, boolean isCollectEnter) {
        Intent intent = new Intent(context, AppDetailActivity.class);
        putTabExtras(intent, app, oneTabId, oneTabName, twoTabId, twoTabName, menuId, menuName);
        intent.putExtra("extra_query_channel", queryChannel);
        intent.putExtra("extra_is_collect_enter", isCollectEnter);
        context.startActivity(intent);
    }

    /**
     * Opens the app list of a banner topic (topic_detail).
     */
    public static void startAppListActivity(Context context, App app, int oneTabId,
            String oneTabName, int twoTabId, String twoTabName, int menuId, String menuName) {
        Intent intent = new Intent(context, AppListActivity.class);
        putTabExtras(intent, app, oneTabId, oneTabName, twoTabId, twoTabName, menuId, menuName);
        intent.putExtra("extra_show_banner_list", true);
        intent.putExtra("extra_show_header", true);
        context.startActivity(intent);
    }

    private static void putTabExtras(Intent intent, App app, int oneTabId, String oneTabName,
            int twoTabId, String twoTabName, int menuId, String menuName) {
        // Extra keys shared by the detail and list screens, which read them back under these
        // names.
        intent.putExtra("extra_app", app);
        intent.putExtra("extra_onetabid", oneTabId);
        intent.putExtra("extra_onetabname", oneTabName);
        intent.putExtra("extra_twotabid", twoTabId);
        intent.putExtra("extra_twotabname", twoTabName);
        intent.putExtra("extra_menuid", menuId);
        intent.putExtra("extra_menuname", menuName);
    }

    /**
     * Starts the system installer and broadcasts the same intent, so that SohuReceiver remembers
     * which file installs which package.
     */
    public static void startApkInstallActivity(Context context, String packageName,
            int versionCode, Uri apkFileUri) {
        // ACTION_VIEW on an APK URI with this MIME type opens the system installer.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setDataAndType(apkFileUri, "application/vnd.android.package-archive");
        intent.putExtra("extra_package_name", packageName);
        intent.putExtra("extra_version_code", versionCode);
        // NEW_TASK lets a context that is not an Activity start the installer.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        // The copy keeps the action, data, type, extras and flags, and setPackage limits delivery
        // to receivers in this app.
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }

    /**
     * Asks SohuReceiver to install the downloaded file of a package record.
     */
    public static void startApkInstall(Context context,
            com.sohu.store.provider.PackageInfo packageInfo) {
        // The record's URI is the data, naming which row's downloaded file to install.
        Intent intent = new Intent(Constants.ACTION_SYNC_INSTALL, packageInfo.getUri());
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /**
     * Starts the system uninstaller and broadcasts the same intent, so that SohuReceiver knows
     * the version being removed.
     */
    public static void startUninstallActivity(Context context, String packageName,
            int versionCode) {
        // The "package:" scheme with the package name is the form the system uninstaller expects.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.putExtra("extra_version_code", versionCode);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        context.sendBroadcast(new Intent(intent).setPackage(context.getPackageName()));
    }

    public static void launchApp(Context context, String packageName, String appName) {
        try {
            // Null when the package has no launchable activity or is not installed; that case,
            // like a thrown exception, falls through to the error toast.
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return;
            }
        } catch (Exception e) {
            logE(e.getMessage(), e);
        }
        shortToast(context, R.string.toast_app_launch_error);
    }

    public static void enableReceiver(Context context, String className) {
        // DONT_KILL_APP keeps this app's process running while the component state changes.
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, className),
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
    }

    public static boolean isExternalMediaMounted() {
        // Only a read-write mount counts; a read-only or absent card gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        View focus = activity.getCurrentFocus();
        if (focus == null) {
            // With nothing focused, the decor view still supplies the window token.
            focus = activity.getWindow().getDecorView();
        }
        if (imm != null) {
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public static void safeDismissDialog(Activity activity, int dialogId) {
        try {
            // dismissDialog throws IllegalArgumentException for an id that was never shown; that
            // case is ignored.
            activity.dismissDialog(dialogId);
        } catch (IllegalArgumentException e) {
            // the dialog was never shown
        }
    }

    public static boolean isEmail(String text) {
        // Null text gives false rather than throwing.
        return text != null && EMAIL.matcher(text).matches();
    }

    public static boolean isPhoneNumber(String text) {
        return text != null && PHONE.matcher(text).matches();
    }
}
