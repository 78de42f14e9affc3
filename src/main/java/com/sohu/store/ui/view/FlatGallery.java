/*
 * Horizontally scrolling strip that builds one view per adapter item inside a single horizontal
 * LinearLayout, without recycling. setAdapter and the observer's onChanged set mDataChanged and
 * request a layout, and the next onLayout rebuilds every item through layout(); onInvalidated
 * clears the strip. Each item carries its position as a tag, which the shared click listener hands
 * to OnItemClickListener. Scroll changes and layout passes report the scroll offset and the
 * strip's measured width to OnScrollChangeListener. The observer is unregistered on detach and
 * registered again on attach.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.sohu.store.R;

import java.util.ArrayList;

/**
 * @ClassName: FlatGallery
 *
 */
public class FlatGallery extends HorizontalScrollView {

    
    public interface OnItemClickListener {
        void onItemClick(final FlatGallery gallery, final View view, final int position);
    }
    
    public interface OnScrollChangeListener {
        public void onScrollChanged(int position, int width);
    }
   
    /**
     * Last horizontal scroll offset, passed to OnScrollChangeListener together with
     * mMeasuredWidth.
     */
    private int mScroll;
    private float mLastMotionX;
    private float mLastMotionY;
    private int mMeasuredWidth;
    private OnItemClickListener mOnItemClicked;
    private OnScrollChangeListener mOnScrollChangeListener;
   
    private LinearLayout mLayout;
    private BaseAdapter mAdapter;
    private Context mContext;
    private ArrayList<View> mViewList;
    /**
     * Set by setAdapter and onChanged and cleared at the end of layout(). While it is true, each
     * onLayout rebuilds the items.
     */
    private boolean mDataChanged = false;
    
    /**
     * Margin in pixels placed before every item and after the last one. It comes from the first
     * FlatGallery styleable attribute or from setSpacing, and takes effect only at the next
     * rebuild.
     */
    private int mSpacing;
   
    private OnClickListener mOnClickListener = new OnClickListener() {
        
        @Override
        public void onClick(final View v) {
            final Object position = v.getTag();
            // Views without an Integer tag are ignored. layout() tags each item with its adapter
            // position.
            if ((position != null) && (position instanceof Integer)) {
                if (mOnItemClicked != null) {
                    mOnItemClicked.onItemClick(FlatGallery.this, v, (Integer) position);
                }
            }
        }
        
    };
    
    private DataSetObserver mDataObserver = new DataSetObserver() {

        @Override
        public void onChanged() {
            // Uses the same monitor as the synchronized reset, so the flag is not set while views
            // are being cleared.
            synchronized (FlatGallery.this) {
                mDataChanged = true;
            }
            invalidate();
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            // Invalidation drops all item views without rebuilding them, and mDataChanged keeps
            // its value.
            reset();
            invalidate();
            requestLayout();
        }

    };
    
    public FlatGallery(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        mContext = context;
        mViewList = new ArrayList<View>();
        
        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                R.styleable.FlatGallery);
        mSpacing = typeArray.getDimensionPixelOffset(0, 0);
        typeArray.recycle();

