/*
 * Offers two choices plus a remember-this-choice checkbox. A tap on either choice row dismisses
 * the dialog and then reports 0 for the xunlei row or 1 for the default row to the listener set by
 * setListener; the caller can then read getRemberSelect for the checkbox state.
 */
package com.sohu.store.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.sohu.store.R;

public class SelectChoiceDialog extends Dialog implements View.OnClickListener {
	private DialogInterface.OnClickListener mOnClickListener;
	private TextView mTextViewXunlei;
	private TextView mTextViewDefault;
	private CheckBox mRemberSelect;
	private boolean mIsRemberSelect = false;

	public SelectChoiceDialog(Context context) {
		super(context, R.style.Select_Choice_Dialog);
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_select_choice);
		// Click listeners are attached to both choice rows; onClick tells them apart by view id.
		mRemberSelect = (CheckBox) findViewById(R.id.dialog_select_checkbox);
		mTextViewXunlei = (TextView) findViewById(R.id.dialog_item_xunlei);
		mTextViewXunlei.setOnClickListener(this);
		mTextViewXunlei = (TextView) findViewById(R.id.dialog_item_default);
		mTextViewXunlei.setOnClickListener(this);
		
		// mIsRemberSelect mirrors the checkbox, so getRemberSelect is false until the box is
		// checked.
		mRemberSelect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				
				if (isChecked) {
					mIsRemberSelect = true;
				}else {
					mIsRemberSelect = false;
				}
			}
		});
	}

	public void onClick(View view) {
		int which;
		// With no listener set, taps do nothing and the dialog stays open.
		if (this.mOnClickListener != null) {
			switch (view.getId()) {
			case R.id.dialog_item_xunlei:
				which = 0;
				break;
			case R.id.dialog_item_default:
				which = 1;
				break;
			default:
				which = 0;
				break;
			}

			// The dialog is dismissed before the listener runs.
			dismiss();
			mOnClickListener.onClick(this, which);
		}

	}

	public void dismiss() {
		super.dismiss();
	}

	public void setListener(DialogInterface.OnClickListener onClickListener) {
		this.mOnClickListener = onClickListener;
	}
	
	public boolean getRemberSelect() {
		
		return mIsRemberSelect;
	}
}
