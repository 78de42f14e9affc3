/*
 * Horizontal scroll view whose touch scrolling can be switched off at run time: setScrollState
 * stores a Scroll value, and onTouchEvent checks it on each touch event.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.HorizontalScrollView;

/**
 * @ClassName: ControlledHorizontalScrollView
 * @Description: 可根据状态控制滚动
 *
 */
public class ControlledHorizontalScrollView extends HorizontalScrollView {
    
    public static enum Scroll {
        SLIDEABLE(),DISLIDEABLE();
    }
    
    public Scroll mScrllState = Scroll.SLIDEABLE;
    
    public ControlledHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ControlledHorizontalScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public ControlledHorizontalScrollView(Context context) {
        this(context, null);
    }
    
    public void setScrollState(Scroll state){
        mScrllState = state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // While the state is DISLIDEABLE, returning false leaves the event unhandled, so the view
        // does not scroll by touch. SLIDEABLE keeps the normal handling.
        return mScrllState == Scroll.DISLIDEABLE ? false : super.onTouchEvent(ev);
    }

}
