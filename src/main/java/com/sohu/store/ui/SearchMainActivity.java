/*
 * Hosts the search box and two child-activity tabs: hot words at index 0 (tag "hot") and results
 * at index 1 (tag "result"). A search from the button or the keyboard's search action switches to
 * the results tab and broadcasts "sohu.intent.action.SEARCH". That broadcast, also sent by the
 * hot-word tab, is received here too and copies the word into the box.
 * "sohu.intent.action.HIDE_KEYBOARD" from either child only hides the keyboard. The clear button
 * is shown only while the box has focus and holds text.
 */
package com.sohu.store.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.util.GlobalUtil;
import com.sohu.store.util.StringUtil;

/**
 * 搜索（主入口）Activity
 */
public final class SearchMainActivity extends AbsEnhanceTabActivity implements View.OnClickListener, TextWatcher {
	
	private static final String TAB_HOT = "hot";
	private static final String TAB_RESULT = "result";
	
	/** 搜索输入框 */
	private EditText mSearchEdit;
	/** 搜索按钮 */
	private Button mSearchButton;
	/** 清空按钮 */
	private ImageButton mSearchClearButton;


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before setContentView for the no-title feature to apply.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		setupViews();

		registerIntentReceivers();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onDestroy() {
		unregisterIntentReceivers();

		super.onDestroy();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onResume() {
		super.onResume();

		// When returning with text in the box, focuses it and puts the cursor at the end.
		if (mSearchEdit != null && mSearchEdit.length() > 0) {
			mSearchEdit.requestFocus();
			Selection.setSelection(mSearchEdit.getEditableText(), mSearchEdit.length(), mSearchEdit.length());
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupViews() {
		super.setupViews();

		mSearchEdit = (EditText) findViewById(R.id.search_edit);
		mSearchEdit.addTextChangedListener(this);

		mSearchEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Stripped first, so text made only of whitespace keeps the clear button
					// hidden when focus arrives.
					String text = StringUtil.strip(mSearchEdit.getText().toString());
					if (StringUtil.isNotEmpty(text)) {
						mSearchClearButton.setVisibility(View.VISIBLE);
					} else {
						mSearchClearButton.setVisibility(View.GONE);
					}
				} else {
					mSearchClearButton.setVisibility(View.GONE);
					// Losing focus also hides the soft keyboard.
					GlobalUtil.hideKeyboard(SearchMainActivity.this);
				}
			}
		});
		mSearchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					doSearch();
				}
				// Returning false leaves the editor's default action handling in place after the
				// search.
				return false;
			}
		});

		mSearchButton = (Button) findViewById(R.id.search_btn);
		mSearchButton.setOnClickListener(this);

		mSearchClearButton = (ImageButton) findViewById(R.id.search_clear_btn);
		mSearchClearButton.setOnClickListener(this);
		mSearchClearButton.setVisibility(View.GONE);

		// The order of these calls fixes the tab indices: hot is 0 and results is 1, which
		// changeTab callers rely on.
		setupHotTab();
		setupResultTab();

	}

	/**
	 * 设置热门搜索TAB
	 */
	private void setupHotTab() {
		final Intent intent = new Intent();
		intent.setClassName(this, SearchHotActivity.class.getName());
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		addTab(TAB_HOT, "", intent);
	}

	/**
	 * 设置应用列表TAB
	 */
	private void setupResultTab() {
		final Intent intent = new Intent();
		intent.setClassName(this, SearchAppListActivity.class.getName());
		intent.putExtra("extra_onetabid", 42);
		intent.putExtra(SearchAppListActivity.LOAD_MORE, true);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		addTab(TAB_RESULT, "", intent);
	}

	protected void changeTab(int newIndex) {
		mTabWidget.setCurrentTab(newIndex);
		// Clicking the indicator makes the tab host actually switch; newIndex must be 0 or 1, or
		// getChildAt returns null.
		mTabWidget.getChildAt(newIndex).performClick();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_btn:
			doSearch();
			break;

		case R.id.search_clear_btn:
			// Clearing the text also triggers afterTextChanged, which hides the button as well.
			mSearchEdit.setText(null);
			v.setVisibility(View.GONE);
			break;

		default:
			break;
		}
	}


	/**
	 * 执行搜索请求
	 */
	private void doSearch() {
		// Stripped before checking, so an empty or whitespace-only box sends no search.
		final String sText = StringUtil.strip(mSearchEdit.getText().toString());

		if (!StringUtil.isEmptyOrWhitespace(sText)) {
			// Shows the results tab before broadcasting, so its receiver is registered when the
			// query arrives.
			changeTab(1);

			// 发送搜索内容
			final Intent intent = new Intent("sohu.intent.action.SEARCH");
			intent.putExtra("extra_search", sText);
			intent.putExtra("extra_search_type", 1);
			sendBroadcast(intent);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void afterTextChanged(Editable s) {
		// Uses the raw length, so unlike the focus handler, a space typed while focused shows the
		// clear button.
		if (s.length() > 0 && mSearchEdit.hasFocus()) {
			mSearchClearButton.setVisibility(View.VISIBLE);
		} else {
			mSearchClearButton.setVisibility(View.GONE);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	/**
	 * 注册广播监听器
	 */
	private void registerIntentReceivers() {
		final IntentFilter filter = new IntentFilter();
		filter.addAction("sohu.intent.action.SEARCH");
		filter.addAction("sohu.intent.action.HIDE_KEYBOARD");
		// Both actions come from the child tabs; SEARCH is also sent by this activity and so comes
		// back here.
		registerReceiver(mReceiver, filter);
	}

	/**
	 * 反注册广播监听器
	 */
	private void unregisterIntentReceivers() {
		unregisterReceiver(mReceiver);
	}

	/**
	 * 广播监听器
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("sohu.intent.action.SEARCH")) {
				String text = intent.getStringExtra("extra_search");
				// Copies a word chosen on the hot tab into the box; for searches started here, it
				// writes back the stripped text.
				mSearchEdit.setText(text);

				GlobalUtil.hideKeyboard(SearchMainActivity.this);
			} else if(intent.getAction().equals("sohu.intent.action.HIDE_KEYBOARD")) {
				GlobalUtil.hideKeyboard(SearchMainActivity.this);
			}
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onBackPressed() {
		// On the results tab, back returns to the hot tab instead of leaving the search screen.
		if (TextUtils.equals(mTabHost.getCurrentTabTag(), TAB_RESULT)) {
			mTabHost.setCurrentTab(0);
		} else {
			super.onBackPressed();
		}
	}
	
}
