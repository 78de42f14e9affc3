/*
 * LinearLayout that, each time a child is measured with margins, gives it 20 dp left and right
 * margins and a background chosen by its position: single, top, middle or bottom. DENSITY is read
 * once in the constructor and converts dp to pixels.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.sohu.store.R;

/**
 * @ClassName: FrameLayout
 *
 */
public class FrameLayout extends LinearLayout{
    private final float DENSITY;
    public FrameLayout(Context context) {
        this(context, null);
    }

    
    public FrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        DENSITY = context.getResources().getDisplayMetrics().density;
    }
    
    @Override
    protected void measureChildWithMargins(View child, int parentWidthMeasureSpec,
            int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        
        int index = indexOfChild(child);
        
        LinearLayout.LayoutParams lp = null;
        if(child.getLayoutParams() != null){
            lp = (LayoutParams) child.getLayoutParams();
        }else{
            lp = new LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        // Adding 0.5 before truncating rounds to the nearest pixel. Example: density 1.5 gives
        // 30.5, so 30 px; density 2.0 gives 40 px.
        lp.leftMargin = (int) (DENSITY * 20 + 0.5);
        lp.rightMargin = (int) (DENSITY * 20 + 0.5);
        // Writing the params back stores the margins on the child, so they apply when the
        // superclass reads them below.
        child.setLayoutParams(lp);
        
        // 按子项位置设置对应的背景
        if(index == 0){
            if(getChildCount() == 1){
                child.setBackgroundResource(R.drawable.frame_layout_single_selector);
            }else{
                child.setBackgroundResource(R.drawable.frame_layout_top_selector);
            }
        }else if((index == (getChildCount() - 1))){
            child.setBackgroundResource(R.drawable.frame_layout_bottom_selector);
        }else{
            child.setBackgroundResource(R.drawable.frame_layout_mid_selector);
        }
        
        super.measureChildWithMargins(child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        
    }
    
    @Override
    protected void measureChild(View child, int parentWidthMeasureSpec, int parentHeightMeasureSpec) {
        
        indexOfChild(child);
        
        super.measureChild(child, parentWidthMeasureSpec, parentHeightMeasureSpec);
    }
}
