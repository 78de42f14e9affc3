package com.sohu.store.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Scroller;

import com.sohu.store.R;

/**
 * Cursor bar under a row of equal-width tabs. The width is split into pointCount slots; the
 * cursor drawable fills the slot of the current point. Points are 1-based.
 */
public class HorizonScrollBar extends View {

    private static final int ANIMATION_TIME = 400;

    private int mPointCount;
    private int mCurrentPoint;
    private Drawable mScrollDrawable;
    private Scroller mScroller;

    public HorizonScrollBar(Context context) {
        this(context, null, 0);
    }

    public HorizonScrollBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizonScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.HorizonScrollBar);
        mPointCount = typeArray.getInt(R.styleable.HorizonScrollBar_pointCount, 0);
        mCurrentPoint = typeArray.getInt(R.styleable.HorizonScrollBar_currentPoint, 1);
        typeArray.recycle();

        // Callers that never set a cursor (HorizonScrollTabWidget) get this one.
        mScrollDrawable = getResources().getDrawable(R.drawable.scroll_bar);
        mScroller = new Scroller(context);
    }

    public void setScrollDrawable(int resId) {
        mScrollDrawable = getResources().getDrawable(resId);
        invalidate();
    }

    public void setScrollPointCount(int count) {
        mPointCount = count;
        invalidate();
    }

    /**
     * Jumps to the point without animation, stopping a running one.
     */
    public void setCurrentScrollPoint(int point) {
        mScroller.abortAnimation();
        mCurrentPoint = point;
        invalidate();
    }

    /**
     * Slides the cursor from where it is drawn now to the point. A point outside 1..count is
     * ignored. Before the first layout (width 0) the cursor just jumps.
     */
    public void scrollToPoint(int point) {
        if (point < 1 || point > mPointCount) {
            return;
        }
        int fromX = mScroller.isFinished() ? getPointLeft(mCurrentPoint) : mScroller.getCurrX();
        mScroller.abortAnimation();
        mCurrentPoint = point;
        if (getWidth() > 0) {
            mScroller.startScroll(fromX, 0, getPointLeft(point) - fromX, 0, ANIMATION_TIME);
        }
        invalidate();
    }

    private int getPointLeft(int point) {
        return mPointCount > 0 ? (point - 1) * getWidth() / mPointCount : 0;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mPointCount <= 0 || mScrollDrawable == null) {
            return;
        }
        int left;
        if (mScroller.computeScrollOffset()) {
            left = mScroller.getCurrX();
            // Keeps drawing frames until the cursor lands.
            invalidate();
        } else {
            left = getPointLeft(mCurrentPoint);
        }
        mScrollDrawable.setBounds(left, 0, left + getWidth() / mPointCount, getHeight());
        mScrollDrawable.draw(canvas);
    }

    public interface OnScrollListener {
        void onScrollStart(int startPosition);

        void onScrollEnd(int endPosition);
    }
}
