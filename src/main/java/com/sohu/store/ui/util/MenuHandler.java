/*
 * Adds and handles four option menu entries: settings, feedback, about and exit. It works for both
 * the system options menu and custom menu views whose ids use the same constants. Because
 * Menu.FIRST is 1, these ids equal the 1 to 4 that NewMenuHandler assigns to its menu views. The
 * static methods hold no state.
 */
package com.sohu.store.ui.util;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.sohu.store.R;
import com.sohu.store.ui.AboutActivity;
import com.sohu.store.ui.FeedbackActivity;
import com.sohu.store.ui.MainActivity;
import com.sohu.store.ui.SettingActivity;
import com.sohu.store.util.GlobalUtil;

public class MenuHandler {

    /**
     * The items are added in this id order, all in group 0 with order 0.
     */
    public static final int MI_SETTING = Menu.FIRST;
    public static final int MI_FEEDBACK = Menu.FIRST + 1;
    public static final int MI_ABOUT = Menu.FIRST + 2;
    public static final int MI_EXIT = Menu.FIRST + 3;

    public static boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MI_SETTING, 0, R.string.menu_setting)
            .setIcon(R.drawable.ic_menu_setting);

        menu.add(0, MI_FEEDBACK, 0, R.string.menu_feedback)
            .setIcon(R.drawable.ic_menu_feedback);

        menu.add(0, MI_ABOUT, 0, R.string.menu_about)
            .setIcon(R.drawable.ic_menu_about);

        menu.add(0, MI_EXIT, 0, R.string.menu_exit)
            .setIcon(R.drawable.ic_menu_exit);

        // Returning true lets the menu be shown.
        return true;
    }

    public static boolean onOptionsItemSelected(Activity activity, MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case MI_SETTING: {
                GlobalUtil.startActivity(activity, SettingActivity.class);
                break;
            }
            case MI_FEEDBACK: {
                GlobalUtil.startActivity(activity, FeedbackActivity.class);
                break;
            }
            case MI_ABOUT: {
                GlobalUtil.startActivity(activity, AboutActivity.class);
                break;
            }
            // MainActivity simply finishes. Any other activity relaunches MainActivity with
            // CLEAR_TOP, which removes the activities above an existing MainActivity in the task,
            // and passes extra_exit=true.
            case MI_EXIT:
                if (activity instanceof MainActivity) {
                    activity.finish();
                } else {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_exit", true);
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }

        // Returns true for every id, unknown ones included, so selections are always reported as
        // consumed.
        return true;
    }
    
    /**
     * Same routing as onOptionsItemSelected, keyed on the clicked view's id. Views must carry the
     * MI_* ids for any branch to match.
     */
    public static boolean onNewMenuSelected(Activity activity, View view) {
        int id = view.getId();
        switch (id) {
            case MI_SETTING: {
                GlobalUtil.startActivity(activity, SettingActivity.class);
                break;
            }
            case MI_FEEDBACK: {
                GlobalUtil.startActivity(activity, FeedbackActivity.class);
                break;
            }
            case MI_ABOUT: {
                GlobalUtil.startActivity(activity, AboutActivity.class);
                break;
            }
            case MI_EXIT:
                if (activity instanceof MainActivity) {
                    activity.finish();
                } else {
                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_exit", true);
                    activity.startActivity(intent);
                }
                break;
            default:
                break;
        }

        return true;
    }
    
}
