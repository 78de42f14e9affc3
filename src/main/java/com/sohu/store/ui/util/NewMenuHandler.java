/*
 * Drives a custom in-layout menu: a FrameLayout holding four ImageViews for settings, feedback,
 * about and exit. onCreateOptionsMenu rewires those views to the ids 1 to 4 and to one shared
 * click listener. That listener opens activities, an about dialog or an exit confirmation.
 * showMenu and menuExit toggle the frame's visibility with animations, and recycle drops the held
 * activity and layout.
 */
package com.sohu.store.ui.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.sohu.store.R;
import com.sohu.store.ui.FeedbackActivity;
import com.sohu.store.ui.MainActivity;
import com.sohu.store.ui.SettingActivity;
import com.sohu.store.ui.dialog.AboutDialog;
import com.sohu.store.ui.dialog.WarnDialog;

public class NewMenuHandler {
    
    private static final int MENU_SETTINGS = 1;
    private static final int MENU_FEED_BACK = 2;
    private static final int MENU_ABOUT = 3;
    private static final int MENU_BACK = 4;
    
    /**
     * The public MI_* values equal the private MENU_* ids, which are the ids written onto the
     * views.
     */
    public static final int MI_SETTING = MENU_SETTINGS;
    public static final int MI_FEEDBACK = MENU_FEED_BACK;
    public static final int MI_ABOUT = MENU_ABOUT;
    public static final int MI_EXIT = MENU_BACK;
    
    private Activity mActivity;

    private FrameLayout mMenu;
    
    /**
     * Holds whichever handler was built last.
     */
    private static NewMenuHandler sInstance = null;

    public NewMenuHandler(Activity activity, FrameLayout location) {
        mActivity = activity;
        mMenu = location;
    }

    /**
     * Every call builds a new handler and replaces sInstance, so earlier handlers are not reused.
     */
    public static NewMenuHandler getInstance(Activity activity, FrameLayout location) {
        sInstance = new NewMenuHandler(activity, location);
        return sInstance;
    }

    /**
     * Clears both references and requests a garbage collection. After this, only menuExit and
     * showMenu check for a null mMenu. The other members still expect the references to be set.
     */
    public void recycle() {
        mActivity = null;
        mMenu = null;
        System.gc();
    }

    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
            // The ids switched on here are the ones assigned in onCreateOptionsMenu, not the
            // layout resource ids.
            int id = v.getId();
            switch (id) {
                case MENU_SETTINGS:
                    mActivity.startActivity(new Intent(mActivity, SettingActivity.class));
                    break;
                case MENU_FEED_BACK:
                    mActivity.startActivity(new Intent(mActivity, FeedbackActivity.class));
                    break;
                case MENU_ABOUT:
                    menuAboutHandle(mActivity);
                    break;
                case MENU_BACK:
                    menuBackHandle();
                    break;
                default:
                    break;
            }
            
        }
    };

    /**
     * Must run once per layout before any clicks. It finds each view by resource id and then
     * overwrites that id with 1 to 4, so a second call would no longer find the views.
     */
    public boolean onCreateOptionsMenu() {

        ImageView menuSettings = (ImageView) mMenu.findViewById(R.id.menu_settings);
        menuSettings.setId(MENU_SETTINGS);
        menuSettings.setOnClickListener(mMenuClickListener);
        
        ImageView menuFeedback = (ImageView) mMenu.findViewById(R.id.menu_feedback);
        menuFeedback.setId(MENU_FEED_BACK);
        menuFeedback.setOnClickListener(mMenuClickListener);
        
        ImageView menuAbout = (ImageView) mMenu.findViewById(R.id.menu_about);
        menuAbout.setId(MENU_ABOUT);
        menuAbout.setOnClickListener(mMenuClickListener);
        
        ImageView menuExit = (ImageView) mMenu.findViewById(R.id.menu_exit);
        menuExit.setId(MENU_BACK);
        menuExit.setOnClickListener(mMenuClickListener);
        
        return true;
    }
    
    
    
    public void menuExit() {
        if (mMenu != null) {
            // The slide animation starts and the frame is set to GONE right away.
            Animation animation = AnimationUtils.loadAnimation(mActivity, R.anim.slide_top_to_bottom);
            mMenu.startAnimation(animation);
            mMenu.setVisibility(View.GONE);
        }
    }
    
    public void showMenu() {
        if (mMenu != null) {
            mMenu.setVisibility(View.VISIBLE);
            // This runs the layout animation on the frame's children if one is set on the layout.
            mMenu.startLayoutAnimation();
        }
    }
        
    /**
     * Unlike showMenu and menuExit, this does not check for a null mMenu, so it needs a handler
     * that has not been recycled.
     */
    public void setVisibility(int visibility) {
        mMenu.setVisibility(visibility);
    }
    
    public int getVisibility() {
        return mMenu.getVisibility();
    }
    
    /**
     * Asks for confirmation before exiting, with the app name put into the message format. On
     * confirm, MainActivity finishes itself. Any other activity sends MainActivity a CLEAR_TOP
     * intent with extra_exit=true, as MenuHandler does.
     */
    public void menuBackHandle() {
        WarnDialog warnDialog = new WarnDialog(mActivity);
        warnDialog.setIcon(R.drawable.ic_dialog_question);
        warnDialog.setTitle(R.string.dialog_exit_title);
        String appName = mActivity.getString(R.string.app_name);
        warnDialog.setMessage(mActivity.getString(R.string.dialog_exit_message, appName));
        warnDialog.setPositiveButton(R.string.btn_exit, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (mActivity instanceof MainActivity) {
                    mActivity.finish();
                } else {
                    Intent intent = new Intent(mActivity, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("extra_exit", true);
                    mActivity.startActivity(intent);
                }
            }
        });
        warnDialog.setNegativeButton(R.string.btn_cancel, null);
        warnDialog.show();
    }
    
    public static void menuAboutHandle(Context context) {
        AboutDialog aboutDialog = new AboutDialog(context);
        aboutDialog.setTitle(R.string.menu_about);
        aboutDialog.setIcon(R.drawable.ic_launcher);
        aboutDialog.setAppName(R.string.app_name);
        aboutDialog.show();
    }
    
    /**
     * Returns a new Rect each call, filled with the frame's visible area in global screen
     * coordinates.
     */
    public Rect getMenuRectPos() {
        Rect mRect = new Rect();
        mMenu.getGlobalVisibleRect(mRect);
        return mRect;
    }
    
}
