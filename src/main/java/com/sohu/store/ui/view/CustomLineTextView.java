/*
 * TextView that reports, after each measure, how its laid-out line count compares with the last
 * value given to setMaxLines. The overridden setMaxLines records the limit, onMeasure compares the
 * layout's line count with it, and a registered OnLineCountObsever receives the result.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 能够捕捉到行数变化的TextView
 * 
 */
public class CustomLineTextView extends TextView {
    
    /**
     * Sentinel for no limit: while the recorded limit equals it, onMeasure sends no callback.
     */
    public static final int MAX_LINE = Integer.MAX_VALUE;
    
    private int mCommitMaxLine;
    
    private OnLineCountObsever mLineObsever;
    
    public interface OnLineCountObsever{
        void onLineBeyondLimit(TextView target,int linecount);
        void onLineinLimit(TextView target,int linecount);
    }
    
    public CustomLineTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCommitMaxLine = MAX_LINE;
    }
    
    public CustomLineTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // A nonzero value here was stored by setMaxLines while the superclass constructor ran, and
        // it is kept. Otherwise the limit falls back to MAX_LINE.
        if (mCommitMaxLine == 0) {
            mCommitMaxLine = MAX_LINE;
        }
    }
    
    public CustomLineTextView(Context context) {
        super(context);
        if (mCommitMaxLine == 0) {
            mCommitMaxLine = MAX_LINE;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //捕捉到内部line的变化 如果限制了减少行数需要重新绘制
        int linecount = getLayout().getLineCount();
        if(mLineObsever != null){
            // Example: after setMaxLines(3), a five-line layout calls onLineBeyondLimit with 5 and
            // redraws, and a two-line layout calls onLineinLimit with 2.
            if(linecount > mCommitMaxLine){
                mLineObsever.onLineBeyondLimit(this, linecount);
                invalidate();
            }else if(mCommitMaxLine != MAX_LINE){
                mLineObsever.onLineinLimit(this, linecount);
            }
        }
    }
    
    @Override
    public void setMaxLines(int maxlines) {
        super.setMaxLines(maxlines);
        mCommitMaxLine = maxlines;
    }
    
    public void setOnLineCountObsever(OnLineCountObsever obsever){
        mLineObsever = obsever;
    }

}
