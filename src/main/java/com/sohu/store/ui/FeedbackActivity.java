/*
 * Collects a feedback message and an optional contact, checks them, and sends them through the
 * cache manager while a wait dialog shows progress. The message draft is kept in preferences: it
 * is restored when the views are set up, saved when sending fails, and removed when sending
 * succeeds. The contact is saved on every send attempt. The sending flag blocks repeated clicks.
 * It is cleared when a check fails, when the request finishes either way, or when the dialog is
 * cancelled. The dialog's callback closes the activity.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import com.sohu.store.R;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;
import com.sohu.store.cache.exception.CacheException;
import com.sohu.store.ui.dialog.WaitDialog;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.PreferenceUtil;
import com.sohu.store.util.StringUtil;

public final class FeedbackActivity extends AbsHeadedActivity
		implements View.OnClickListener, TextWatcher, WaitDialog.OnCallBackListener, WaitDialog.OnCancelListener {

	/**
	 * Caps the content field at a maximum character count and shows a toast when an edit is
	 * refused.
	 */
	private class LengthFilter implements InputFilter {

		private int mMax;

		/**
		 * Constructor.
		 * 
		 * @param max
		 *            max length
		 */
		public LengthFilter(int max) {
			mMax = max;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

			// Room left after the replaced span is removed; e.g. max 200, dest length 195,
			// inserting 10 chars with nothing replaced gives 200 - 195 = 5, so only the first 5
			// chars are kept.
			int keep = mMax - (dest.length() - (dend - dstart));
			CharSequence result;

			// No room at all: returning an empty string rejects the whole edit.
			if (keep <= 0) {
				GlobalUtil.shortToast(FeedbackActivity.this, R.string.toast_feedback_out_of_limit,
						mResources.getDrawable(R.drawable.ic_exclamation));
				result = "";
			} else {
				// Returning null tells the framework to accept the source unchanged because it
				// fits.
				if (keep >= end - start) {
					result = null;
				} else {
					result = source.subSequence(start, start + keep);
				}
			}

			return result;
		}

	}

	/**
	 * Preference key under which the unsent message draft is stored.
	 */
	private final String PREF_FEEDBACK = "feedback";

	/**
	 * Preference key for the last contact entered.
	 */
	private final String PREF_CONTACT = "feedcontact";

	/**
	 * Notify id for this activity's request; callbacks with any other id go to the superclass.
	 */
	private final int CACHE_ID_FEEDBACK = 1;

	private EditText mContentEdit;

	private EditText mContactEdit;

	private Button mSendButton;

	private WaitDialog mDialog;

	private int mMaxLength;

	/**
	 * flag indicating whether it is sending.
	 */
	private boolean sending;

	private Resources mResources;

	@Override
	protected View getContentView() {
		// The layout is set directly in onCreate through setContentView.
		return null;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this order is required.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_feedback);

		mResources = getResources();
		// Read before setupViews because the length filter is built from it.
		mMaxLength = mResources.getInteger(R.integer.feedback_max_words);

		setupViews();
	}

	@Override
	protected void setupViews() {

		super.setupViews();

		// When this activity is embedded in another, the dialog is built on the parent's window.
		Activity activity = getParent();
		if (activity == null) {
			activity = this;
		}

		mDialog = new WaitDialog(activity);
		mDialog.setMessage(R.string.dialog_sending_message);
		mDialog.setProgressVisibility(true);
		mDialog.setOnCallBackListener(this);
		mDialog.setOnCancelListener(this);

		mTitleTextView.setText(R.string.title_feedback);
		mTitleLeftButton.setVisibility(View.VISIBLE);

		mSendButton = (Button) findViewById(R.id.send_button);
		mSendButton.setOnClickListener(this);

		mContentEdit = (EditText) findViewById(R.id.content_edit);
		mContentEdit.addTextChangedListener(this);
		// setFilters replaces the field's filter list, so this filter alone limits the length.
		mContentEdit.setFilters(new InputFilter[] { new LengthFilter(mMaxLength) });

		// setText on a restored draft also passes through the length filter.
		String content = PreferenceUtil.getString(this, PREF_FEEDBACK, null);
		if (StringUtil.isNotEmpty(content)) {
			mContentEdit.setText(content);
		}

		String contact = PreferenceUtil.getString(this, PREF_CONTACT, null);
		mContactEdit = (EditText) findViewById(R.id.contact_edit);
		if (StringUtil.isNotEmpty(contact)) {
			mContactEdit.setText(contact);

		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Moves focus and the caret to the end of any restored text so typing continues from
		// there.
		if (mContentEdit != null && mContentEdit.length() > 0) {
			/*
			 * give focus
			 */
			mContentEdit.requestFocus();
			Selection.setSelection(mContentEdit.getEditableText(), mContentEdit.length(), mContentEdit.length());
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onTitleLeftButtonClick(View v) {
		GlobalUtil.hideKeyboard(this);
		finish();
	}

	@Override
	public void finish() {
		// A dismiss that throws IllegalStateException is ignored; the reference is dropped either
		// way.
		if (mDialog != null) {
			try {
				mDialog.dismiss();
			} catch (IllegalStateException e) {
				mDialog = null;
				System.gc();
			}
			mDialog = null;
		}
		super.finish();
	}

	@Override
	public void onClick(View v) {
		if (!sending) {
			sending = true;
			// The dialog is null after onCancel or finish, so it is rebuilt with the same
			// settings.
			if (mDialog == null) {
				Activity activity = getParent();
				if (activity == null) {
					activity = this;
				}

				mDialog = new WaitDialog(activity);
				mDialog.setMessage(R.string.dialog_sending_message);
				mDialog.setProgressVisibility(true);
				mDialog.setOnCallBackListener(this);
				mDialog.setOnCancelListener(this);
			}

			String content = StringUtil.strip(mContentEdit.getText().toString());
			String contact = StringUtil.strip(mContactEdit.getText().toString());

			// The send only goes ahead while the dialog is not already on screen.
			if (mDialog != null && !mDialog.isShowing()) {
				// The contact is stored before the checks run, so it persists even when the
				// message is rejected.
				PreferenceUtil.putStringAsyn(this, PREF_CONTACT,
						StringUtil.strip(mContactEdit.getText().toString()));
				if (StringUtil.isEmptyOrWhitespace(content)) { // The empty
																// comments
																// content
					sending = false;
					GlobalUtil.shortToast(this, R.string.toast_feedback_empty_content,
							getResources().getDrawable(R.drawable.ic_no));
				} else if (!StringUtil.isEmptyOrWhitespace(contact)
						&& (!GlobalUtil.isEmail(contact) && !GlobalUtil.isPhoneNumber(contact))) { // Mail
																									// or
																									// mobile
																									// phone
																									// number
																									// format
																									// is
																									// not
																									// correct
					sending = false;
					// An empty contact is allowed, but a non-empty one must look like an email or
					// phone number. Otherwise the field and its stored preference are cleared.
					GlobalUtil.shortToast(this, R.string.toast_feedback_errorNumOrMail,
							getResources().getDrawable(R.drawable.ic_no));
					mContactEdit.setText("");
					PreferenceUtil.removeAsyn(this, PREF_CONTACT);
				} else {
					mDialog.showProgress(); // Display progress
					// The result comes back through onCacheSuccess or onCacheFailed with this
					// notify id.
					mCacheManager.register(CACHE_ID_FEEDBACK, RequestInfoFactory.getFeedbackRequest(this,
							5, getString(R.string.menu_manager), content, contact), this);
				}
			}
		}

	}

	@Override
	public void onCallBack() {
		// Runs when the wait dialog reports completion and closes the screen.
		finish();
	}

	@Override
	public void onCancel() {
		// Dropping the dialog makes the next click build a fresh one, and sending is allowed
		// again.
		if (mDialog != null) {
			sending = false;
			mDialog = null;
			System.gc();
		}
	}

	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
		// Sent: the stored draft is dropped. The field is cleared and the result shown only while
		// the dialog is still visible.
		if (notifyID == CACHE_ID_FEEDBACK) {
			PreferenceUtil.removeAsyn(this, PREF_FEEDBACK);
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.updateForToast(R.string.toast_feedback_success, R.drawable.ic_yes);
				mContentEdit.setText("");
			}
			sending = false;
		} else {
			super.onCacheSuccess(notifyID, requestInfo, response);
		}
	}

	@Override
	public void onCacheFailed(int notifyID, RequestInfo requestInfo, CacheException error) {
		if (notifyID == CACHE_ID_FEEDBACK) {
			// Failed: the stripped text is saved so it can be restored next time the screen opens.
			PreferenceUtil.putStringAsyn(this, PREF_FEEDBACK,
					StringUtil.strip(mContentEdit.getText().toString()));
			if (mDialog != null && mDialog.isShowing()) {
				mDialog.updateForToast(R.string.toast_feedback_failure, R.drawable.ic_no);
			}
			sending = false;
		} else {
			super.onCacheFailed(notifyID, requestInfo, error);
		}
	}

	/**
	 * The watcher is registered on the content field, but its three callbacks do nothing; the
	 * length limit comes from the filter.
	 */
	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are managed through mDialog; this only delegates.
		return super.onCreateDialog(id);
	}

}
