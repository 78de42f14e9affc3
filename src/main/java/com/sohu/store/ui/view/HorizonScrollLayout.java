/*
 * Lays its children side by side, each one page as wide as this view, and pages between them by
 * horizontal scrolling. onInterceptTouchEvent takes over a gesture once a mostly horizontal move
 * passes the touch slop, unless the point is inside the no-scroll rectangle or a registered view.
 * onTouchEvent then drags the content, and on release smoothScrollToLeft or smoothScrollToRight
 * starts a Scroller animation to the next, previous or same page. computeScroll advances that
 * animation frame by frame; when the scroll offset lands exactly on mScrollToIndex's page, it
 * commits mCurrentIndex and notifies the OnScrollListener. setCurrentIndex jumps without
 * animation, and onLayout re-applies the current page's offset after every layout.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;

public class HorizonScrollLayout extends ViewGroup {

	/**
	 * Base duration in ms for smoothScrollToChild, scaled there by the ratio of width to distance.
	 */
	private static final int ANIMATION_TIME = 400;
	/**
	 * Direction codes picked on ACTION_UP from the finger's net movement; SCROLL_TO_LEFT (finger
	 * moved left) advances to the next page, SCROLL_TO_RIGHT goes back.
	 */
	private static final int SCROLL_TO_RIGHT = 102;

	private static final int SCROLL_TO_LEFT = 101;

	private Scroller mScroller;
	private VelocityTracker mTracker;
	private boolean mSmoothScrollingEnabled = true;
	private static final int INVALID_POINTER = -1;

	private float mLastMotionX;
	private float mLastMotionY;

	private int mActivePointerId = INVALID_POINTER;
	private int mCurrentIndex = -1;
	/**
	 * Target page of the running or last animation; computeScroll compares the scroll offset
	 * against it to decide when to commit mCurrentIndex.
	 */
	private int mScrollToIndex = 0;
	private boolean mIsBeingDragged = false;
	private int mTouchSlop;
	private int mMaxiumVelocity;
	private int mMiniumVelocity;
	/**
	 * Rectangle, in this view's coordinates, in which move events are not intercepted; left and
	 * top stay 0 and right and bottom start at 0, so the area is empty until setNotScrollArea(int,
	 * int).
	 */
	private int mDiscrollLeftX = 0;
	private int mDiscrollRightX;
	private int mDiscrollTopY = 0;
	private int mDiscrollBottomY;

	private int mMotionPosition;
	int mMotionViewOriginalTop;
	private float mDownlPosition;
	/**
	 * Views whose on-screen bounds also block interception, checked by
	 * checkInChildCanHorizontalScrolling.
	 */
	private ArrayList<View> mFocusView = new ArrayList<View>();
	/**
	 * A release within width / 4 of the current page's offset snaps back instead of changing page.
	 */
	private static final int AUTO_SCROLL_BACK_SCALE = 4;

	private OnScrollListener mScrollListener;
	/**
	 * Page under the left edge, updated on every animation frame; starts at -1 because field
	 * initializers run in order and mCurrentIndex is still -1 here.
	 */
	private int mScrollCurrentIndex = mCurrentIndex;

	/**
	 * Animates to childIndex, aborting any running animation first; mScrollToIndex is set before
	 * the range check, and the call returns early when already resting on that page.
	 */
	public void smoothScrollToChild(int childIndex) {
		mScrollToIndex = childIndex;
		if (mScroller.isFinished() && childIndex == mScrollCurrentIndex) {
			return;
		}

		if (!mScroller.isFinished()) {
			mScroller.abortAnimation();

		}

		if (childIndex < 0 || childIndex >= getChildCount()) {
			return;
		}
		// Before the first layout there is no width to animate across, so the page is set
		// directly.
		if (getWidth() == 0) {
			setCurrentIndex(childIndex);
			return;
		}
		int scrollTo = getScrollX();
		int scrollDis = getWidth() * childIndex - scrollTo;
		// A zero distance is replaced by one width, which keeps the duration division below from
		// dividing by zero; that width is also passed as the scroll distance.
		if (scrollDis == 0) {
			scrollDis = getWidth();
		}
		// Duration is width * 400 / |distance|: with width 480, a two-page distance of 960 gives
		// 200 ms and a distance of 240 gives 800 ms.
		int scrollTime = getWidth() * ANIMATION_TIME / Math.abs(scrollDis);
		mScroller.startScroll(getScrollX(), 0, scrollDis, 0, scrollTime);
		invalidate();
	}

	/**
	 * Jumps without animation and notifies the listener; repeats and out-of-range indices are
	 * ignored, so the listener is not called twice for the same page.
	 */
	public void setCurrentIndex(int index) {
		if (mCurrentIndex == index || index < 0 || index >= getChildCount()) {
			return;
		}
		int offsetX = getWidth() * index;
		scrollTo(offsetX, 0);
		mCurrentIndex = index;
		mScrollCurrentIndex = index;
		if (mScrollListener != null) {
			mScrollListener.onScrollTo(mCurrentIndex);
		}

	}

	public int getCurrentIndex() {
		return mCurrentIndex;
	}

	public void setScrollListener(OnScrollListener listener) {
		mScrollListener = listener;
	}

	public boolean isSmoothScrollingEnabled() {
		return mSmoothScrollingEnabled;
	}

	public void setSmoothScrollingEnabled(boolean smoothScrollingEnabled) {
		mSmoothScrollingEnabled = smoothScrollingEnabled;
	}

	@Override
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int scrollX = mScroller.getCurrX();
			scrollTo(scrollX, 0);
			// Integer division gives the page under the left edge, e.g. scrollX 700 with width 480
			// gives 1; negative overscroll maps to 0.
			mScrollCurrentIndex = scrollX >= 0 ? scrollX / getWidth() : 0;

			// Commits only when the offset sits exactly on the target page; otherwise another
			// frame is requested so computeScroll keeps running.
			if (mCurrentIndex != mScrollToIndex
					&& Math.abs(getScrollX()) == getWidth() * mScrollToIndex) {
				mCurrentIndex = mScrollToIndex;
				mScrollCurrentIndex = mCurrentIndex;
				if (mScrollListener != null) {
					mScrollListener.onScrollTo(mCurrentIndex);
				}
			} else {
				postInvalidate();
			}
		} else {
			super.computeScroll();
		}
	}

	public HorizonScrollLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initScrollView();
	}

	public HorizonScrollLayout(Context context) {
		this(context, null);
	}

	public HorizonScrollLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * The velocity tracker obtained here is recycled on ACTION_UP or ACTION_CANCEL and obtained
	 * again lazily in onTouchEvent.
	 */
	private void initScrollView() {
		mScroller = new Scroller(getContext());
		setFocusable(true);
		setDescendantFocusability(FOCUS_AFTER_DESCENDANTS);
		setWillNotDraw(false);

		mTracker = VelocityTracker.obtain();
		final ViewConfiguration configuration = ViewConfiguration
				.get(getContext());
		mTouchSlop = configuration.getScaledTouchSlop();
		mMiniumVelocity = configuration.getScaledMinimumFlingVelocity();
		mMaxiumVelocity = configuration.getScaledMaximumFlingVelocity();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Takes the size the parent offers (0 when unspecified) and measures each visible child to
		// exactly the padded inner size, so each one fills a page.
		setMeasuredDimension(getDefaultSize(0, widthMeasureSpec),
				getDefaultSize(0, heightMeasureSpec));

		final int width = getMeasuredWidth() - getPaddingLeft()
				- getPaddingRight();
		final int height = getMeasuredHeight() - getPaddingTop()
				- getPaddingBottom();
		int childWidthMeasureSpec = MeasureSpec.makeMeasureSpec(width,
				MeasureSpec.EXACTLY);
		int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY);

		final int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			if (child.getVisibility() != View.GONE) {
				child.measure(childWidthMeasureSpec, childHeightMeasureSpec);
			}
		}
	}

	/**
	 * Only the right and bottom edges are set; the area always begins at (0, 0).
	 */
	public void setNotScrollArea(int x, int y) {
		mDiscrollRightX = x;
		mDiscrollBottomY = y;
	}

	public void setNotScrollArea(View view) {
		// Adding a view already registered has no effect.
		if (mFocusView.indexOf(view) < 0) {
			mFocusView.add(view);
		}
	}

	public void clearNotScrollArea() {
		mFocusView.clear();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// Child i starts at i * width, GONE children included, ignoring padding; the final
		// scrollTo keeps the current page in view after a size change.
		int childLeft = 0;
		final int width = (r - l);

		final int count = getChildCount();
		for (int i = 0; i < count; ++i) {
			View child = getChildAt(i);
			child.layout(childLeft, 0, childLeft + width, b - t);
			childLeft += width;
		}

		scrollTo(mCurrentIndex * getWidth(), 0);
	}

	/**
	 * Tests whether the event point lies inside any registered view. Item bounds are global. The
	 * vertical test subtracts this view's global top, and the horizontal test subtracts its
	 * global left.
	 */
	public boolean checkInChildCanHorizontalScrolling(MotionEvent ev) {
		boolean isIn = false;
		Rect itemRect = new Rect();
		Rect rowRect = new Rect();
		int x = (int) ev.getX();
		int y = (int) ev.getY();
		getGlobalVisibleRect(rowRect);
		for (View view : mFocusView) {
			view.getGlobalVisibleRect(itemRect);
			if (x >= itemRect.left - rowRect.left
					&& x <= itemRect.right - rowRect.left
					&& y >= itemRect.top - rowRect.top
					&& y <= itemRect.bottom - rowRect.top) {
				isIn = true;
				break;
			}
		}
		return isIn;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		final int action = ev.getAction();
		float ydiff;
		float xdiff;
		xdiff = ev.getX();
		ydiff = ev.getY();
		boolean interceptTouchEvent = false;
		// Move events inside the fixed no-scroll rectangle reset dragging and are never
		// intercepted; other actions there fall through to the checks below.
		if (action == MotionEvent.ACTION_MOVE && xdiff > mDiscrollLeftX
				&& xdiff < mDiscrollRightX && ydiff > mDiscrollTopY
				&& ydiff < mDiscrollBottomY) {
			mIsBeingDragged = false;
		} else {

			// Any event inside a registered view is left to the children.
			boolean inChildScetion = checkInChildCanHorizontalScrolling(ev);
			if (inChildScetion) {
				mIsBeingDragged = false;
			} else {
				if (action == MotionEvent.ACTION_CANCEL
						|| action == MotionEvent.ACTION_UP) {
					mIsBeingDragged = false;
					mActivePointerId = INVALID_POINTER;
				} else {
					// Once dragging, every later event except a down is intercepted so
					// onTouchEvent receives it.
					if (action != MotionEvent.ACTION_DOWN && mIsBeingDragged) {
						interceptTouchEvent = true;
					} else {
						final int tmp = action & MotionEvent.ACTION_MASK;
						switch (tmp) {

						case MotionEvent.ACTION_DOWN: {
							final float x = ev.getX();
							mLastMotionX = x;
							mDownlPosition = x;
							mLastMotionY = ev.getY();
							mActivePointerId = ev.getPointerId(0);

							// A touch that lands while an animation runs is intercepted at once,
							// so the moving page can be caught.
							mIsBeingDragged = !mScroller.isFinished();

							break;
						}

						case MotionEvent.ACTION_UP:
						case MotionEvent.ACTION_CANCEL:
							mIsBeingDragged = false;
							mActivePointerId = INVALID_POINTER;
							break;

						case MotionEvent.ACTION_MOVE: {
							final int activePointerId = mActivePointerId;
							if (activePointerId == INVALID_POINTER) {
								break;
							}

							int pointerIndex = ev
									.findPointerIndex(activePointerId);
							// If the tracked pointer is missing from this event, the first pointer
							// is used rather than dropping the gesture.
							if (pointerIndex < 0
									|| pointerIndex >= ev.getPointerCount()) {
								if (ev.getPointerCount() == 0) {
									mActivePointerId = INVALID_POINTER;
									break;
								}
								pointerIndex = 0;
							}
							final float x = ev.getX(pointerIndex);
							final float y = ev.getY(pointerIndex);
							final int xDiff = (int) Math
									.abs(x - mLastMotionX);
							final int yDiff = (int) Math
									.abs(y - mLastMotionY);
							// Dragging starts only past the slop and when the move is more
							// horizontal than vertical; mLastMotionX is re-based there, and
							// ancestors are told not to intercept the rest of the gesture.
							if (xDiff > mTouchSlop && xDiff > yDiff) {
								mIsBeingDragged = true;
								mLastMotionX = x;
								if (getParent() != null) {
									getParent()
											.requestDisallowInterceptTouchEvent(
													true);
								}
							}

							break;
						}
						case MotionEvent.ACTION_POINTER_UP:
							onSecondaryPointerUp(ev);
							break;

						}
						interceptTouchEvent = mIsBeingDragged;
					}
				}
			}
		}
		return interceptTouchEvent;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = true;

		if (mTracker == null) {
			mTracker = VelocityTracker.obtain();
		}
		mTracker.addMovement(event);
		// At the first page overscrolled left by at least width / 5, or the last page overscrolled
		// right by more than that, the event is refused and a spring-back runs instead.
		if (revertToScreen()) {
			return false;
		}
		final int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN: {
			if (!mScroller.isFinished()) {
				mScroller.abortAnimation();
			}
			float x = event.getX();
			mLastMotionX = x;
			mDownlPosition = x;
			mLastMotionY = event.getY();
			mActivePointerId = event.getPointerId(0);
			break;
		}
		case MotionEvent.ACTION_MOVE:
			int activePointerId = mActivePointerId;
			int pointerIndex = activePointerId == INVALID_POINTER ? -1
					: event.findPointerIndex(activePointerId);
			if (activePointerId != INVALID_POINTER
					&& pointerIndex >= 0) {
				final float x = event.getX(pointerIndex);
				// A finger moving right makes deltaX negative, scrolling toward lower pages.
				int deltaX = (int) (mLastMotionX - x);
				mLastMotionX = x;
				scrollBy(deltaX, 0);
			}
			break;

		case MotionEvent.ACTION_UP:
			int orientation;
			// Direction comes from net displacement since the down event, not velocity; e.g. down
			// at 300 and up at 120 gives -180, so SCROLL_TO_LEFT and smoothScrollToLeft.
			if (event.getX() - mDownlPosition < 0) {
				orientation = SCROLL_TO_LEFT;
			} else {
				orientation = SCROLL_TO_RIGHT;
			}
			switch (orientation) {
			case SCROLL_TO_LEFT:
				smoothScrollToLeft();
				break;
			case SCROLL_TO_RIGHT:
				smoothScrollToRight();
				break;
			}

			mActivePointerId = INVALID_POINTER;
			if (mTracker != null) {
				mTracker.recycle();
				mTracker = null;
			}
			break;

		case MotionEvent.ACTION_POINTER_UP:
			onSecondaryPointerUp(event);
			break;
		case MotionEvent.ACTION_CANCEL:
			// Cancel animates back to the current page's offset over 300 ms.
			mScroller.startScroll(getScrollX(), 0, getWidth() * mCurrentIndex
					- getScrollX(), 0, 300);
			postInvalidate();
			mIsBeingDragged = false;
			mActivePointerId = INVALID_POINTER;
			if (mTracker != null) {
				mTracker.recycle();
				mTracker = null;
			}
			break;
		default:
			break;
		}
		return ret;
	}

	private void onSecondaryPointerUp(MotionEvent ev) {
		// Pulls the lifted pointer's index out of the action's pointer-index bits.
		final int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		final int pointerId = ev.getPointerId(pointerIndex);

		if (pointerId == mActivePointerId) {
			// When the active pointer lifts, another pointer takes over, and mLastMotionX is
			// re-based so the next move does not jump.
			final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
			mLastMotionX = ev.getX(newPointerIndex);
			mActivePointerId = ev.getPointerId(newPointerIndex);
			if (mTracker != null) {
				mTracker.clear();
			}
		}
	}

	/**
	 * Returns true after starting a 1000 ms spring-back when an edge page is overscrolled past
	 * width / 5; e.g. width 500 at page 0 with scrollX -100 gives 100 >= 100, so it reverts to 0.
	 */
	private boolean revertToScreen() {
		boolean revert = false;
		if (mCurrentIndex == 0 && getScrollX() < 0) {
			int scrollX = getScrollX();
			int absScrollX = Math.abs(scrollX);

			if (absScrollX >= getWidth() / 5) {
				int scrollOffset = getWidth() * mCurrentIndex - scrollX;
				mScroller.startScroll(getScrollX(), 0, scrollOffset, 0, 1000);
				postInvalidate();
				return true;
			}
		}
		if (mCurrentIndex == getChildCount() - 1
				&& getScrollX() > getWidth() * mCurrentIndex) {
			int scrollX = getScrollX();
			int abssX = getWidth() * mCurrentIndex;
			if (scrollX - abssX > getWidth() / 5) {
				int scrollOffset = getWidth() * mCurrentIndex - scrollX;
				mScroller.startScroll(getScrollX(), 0, scrollOffset, 0, 1000);
				postInvalidate();
				revert = true;
			}
		}
		return revert;
	}

	/**
	 * Handles release after a leftward swipe; e.g. width 480, page 1, scrollX 620: the offset is
	 * 140 > 120, so the target is page 2 and dx = 960 - 620 = 340, clamped to the last page.
	 */
	public void smoothScrollToLeft() {
		int scrollX = getScrollX();
		int currentScrollx = scrollX - getWidth() * mCurrentIndex;
		int absCurrentScrollx = Math.abs(currentScrollx);
		if (absCurrentScrollx <= getWidth() / AUTO_SCROLL_BACK_SCALE) {
			int dx = currentScrollx;
			mScroller.startScroll(getScrollX(), 0, -dx, 0, 300);
			postInvalidate();
		} else {
			mScrollToIndex = mCurrentIndex + 1;
			if (mScrollToIndex == getChildCount()) {
				mScrollToIndex = getChildCount() - 1;
			}

			int dx = getWidth() * mScrollToIndex - getScrollX();
			mScroller.startScroll(getScrollX(), 0, dx, 0, 300);
			postInvalidate();
		}
	}

	/**
	 * Mirror of smoothScrollToLeft using strict <, so exactly a quarter width changes page; e.g.
	 * width 480, page 2, scrollX 840: delta 120 is not < 120, target 1, scroll by -(840 - 480) =
	 * -360.
	 */
	public void smoothScrollToRight() {
		int abssX = getWidth() * mCurrentIndex;
		int delta = abssX - getScrollX();
		int absDelta = Math.abs(delta);
		if (absDelta < getWidth() / AUTO_SCROLL_BACK_SCALE) {
			int dx = delta;
			mScroller.startScroll(getScrollX(), 0, dx, 0, 300);
			postInvalidate();
		} else {
			mScrollToIndex = mCurrentIndex - 1;
			if (mScrollToIndex < 0) {
				mScrollToIndex = 0;
			}
			int dx = getScrollX() - getWidth() * mScrollToIndex;
			mScroller.startScroll(getScrollX(), 0, -dx, 0, 300);
			postInvalidate();
		}
	}

	/**
	 * Receives the page index from setCurrentIndex or when an animation lands on its target page.
	 */
	public interface OnScrollListener {
		void onScrollTo(int aim);
	}
}
