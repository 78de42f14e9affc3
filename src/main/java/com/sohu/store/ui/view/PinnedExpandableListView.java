package com.sohu.store.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Expandable list that keeps the group of the first visible row drawn as a header at its top.
 * The header is worked out again on every draw, so it follows scrolling whatever scroll listener
 * the caller sets.
 */
public class PinnedExpandableListView extends ExpandableListView {

    /**
     * Header states: 0 hides it, 1 shows it at the top, 2 (last child of the group) lets the next
     * group row push it up.
     */
    public interface PinnedHeaderAdapter {
        int getPinnedHeaderState(int groupPosition, int childPosition);

        void configurePinnedHeader(View header, int groupPosition, int childPosition);
    }

    private PinnedHeaderAdapter mAdapter;
    private View mHeaderView;
    private boolean mHeaderVisible;
    private boolean mHeaderTouched;
    private View.OnClickListener mOnPinnedHeaderClickListener;

    public PinnedExpandableListView(Context context) {
        super(context);
    }

    public PinnedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PinnedExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        invalidate();
    }

    public void setOnPinnedHeaderClickListener(View.OnClickListener l) {
        mOnPinnedHeaderClickListener = l;
    }

    @Override
    public void setAdapter(ExpandableListAdapter adapter) {
        super.setAdapter(adapter);
        mAdapter = adapter instanceof PinnedHeaderAdapter ? (PinnedHeaderAdapter) adapter : null;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        configureHeaderView();
        if (mHeaderVisible) {
            canvas.save();
            canvas.translate(0, mHeaderView.getTop());
            mHeaderView.draw(canvas);
            canvas.restore();
        }
    }

    private void configureHeaderView() {
        mHeaderVisible = false;
        if (mHeaderView == null || mAdapter == null || getChildCount() == 0) {
            return;
        }
        long packed = getExpandableListPosition(getFirstVisiblePosition());
        int groupPosition = getPackedPositionGroup(packed);
        int childPosition = getPackedPositionChild(packed);
        if (groupPosition < 0) {
            return;
        }
        int state = mAdapter.getPinnedHeaderState(groupPosition, childPosition);
        if (state != 1 && state != 2) {
            return;
        }
        mAdapter.configurePinnedHeader(mHeaderView, groupPosition, childPosition);

        ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
        int heightSpec = getChildMeasureSpec(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
                0, lp != null ? lp.height : ViewGroup.LayoutParams.WRAP_CONTENT);
        mHeaderView.measure(MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY), heightSpec);
        int height = mHeaderView.getMeasuredHeight();
        int top = 0;
        if (state == 2) {
            // The first visible row is the group's last child; the next group row starts at its
            // bottom and pushes the header up.
            int bottom = getChildAt(0).getBottom();
            if (bottom < height) {
                top = bottom - height;
            }
        }
        mHeaderView.layout(0, top, getWidth(), top + height);
        mHeaderVisible = true;
    }

    /**
     * A tap that starts and ends on the drawn header goes to the header click listener instead of
     * the row beneath it.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if ((mHeaderVisible || mHeaderTouched) && mOnPinnedHeaderClickListener != null) {
            boolean inHeader = ev.getY() >= mHeaderView.getTop() && ev.getY() < mHeaderView.getBottom();
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mHeaderTouched = inHeader;
                    break;
                case MotionEvent.ACTION_UP:
                    if (mHeaderTouched) {
                        mHeaderTouched = false;
                        if (inHeader) {
                            mOnPinnedHeaderClickListener.onClick(mHeaderView);
                        }
                        return true;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (mHeaderTouched) {
                        mHeaderTouched = false;
                        return true;
                    }
                    break;
                default:
                    break;
            }
            if (mHeaderTouched) {
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }
}
