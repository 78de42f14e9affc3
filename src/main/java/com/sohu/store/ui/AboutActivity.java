package com.sohu.store.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.sohu.store.ui.dialog.AboutDialog;

/**
 * The about panel as a screen of its own. AboutDialog inflates dialog_about and fills it with its
 * default title, icon, name and version; the filled view is then moved into this activity.
 */
public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AboutDialog dialog = new AboutDialog(this);
        // create() runs the dialog's onCreate without showing it.
        dialog.create();
        ViewGroup content = (ViewGroup) dialog.findViewById(android.R.id.content);
        View about = content.getChildAt(0);
        content.removeView(about);
        setContentView(about);
    }
}