        init();
    }

    public FlatGallery(final Context context) {
        this(context, null);
    }

    public FlatGallery(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    private void init() {
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        mLayout = new LinearLayout(mContext);
        mLayout.setLayoutParams(params);
        mLayout.setOrientation(LinearLayout.HORIZONTAL);
        addView(mLayout);
    }

    public int getCount() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }

    private synchronized void reset() {
        mViewList.clear();
        mLayout.removeAllViewsInLayout();
        requestLayout();
    }

    /**
     * Registers the observer again, as a detach unregistered it.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (mAdapter != null) {
            try {
                mAdapter.registerDataSetObserver(mDataObserver);
            } catch (IllegalStateException e) {
                // setAdapter registered it while the gallery was detached.
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mDataObserver);
        }
    }

    public void setAdapter(final BaseAdapter adapter) {
        try {
            // If the old adapter no longer holds the observer, for example after a detach,
            // unregistering throws IllegalStateException. The exception is absorbed and the new
            // adapter still replaces the old one.
            if (mAdapter != null) {
                mAdapter.unregisterDataSetObserver(mDataObserver);
            }
        }catch(IllegalStateException e){
            mAdapter = null;
        }
        // The new adapter must not be null, since the observer is registered on it right away. The
        // flag and reset then leave the strip empty until the next layout pass rebuilds it.
        mAdapter = adapter;
        mAdapter.registerDataSetObserver(mDataObserver);
        mDataChanged = true;
        reset();
    }
    
    public BaseAdapter getAdapter() {
        return mAdapter;
    }
    
    public void setOnItemClickListener(final OnItemClickListener OnItemClicked) {
        mOnItemClicked = OnItemClicked;
    }
    
    public void setOnScrollChangeListener(OnScrollChangeListener l){
        mOnScrollChangeListener = l;
    }
    
    public void setSpacing(final int spacing) {
        mSpacing = spacing;
    }
    
    @Override
    protected void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        mScroll = l;
        if(mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChanged(mScroll, mMeasuredWidth);
        }
    }

    /**
     * A layout pass rebuilds all items from the adapter when its data changed or a new adapter
     * was set, then reports the current scroll.
     */
    @Override
    protected void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        if (mDataChanged) {
            layout();
        }
        if (mOnScrollChangeListener != null) {
            mOnScrollChangeListener.onScrollChanged(mScroll, mMeasuredWidth);
        }
    }

    /**
     * Rebuilds the given gallery at once, whether or not its data changed.
     */
    public static void onLayout(FlatGallery flatGallery) {
        flatGallery.layout();
    }

    
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch(ev.getAction()){
            case MotionEvent.ACTION_DOWN:
                mLastMotionX = ev.getX();
                mLastMotionY = ev.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                // 水平方向滑动时不让父容器拦截触摸事件
                if(Math.abs(ev.getY() - mLastMotionY) / Math.abs(ev.getX() - mLastMotionX) < 0.577){
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            
            default:
                ;
        }
        return super.onTouchEvent(ev);
    }
    
    private void layout() {
        if (mAdapter == null) {
            return;
        }
        // All old views are dropped, and getView gets no convertView or parent, so each rebuild
        // creates every item anew.
        reset();
        final int size = getCount();
        for (int position = 0; position < size; position++) {
            View child = mAdapter.getView(position, null, null); 
            child.setTag(position);
            final ViewGroup.LayoutParams childParams = child.getLayoutParams();
            LinearLayout.LayoutParams params = null;
            if(childParams == null){
                params = new LinearLayout.LayoutParams(
                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Every item gets the spacing on its left, and the last item also on its right.
                // Example: three items with spacing 10 give 40 px of gaps.
                params.leftMargin = mSpacing;
            }else{
                // Copying the child's params keeps its width and height while the margins are
                // added.
                params = new LinearLayout.LayoutParams(childParams);
                params.leftMargin = mSpacing;				
            }
            
            if (position == size - 1) {
                params.rightMargin = mSpacing;
                mLayout.addView(child, position, params);
            } else {
                mLayout.addView(child, position, params);
            }
            child.measure(child.getMeasuredWidth(), child.getMeasuredHeight());
            child.setOnClickListener(mOnClickListener);
            mViewList.add(child);
        }
        // The strip is measured and laid out directly, so mMeasuredWidth, which the scroll
        // listener receives, holds the new content width in this same pass.
        mLayout.measure(mLayout.getMeasuredWidth(), mLayout.getMeasuredHeight());
        mMeasuredWidth = mLayout.getMeasuredWidth();
        mLayout.layout(0, 0, mMeasuredWidth, mLayout.getMeasuredHeight());
        mLayout.requestLayout();
        mDataChanged = false;
    }

}
