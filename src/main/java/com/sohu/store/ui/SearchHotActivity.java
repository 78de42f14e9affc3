/*
 * Shows up to eight hot search words picked at random from a server list. Each word goes into a
 * text and image pair whose ids are offsets from R.id.text_view1 and R.id.image_view1. setupData
 * requests the list, onCacheSuccess stores it and lays out the words, and tapping the word area
 * reshuffles them. Tapping an image broadcasts "sohu.intent.action.SEARCH" with that word and
 * switches the parent SearchMainActivity to its results tab.
 */
package com.sohu.store.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.sohu.store.Constants;
import com.sohu.store.R;
import com.sohu.store.api.ApiParser;
import com.sohu.store.api.RequestInfoFactory;
import com.sohu.store.cache.RequestInfo;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Random;

/**
 * 搜索（主入口）热门搜索Activity
 */
public final class SearchHotActivity extends AbsEnhanceActivity {
	private Random mRandom;
	private final int CACHE_ID_SEARCH_HOT = 1;
	/**
	 * getWordTextView and getImageView are indexed from 0 up to this count minus one.
	 */
	private final int MAX_SHOW_KEYWORDS = 8;
	private View mKeywordAreaView;
	/**
	 * Null until the first hot-word response arrives.
	 */
	private ArrayList<String> mHotWordList;
	private Resources mResources;
	/**
	 * True only until the first image tap; it decides whether the tab switch comes before or after
	 * the SEARCH broadcast.
	 */
	private boolean mFirstClick = true;

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_hot);

		mResources = getResources();
		setupViews();
		setupData();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupViews() {
		super.setupViews();

		findViewById(R.id.search_hot_root).setOnClickListener(mOnClickToHideListener);
		
		findViewById(R.id.hot_word_area).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setupHotWordView();
				broadcardHideKeyboard();
			}
		});

		mKeywordAreaView = findViewById(R.id.keyword_area);
		// The seed is the current time modulo 100, so there are only 100 possible word sequences.
		mRandom = new Random(System.currentTimeMillis() % 100);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void setupData() {
		super.setupData();
		changeContentViewState(true);

		mCacheManager.register(CACHE_ID_SEARCH_HOT,
				RequestInfoFactory.getSearchHotWordRequest(this, 4, getString(R.string.menu_search)),
				this);
	}

	protected void setupHotWordView() {
		int len = 0;
		Drawable drawble = null;
		TextView textView = null;
		ImageView imageView = null;
		String word;
		HashSet<String> needDoWord = new HashSet<String>();

		// With 5 words, only slots 0 to 4 are rewritten, and the later slots keep whatever they
		// showed before.
		len = Math.min(MAX_SHOW_KEYWORDS, mHotWordList.size());
		for (int i = 0; i < len; i++) {
			// 随机取一个尚未显示的热词
			do {
				// Draws again until it finds a word not yet placed in this pass, so no word
				// appears twice.
				word = getRandomText();
			} while (needDoWord.contains(word));

			textView = getWordTextView(i);
			textView.setText(word);

			// nextInt() may be negative, giving remainders from -2 to 2; every value other than 0
			// and 1 picks the third background.
			switch (mRandom.nextInt() % 3) {
			case 0:
				drawble = mResources.getDrawable(R.drawable.search_hot_bg1);
				break;
			case 1:
				drawble = mResources.getDrawable(R.drawable.search_hot_bg2);
				break;
			default:
				drawble = mResources.getDrawable(R.drawable.search_hot_bg3);
				break;
			}
			imageView = getImageView(i);
			imageView.setImageDrawable(drawble);
			imageView.setOnClickListener(mOnImageViewClickListener);

			needDoWord.add(word);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCacheSuccess(int notifyID, RequestInfo requestInfo, Object response) {
		switch (notifyID) {
		case CACHE_ID_SEARCH_HOT:
			changeContentViewState(false);
			mHotWordList = ApiParser.getSearchHotWordList((String) response);
			setupHotWordView();
			break;

		default:
			super.onCacheSuccess(notifyID, requestInfo, response);
			break;
		}
	}

	private View.OnClickListener mOnImageViewClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			ImageView imageView = (ImageView) v;
			// Maps an image to its text by offset, e.g. R.id.image_view1 + 3 pairs with
			// R.id.text_view1 + 3.
			int index = imageView.getId() - R.id.image_view1;
			float dimens = getResources().getDisplayMetrics().density;
			TextView textView = (TextView) findViewById(R.id.text_view1 + index);

			// On the first tap, the results tab is shown before the broadcast, so its activity has
			// been started and has registered its receiver. Later taps broadcast first.
			if (mFirstClick) {
				final Activity searchActivity = getParent();
				if (searchActivity != null && searchActivity instanceof SearchMainActivity) {
					((SearchMainActivity) searchActivity).changeTab(1);
				}
			}

			// 发送搜索内容
			final Intent intent = new Intent("sohu.intent.action.SEARCH");
			// Limits delivery to receivers in Constants.PACKAGE_NAME.
			intent.setPackage(Constants.PACKAGE_NAME);
			intent.putExtra("extra_search", textView.getText());
			intent.putExtra("extra_search_type", 0);
			sendBroadcast(intent);

			if (!mFirstClick) {
				final Activity searchActivity = getParent();
				if (searchActivity != null && searchActivity instanceof SearchMainActivity) {
					((SearchMainActivity) searchActivity).changeTab(1);
				}
			}

			mFirstClick = false;
		}
	};

	private ImageView getImageView(int index) {
		return (ImageView) findViewById(R.id.image_view1 + index);
	}

	private TextView getWordTextView(int index) {
		return (TextView) findViewById(R.id.text_view1 + index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected View getContentView() {
		return mKeywordAreaView;
	}

	private String getRandomText() {
		// Only called while len > 0, so the list is not empty and the bound passed to nextInt is
		// positive.
		return mHotWordList.get(mRandom.nextInt(mHotWordList.size()));
	}

	/**
	 * 通知大家隐藏键盘
	 */
	private void broadcardHideKeyboard() {
		final Intent intent = new Intent("sohu.intent.action.HIDE_KEYBOARD");
		sendBroadcast(intent);
	}
	
	private View.OnClickListener mOnClickToHideListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			broadcardHideKeyboard();
		}
	};
}
