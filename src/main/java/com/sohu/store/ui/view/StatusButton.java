/*
 * Clickable compound control that inflates a layout holding a text view and an icon, then fills
 * them from StatusButton XML attributes. The two-argument constructor does all the setup, and the
 * setters later change the same two child views.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.store.R;

public class StatusButton extends LinearLayout {

    private TextView mTextView;
    private ImageView mImageView;

    public StatusButton(Context context) {
        this(context, null);
    }

    public StatusButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.app_status_button, this);

        // Attributes are read by index: 0 is the text, 1 the icon and 2 the text color, which
        // defaults to opaque black. The array is recycled once the values are copied out.
        TypedArray typeArray = context.obtainStyledAttributes(attrs, R.styleable.StatusButton);
        int textColor = typeArray.getColor(2, 0xff000000);
        String text = typeArray.getString(0);
        Drawable icon = typeArray.getDrawable(1);
        typeArray.recycle();

        mTextView = (TextView) findViewById(R.id.app_status_button_text);
        // Orientation is already known here because the superclass constructor applied the XML
        // attributes. The horizontal gap is 3 dp rounded to pixels; at density 1.5 this gives
        // (int)(4.5 + 0.5) = 5.
        if(getOrientation() == LinearLayout.HORIZONTAL){
            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)mTextView.getLayoutParams();
            layoutParams.leftMargin = (int)(3 * getContext().getResources().getDisplayMetrics().density + 0.5);
        }
        mTextView.setTextColor(textColor);
        // Null text or a null icon is skipped, so a missing attribute leaves the inflated layout's
        // own content in place.
        setText(text);

        mImageView = (ImageView) findViewById(R.id.app_status_button_icon);
        setImageIcon(icon);

        setClickable(true);
        setEnabled(true);
    }

    /**
     * Ids of zero or below are ignored.
     */
    public void setText(int id) {
        if (id > 0) {
            mTextView.setText(id);
        }
    }

    public void setText(String text) {
        if (text != null) {
            mTextView.setText(text);
        }
    }

    /**
     * Expects a color resource id, not a color value, and resolves it through the resources.
     */
    public void setTextColor(int textColor) {
        mTextView.setTextColor(getContext().getResources().getColor(textColor));
    }

    public void setImageIcon(int id) {
        mImageView.setImageResource(id);
    }

    public void setImageIcon(Drawable icon) {
        if (icon != null) {
            mImageView.setImageDrawable(icon);
        }
    }

}
