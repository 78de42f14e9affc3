/*
 * Progress bar that paints up to three captions over its bar: a centered main text, a left text
 * and a right text, all drawn with one Paint. Setters change the text or paint under the object's
 * lock and request a redraw with postInvalidate. onDraw draws under the same lock, after the bar
 * itself. onSizeChanged sizes the progress drawables and insets only the progress layer by a left
 * padding.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.sohu.store.R;
import com.sohu.store.util.StringUtil;

public class TextProgressBar extends ProgressBar {

    private String mText;
    private int mTextColor;
    private float mTextSize;
    
    private String mLeftText;
    private String mRightText;

    /**
     * All three texts share this Paint, so color and size changes apply to each. The Rects are
     * reused by every draw rather than allocated per frame.
     */
    private Paint mPaint;
    private Rect mBounds;
    private Rect mLeftBounds;
    private Rect mRightBounds;
    
    private int mLeftDrawPadding = 0;

    public TextProgressBar(Context context) {
        this(context, null, 0);
    }

    public TextProgressBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.TextProgressBar);
        mText = StringUtil.makeSafe(typeArray.getString(0));
        mTextColor = typeArray.getColor(1, 0xff000000);
        // The default size of 16 is in pixels, since getDimension returns pixel values. The
        // padding is truncated to whole pixels.
        mTextSize = typeArray.getDimension(2, 16);
        mLeftDrawPadding = (int)typeArray.getDimension(3, 0);
        typeArray.recycle();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setColor(mTextColor);
        mPaint.setTextSize(mTextSize);
        
        mBounds = new Rect();
        mLeftBounds = new Rect();
        mRightBounds = new Rect();
    }
    
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Drawable bounds are the view size minus padding; a width of 200 with 10 px padding on
        // each side gives 180.
        int paddingWidth =  w - getPaddingRight() - getPaddingLeft();
        int paddingHeight = h-getPaddingBottom()-getPaddingTop();
        if(getIndeterminateDrawable() != null){
            getIndeterminateDrawable().setBounds(0, 0, paddingWidth, paddingHeight);
        }
        if(getProgressDrawable() != null){
            getProgressDrawable().setBounds(0, 0, paddingWidth, paddingHeight);

            // The progress drawable is cast to LayerDrawable. Its progress layer starts
            // mLeftDrawPadding pixels in, while the other layers keep the full width.
            Drawable drawable = ((LayerDrawable)getProgressDrawable()).findDrawableByLayerId(android.R.id.progress);
            drawable.setBounds(mLeftDrawPadding, 
                    0, paddingWidth, paddingHeight);
        }
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mText.length() > 0) {
            mPaint.getTextBounds(mText, 0, mText.length(), mBounds);
            // Text bounds are measured from the baseline origin, so subtracting their center puts
            // the text center at the view center. A width of 200 with bounds 0..60 gives x = 70,
            // and a height of 40 with bounds -12..0 gives a baseline y of 26.
            int x = getWidth() / 2 - mBounds.centerX();
            int y = getHeight() / 2 - mBounds.centerY();

            canvas.drawText(mText, x, y, mPaint);
        }
        
        // The side texts are null-checked because they start unset.
        if (mLeftText != null && mLeftText.length() > 0) {
            mPaint.getTextBounds(mLeftText, 0, mLeftText.length(), mLeftBounds);
            int y = getHeight() / 2 - mLeftBounds.centerY();

            // The left text sits 2 px from the left edge and is centered vertically the same way
            // as the main text.
            canvas.drawText(mLeftText, 2, y, mPaint);
        }
        
        if (mRightText != null && mRightText.length() > 0) {
            mPaint.getTextBounds(mRightText, 0, mRightText.length(), mRightBounds);
            // The right text ends 2 px from the right edge; a width of 200 with a text width of 40
            // gives x = 160, drawn at 158.
            int x = getWidth() - mRightBounds.width();
            int y = getHeight() / 2 - mRightBounds.centerY();

            canvas.drawText(mRightText, x - 2, y, mPaint);
        }
    }
    
    /**
     * 为 进度条添加左边偏移量padding
     * @param padding
     */
    public void setProgressBarDrawLeftPadding(int padding){
        // The value is only stored; it reaches the progress layer at the next onSizeChanged.
        mLeftDrawPadding = padding;
    }

    public String getText() {
        return mText;
    }

    public synchronized void setText(int resId) {
        mText = getContext().getString(resId);
        postInvalidate();
    }

    /**
     * Null becomes an empty string, which onDraw skips.
     */
    public synchronized void setText(String text) {
        if (text != null) {
            mText = text;
        } else {
            mText = "";
        }
        postInvalidate();
    }

    public int getTextColor() {
        return mTextColor;
    }

    /**
     * The Paint is updated along with the field so the next draw uses the new color.
     * postInvalidate lets this be called off the UI thread.
     */
    public synchronized void setTextColor(int textColor) {
        mTextColor = textColor;
        mPaint.setColor(textColor);
        postInvalidate();
    }

    public float getTextSize() {
        return mTextSize;
    }

    public synchronized void setTextSize(float textSize) {
        mTextSize = textSize;
        mPaint.setTextSize(textSize);
        postInvalidate();
    }
    
    public synchronized void setLeftText(String text) {
        if (text != null) {
            mLeftText = text;
        } else {
            mLeftText = "";
        }
        postInvalidate();
    }
    
    public synchronized void setRightText(String text) {
        if (text != null) {
            mRightText = text;
        } else {
            mRightText = "";
        }
        postInvalidate();
    }
}
