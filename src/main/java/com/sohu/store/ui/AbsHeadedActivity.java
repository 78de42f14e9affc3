/*
 * Adds a title bar to the base activity. setupViews finds the title text and left button after the
 * base views and sends button clicks to onTitleLeftButtonClick, which does nothing unless
 * overridden.
 */
package com.sohu.store.ui;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sohu.store.R;

/**
 * 带标题的Activity基类
 * 
 */
public abstract class AbsHeadedActivity extends AbsEnhanceActivity {
    protected TextView mTitleTextView;
    protected ImageButton mTitleLeftButton;

    @Override
    protected void setupViews() {
        super.setupViews();

        mTitleTextView = (TextView) findViewById(android.R.id.title);
        mTitleLeftButton = (ImageButton) findViewById(R.id.title_left_button);
        // The layout must contain title_left_button, since the listener is set without a null
        // check.
        mTitleLeftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTitleLeftButtonClick(v);
            }
        });
    }

    protected void onTitleLeftButtonClick(View v) {

    }
}
