/*
 * Shows an optional title and up to four tappable rows from setItems, reporting the tapped row's
 * index to the listener. Title and items are read only in onCreate, so they must be set before the
 * first show. It also carries a download id for the caller, which every dismiss resets to -1.
 */
package com.sohu.store.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sohu.store.R;

public class SingleChoiceDialog extends Dialog implements View.OnClickListener {

    private CharSequence   mTitle;
    private CharSequence[] mItems;

    private long           mDownloadId;
    private DialogInterface.OnClickListener mOnClickListener;

    public SingleChoiceDialog(Context context) {
        super(context, R.style.Single_Choice_Dialog);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_single_choice);
        if (!TextUtils.isEmpty(mTitle)) {
            ((TextView) findViewById(R.id.title)).setText(mTitle);
        }
        View itemArea = findViewById(R.id.item_area);

        // Items past the fourth are ignored; null or empty items hide the whole item area.
        if (null != mItems && mItems.length > 0) {
            if (mItems.length > 0) {
                setTextForView(R.id.dialog_item1, mItems[0]);
                if (mItems.length > 1) {
                    // Each row after the first also reveals the divider above it, so n items show
                    // n - 1 dividers.
                    setViewVisiable(R.id.dialog_divider1);
                    setTextForView(R.id.dialog_item2, mItems[1]);
                        if (mItems.length > 2) {
                            setViewVisiable(R.id.dialog_divider2);
                            setTextForView(R.id.dialog_item3, mItems[2]);
                                if (mItems.length > 3) {
                                    setViewVisiable(R.id.dialog_divider3);
                                    setTextForView(R.id.dialog_item4, mItems[3]);
                                }
                        }
                }
            } 
        } else {
            itemArea.setVisibility(View.GONE);
        }
   
        
    }

    /**
     * Rows become visible and clickable only when given text, so unused rows never reach onClick.
     */
    private void setTextForView(int viewId, CharSequence text) {
        TextView view = (TextView) findViewById(viewId);
        view.setText(text);
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(this);
    }

    private void setViewVisiable(int viewId) {
        View view = findViewById(viewId);
        view.setVisibility(View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            int selectedItem = -1;
            switch(v.getId()) {
                case R.id.dialog_item1:
                    selectedItem = 0;
                    break;
                case R.id.dialog_item2:
                    selectedItem = 1;
                    break;
                case R.id.dialog_item3:
                    selectedItem = 2;
                    break;
                // Any view not matched above, in practice dialog_item4, reports index 3.
                default:
                    selectedItem = 3;
            }
            // dismiss resets the download id first, so getDownloadId called inside the listener
            // returns -1; read the id before the tap if it is needed.
            dismiss();
            mOnClickListener.onClick(this, selectedItem);
        }
    }

    @Override
    public void dismiss() {
        // Every dismiss, including from a row tap, clears the stored id.
        setDownloadId(-1);
        super.dismiss();
    }

    @Override
    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    @Override
    public void setTitle(int titleId) {
        mTitle = getContext().getResources().getText(titleId);
    }

    public void setItems(CharSequence[] items, DialogInterface.OnClickListener listener) {
        mItems = items;
        mOnClickListener = listener;
    }

    public void setItems(int itemsId, DialogInterface.OnClickListener listener) {
        mItems = getContext().getResources().getTextArray(itemsId);
        mOnClickListener = listener;
    }

    public void setDownloadId(long downloadid) {
        mDownloadId = downloadid;
    }

    public long getDownloadId() {
        return mDownloadId;
    }

}
