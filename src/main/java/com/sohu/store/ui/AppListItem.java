/*
 * A RelativeLayout list row that inflates the app item layout, or a given layout, into itself and
 * keeps the operation button, whose position decides which touches the row consumes.
 */
package com.sohu.store.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.store.R;

/**
 * Customized list item layout.
 *
 */
public class AppListItem extends RelativeLayout {

    private View mOperationView;

    private ImageView mStatusImage;

    private TextView mStatusText;

    public AppListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppListItem(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.list_item_app, this);
        mOperationView = findViewById(R.id.operation_button);
        mStatusImage = (ImageView) findViewById(R.id.operation_status_icon);
        mStatusText = (TextView) findViewById(R.id.operation_status_text);
    }

    public AppListItem(Context context, int layout) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(layout, this);
        mOperationView = findViewById(R.id.operation_button);
        mStatusImage = (ImageView) findViewById(R.id.operation_status_icon);
        mStatusText = (TextView) findViewById(R.id.operation_status_text);
    }

    /**
     * Touches left of the button's hit rectangle make the row non-focusable and non-clickable and
     * return false, so the event is not consumed; touches at or right of its left edge restore
     * both and consume it. Example: with the button's left edge at 300, a touch at x 120 is passed
     * on.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean handle = true;
        float x = ev.getX();
        Rect frame = new Rect();
        mOperationView.getHitRect(frame);
        if (x < frame.left) {
            setFocusable(false);
            setClickable(false);
            handle = false;
        } else {
            setFocusable(true);
            setClickable(true);
            handle = true;
        }
        return handle;
    }

}
