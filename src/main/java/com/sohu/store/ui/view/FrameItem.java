/*
 * Clickable row that inflates frame_arrow_layout into itself and fills its icon and text from the
 * FrameItem styleable attributes: index 0 gives the text and index 1 the drawable.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sohu.store.R;

public class FrameItem extends RelativeLayout {
    
    private ImageView mImageView;
    private TextView mTextView;

    public FrameItem(Context context) {
        this(context, null);
    }
    
    public FrameItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    public FrameItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray typeArray = context.obtainStyledAttributes(attrs,
                R.styleable.FrameItem);
        String text = typeArray.getString(0);
        Drawable icon = typeArray.getDrawable(1);
        typeArray.recycle();

        // Inflating into this layout must come before the lookups, and the setters below rely on
        // both views being found.
        LayoutInflater.from(context).inflate(R.layout.frame_arrow_layout, this);
        mImageView = (ImageView) findViewById(R.id.frameicon);
        mTextView = (TextView) findViewById(R.id.frametext);

        setText(text);
        setImageIcon(icon);
        setClickable(true);

    }

    public void setText(int id) {
        // Ids of zero or below are ignored, so the layout's existing text stays.
        if (id > 0) {
            mTextView.setText(id);
        }
    }

    public void setText(String text) {
        if (text != null) {
            mTextView.setText(text);
        }
    }

    public String getText() {
        // Returns null only when the text view was not found.
        return mTextView != null ? mTextView.getText().toString() : null;
    }

    public void setImageIcon(int id) {
        // Unlike the Drawable overload, this passes any id through. The icon is set as the view's
        // background, not its image.
        mImageView.setBackgroundResource(id);
    }

    public void setImageIcon(Drawable icon) {
        if (icon != null) {
            mImageView.setBackgroundDrawable(icon);
        }
    }
}
