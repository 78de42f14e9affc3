/*
 * Combines a row of clickable title tabs, a HorizonScrollBar indicator and a HorizonScrollLayout
 * of pages, all inflated from one layout in initTabWidget. initTabViews builds one tab and one
 * empty FrameLayout page per title, and setContentViewToTab fills those pages. Clicking a tab
 * restyles it, moves the bar and animates the pager. A swipe that lands on a page comes back
 * through onScrollTo, which restyles the tab, moves the bar and forwards the index to an
 * OnScrollListenner. A tab's background depends on whether it is first, last or in the middle.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sohu.store.R;

import java.util.ArrayList;

public class HorizonScrollTabWidget extends LinearLayout implements
		HorizonScrollLayout.OnScrollListener, HorizonScrollBar.OnScrollListener,
		View.OnClickListener {

	private HorizonScrollBar mScrollbar;
	private LinearLayout mTabContainer;
	private HorizonScrollLayout mContentContainer;
	private LayoutInflater mInflater;
	private ArrayList<String> mTabList = new ArrayList<String>();
	/**
	 * Selected tab; -1 after initTabViews until a tab is chosen, then kept in step with the pager
	 * through onScrollTo.
	 */
	private int mCurrentIndex = -1;
	private int mTabTextLayoutId = -1;
	private int tabTextColorFocused;
	private int tabTextColorNormal;

	private OnScrollListenner mOnScrollListenner;
	private int[] mTabTextLayouts;

	public HorizonScrollTabWidget(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs);
		initTabWidget();
	}

	public HorizonScrollTabWidget(Context context) {
		this(context, null);
	}

	public HorizonScrollTabWidget(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	private void initTabWidget() {
		mInflater = LayoutInflater.from(getContext());
		// Inflating with this as root attaches the children; the three lookups below depend on ids
		// in that layout.
		mInflater.inflate(R.layout.horizon_scroll_tab_widget, this);
		mTabContainer = (LinearLayout) findViewById(R.id.scroll_tab_container);
		mScrollbar = (HorizonScrollBar) findViewById(R.id.scroll_bar);
		mContentContainer = (HorizonScrollLayout) findViewById(R.id.scroll_content_container);
		// This registration is what lets swipes on the pager restyle the tabs.
		mContentContainer.setScrollListener(this);

		tabTextColorFocused = getResources().getColor(
				R.color.tab_title_focused_text);
		tabTextColorNormal = getResources().getColor(
				R.color.tab_title_normal_text);
	}

	public int getCurrentTabIndex() {
		return mCurrentIndex;
	}

	public void setOnScrollListenner(OnScrollListenner listenner) {
		mOnScrollListenner = listenner;
	}

	/**
	 * Non-positive ids are ignored; the view is inflated without a parent, so its root layout
	 * attributes are not applied.
	 */
	public void setContentViewToTab(int layoutId, int tabIndex) {
		if (layoutId > 0) {
			View realView = mInflater.inflate(layoutId, null);
			setContentViewToTab(realView, tabIndex);
		}
	}

	/**
	 * Content goes into the page FrameLayout built by initTabViews, so calls made before that, or
	 * with an out-of-range index, do nothing.
	 */
	public void setContentViewToTab(View v, int tabIndex) {
		if (v != null && tabIndex >= 0
				&& tabIndex < mContentContainer.getChildCount()) {

			FrameLayout parent = (FrameLayout) mContentContainer
					.getChildAt(tabIndex);
			parent.addView(v);
		}
	}

	public void setContentViewToTab(View v, ViewGroup.LayoutParams params, int tabIndex) {
		if (v != null && tabIndex >= 0
				&& tabIndex < mContentContainer.getChildCount() && params != null) {

			FrameLayout parent = (FrameLayout) mContentContainer
					.getChildAt(tabIndex);
			parent.addView(v, params);
		}
	}

	public View getTabTextByIndex(int index) {
		View view = null;
		if (index >= 0 && index < mTabContainer.getChildCount()) {
			view = mTabContainer.getChildAt(index);
		}
		return view;
	}

	public FrameLayout getTabContentByIndex(int index) {
		FrameLayout layout = null;
		if (index >= 0 && index < mContentContainer.getChildCount()) {
			layout = (FrameLayout) mContentContainer.getChildAt(index);
		}
		return layout;
	}

	/**
	 * Resolves string resources to titles; a null or empty array only clears mTabList and leaves
	 * existing tab views and pages in place.
	 */
	public void initTabViews(int[] stringIds) {
		mTabList.clear();
		if (stringIds != null && stringIds.length > 0) {
			String[] list = new String[stringIds.length];
			for (int i = 0; i < stringIds.length; i++) {
				list[i] = getContext().getString(stringIds[i]);
			}
			if (list.length > 0) {
				initTabViews(list);
			}
		}
	}

	/**
	 * Read only by initTabViews, so it must be set before tabs are built.
	 */
	public void setTabText(int layoutId) {
		if (layoutId > 0) {
			mTabTextLayoutId = layoutId;
		}
	}

	/**
	 * Used only when its length equals the number of titles passed to initTabViews.
	 */
	public void setTabText(int[] layoutIds) {
		this.mTabTextLayouts = layoutIds;
	}

	public void setNotScrollArea(int x, int y) {
		mContentContainer.setNotScrollArea(x, y);
	}

	public void setNotScrollArea(View view) {
		mContentContainer.setNotScrollArea(view);
	}

	public void clearNotScrollArea() {
		mContentContainer.clearNotScrollArea();
	}

	/**
	 * For each title, inflates an equal-weight tab and adds an empty FrameLayout page. The layout
	 * comes from the per-tab array when the lengths match, otherwise from the single custom layout
	 * or the defaults. The defaults are left, middle and right layouts by position. Existing tabs
	 * and pages are removed before the new ones are added.
	 */
	public void initTabViews(String[] tabTexts) {
		mTabList.clear();
		mTabContainer.removeAllViews();
		mContentContainer.removeAllViews();
		mCurrentIndex = -1;
		int textLayout;
		if (mTabTextLayoutId > 0) {
			textLayout = mTabTextLayoutId;
		} else {
			textLayout = R.layout.horizon_scroll_tab;
		}
		if (tabTexts != null && tabTexts.length > 0) {
			for (int i = 0; i < tabTexts.length; i++) {
				String text = tabTexts[i];
				if (mTabTextLayoutId > 0 || (mTabTextLayouts != null
						&& mTabTextLayouts.length == tabTexts.length)) {
					if (mTabTextLayouts != null
							&& mTabTextLayouts.length == tabTexts.length) {
						textLayout = mTabTextLayouts[i];
					}
				} else {
					if (i == 0) {
						textLayout = R.layout.horizon_scroll_tab_left;
					} else if (i == tabTexts.length - 1) {
						textLayout = R.layout.horizon_scroll_tab_right;
					} else {
						textLayout = R.layout.horizon_scroll_tab;
					}

				}

				View view = mInflater.inflate(textLayout, null);
				TextView tabText = (TextView) view
						.findViewById(R.id.horizon_scroll_tab);
				tabText.setText(text);
				tabText.setGravity(Gravity.CENTER);
				// Zero width with weight 1 gives every tab an equal share of the row.
				LayoutParams layoutParams = new LayoutParams(0,
						LayoutParams.MATCH_PARENT, 1);
				layoutParams.setMargins(0, 0, 0, 0);
				view.setLayoutParams(layoutParams);
				view.setOnClickListener(this);
				// The text background is chosen by position whichever layout was inflated.
				if (i == 0) {
					tabText.setBackgroundResource(R.drawable.title_bar_left);
				} else if (i == tabTexts.length - 1) {
					tabText.setBackgroundResource(R.drawable.title_bar_right);
				} else {
					tabText.setBackgroundResource(R.drawable.title_bar_middle);
				}
				mTabContainer.addView(view, layoutParams);
				mTabList.add(text);
				FrameLayout frame = new FrameLayout(getContext());
				LinearLayout.LayoutParams frameParams = new LinearLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
				mContentContainer.addView(frame, frameParams);
			}
		}
		// The scroll bar is given the point count only when at least one tab exists.
		if (mTabList != null && mTabList.size() > 0) {
			mScrollbar.setScrollPointCount(mTabList.size());
		}
	}

	public void setCurrentTab(int index) {
		if (index < 0 || index >= mTabContainer.getChildCount()) {
			return;
		}
		// Restores the previous tab's normal colour and background before highlighting the new
		// one; -1 skips this step.
		if (mCurrentIndex >= 0 && mCurrentIndex < mTabList.size()) {
			TextView textView = (TextView) mTabContainer.getChildAt(
					mCurrentIndex).findViewById(R.id.horizon_scroll_tab);
			textView.setTextColor(tabTextColorNormal);
			if (mCurrentIndex == 0) {
				textView.setBackgroundResource(R.drawable.title_bar_left);
			} else if (mCurrentIndex == mTabList.size() - 1) {
				textView.setBackgroundResource(R.drawable.title_bar_right);
			} else {
				textView.setBackgroundResource(R.drawable.title_bar_middle);
			}
		}
		TextView textView = (TextView) mTabContainer.getChildAt(index)
				.findViewById(R.id.horizon_scroll_tab);
		textView.setTextColor(tabTextColorFocused);
		if (index == 0) {
			textView.setBackgroundResource(R.drawable.title_bar_left_press);
		} else if (index == mTabList.size() - 1) {
			textView.setBackgroundResource(R.drawable.title_bar_right_press);
		} else {
			textView.setBackgroundResource(R.drawable.title_bar_middle_press);
		}
		// Set before jumping the pager, so the onScrollTo callback that setCurrentIndex fires sees
		// no change and only forwards the index.
		mCurrentIndex = index;
		// Scroll bar points are numbered from 1, so tab 0 is point 1.
		mScrollbar.setCurrentScrollPoint(index + 1);
		mContentContainer.setCurrentIndex(index);
	}

	/**
	 * Same restyling as setCurrentTab but leaves the pager and scroll bar alone, for callers that
	 * move them separately.
	 */
	private void setCurrentTabForColor(int index) {
		if (index < 0 || index >= mTabContainer.getChildCount()) {
			return;
		}
		if (mCurrentIndex >= 0 && mCurrentIndex < mTabList.size()) {
			TextView textView = (TextView) mTabContainer.getChildAt(
					mCurrentIndex).findViewById(R.id.horizon_scroll_tab);
			textView.setTextColor(tabTextColorNormal);
			if (mCurrentIndex == 0) {
				textView.setBackgroundResource(R.drawable.title_bar_left);
			} else if (mCurrentIndex == mTabList.size() - 1) {
				textView.setBackgroundResource(R.drawable.title_bar_right);
			} else {
				textView.setBackgroundResource(R.drawable.title_bar_middle);
			}
		}
		TextView textView = (TextView) mTabContainer.getChildAt(index)
				.findViewById(R.id.horizon_scroll_tab);
		textView.setTextColor(tabTextColorFocused);
		if (index == 0) {
			textView.setBackgroundResource(R.drawable.title_bar_left_press);
		} else if (index == mTabList.size() - 1) {
			textView.setBackgroundResource(R.drawable.title_bar_right_press);
		} else {
			textView.setBackgroundResource(R.drawable.title_bar_middle_press);
		}
		mCurrentIndex = index;
	}

	@Override
	public void onScrollTo(int index) {

		// Restyles only when the page changed; the outer listener is notified on every call.
		if (mCurrentIndex != index) {
			setCurrentTabForColor(index);
			mScrollbar.scrollToPoint(index + 1);
		}

		if (mOnScrollListenner != null) {
			mOnScrollListenner.onScrollToTab(index);
		}

	}

	@Override
	public void onScrollStart(int startPosition) {

	}

	@Override
	public void onScrollEnd(int endPosition) {
	}

	@Override
	public void onClick(View v) {
		// The index is found by matching the title text, so with duplicate titles the first
		// matching tab is chosen.
		String tag = (String) ((TextView) v
				.findViewById(R.id.horizon_scroll_tab)).getText();
		int index = mTabList.indexOf(tag);
		if (index != getCurrentTabIndex()) {
			setCurrentTabForColor(index);
			mScrollbar.scrollToPoint(index + 1);
			mContentContainer.smoothScrollToChild(index);
		}
	}

	/**
	 * Called with the page index each time the pager reports one, even when it did not change.
	 */
	public interface OnScrollListenner {
		void onScrollToTab(int index);
	}
}
