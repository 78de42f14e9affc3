/*
 * List view with a load-more footer that the user taps, or pulls up past the list's end, to
 * request the next page. Touch moves grow the footer's bottom padding and move mLoadState through
 * the pull and release states, flipping an arrow at each change. Lifting the finger in the release
 * state starts a load through OnLoadMoreListener.onLoadMore. The caller then ends the load with
 * onLoadComplete, onLoadFinish or onLoadError, because LOADING blocks further pulls and taps. The
 * list is its own scroll listener and forwards scroll events to any listener set from outside.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sohu.store.R;
import com.sohu.store.util.GlobalUtil;

/**
 * @ClassName: EnhanceListView
 * @Description: 主要在下拉更多的listview
 *
 */
public class EnhanceListView extends ListView implements AbsListView.OnScrollListener {
    
    /**
     * Footer states held in mLoadState. CLICK_TO_LOAD is the idle state, LOADING and LOAD_FINISH
     * block both pulls and taps, and LOAD_ERROR lets a tap retry.
     */
    private static final int PULL_TO_LOAD = 2;
    private static final int RELEASE_TO_LOAD = 3;
    private static final int LOADING = 4;
    private static final int LOAD_FINISH = 5;
    private static final int LOAD_ERROR = 6;
    private static final int CLICK_TO_LOAD = 1;
    
    private RotateAnimation mReverseFlipAnimation;
    private RotateAnimation mFlipAnimation;
    
    private View mLoadView;
    private View mLoadHackView;
    private ProgressBar mLoadViewProgress;
    private ImageView mLoadViewImage;
    private TextView mLoadViewText;
    
    /**
     * Footer height, measured once in init. The footer counts as fully shown when its top is at
     * most the list height minus this value.
     */
    private int mLoadViewHeight;
    private int mLoadOriginalBottomPadding;
    
    private int mLoadState;
    private LayoutInflater mInflater;
    /**
     * Y of the last ACTION_DOWN. Moves do not update it, so drag distances are measured from the
     * touch-down point.
     */
    private int mLastMotionY;
    private int mTouchSlop;
    /**
     * Listener set from outside. The list stays the real scroll listener and forwards events to
     * this one.
     */
    private OnScrollListener mOnScrollListener;
    
    private OnLoadMoreListener mOnLoadMoreListener;
    private int mCurrentScrollState;

    public EnhanceListView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }
    
    public EnhanceListView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EnhanceListView(final Context context) {
        this(context, null);
    }

    private void init(final Context context) {
        ViewConfiguration configuration = ViewConfiguration.get(context);
        mTouchSlop = configuration.getScaledTouchSlop();
        mFlipAnimation = new RotateAnimation(0, -180, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mFlipAnimation.setInterpolator(new LinearInterpolator());
        mFlipAnimation.setDuration(250);
        mFlipAnimation.setFillAfter(true);
        mReverseFlipAnimation = new RotateAnimation(-180, 0, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
        mReverseFlipAnimation.setInterpolator(new LinearInterpolator());
        mReverseFlipAnimation.setDuration(250);
        mReverseFlipAnimation.setFillAfter(true);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
        mLoadView = mInflater.inflate(R.layout.list_item_loaded_footer, null);
        mLoadHackView = mLoadView.findViewById(R.id.load_item_hack);
        mLoadViewText = (TextView) mLoadView.findViewById(R.id.load_txt);
        mLoadViewProgress = (ProgressBar) mLoadView.findViewById(R.id.load_progress);
        mLoadViewImage = (ImageView) mLoadView.findViewById(R.id.load_image);

        mLoadView.setOnClickListener(new OnClickLoadListener());

        mLoadOriginalBottomPadding = mLoadView.getPaddingBottom();

        mLoadState = CLICK_TO_LOAD;
        addFooterView(mLoadView);

        // The superclass setter is called directly because the override below only stores an
        // outside listener. Without this call, onScrollStateChanged would never run and
        // mCurrentScrollState would stay at 0, the idle state.
        super.setOnScrollListener(this);

        measureView(mLoadView);
        mLoadViewHeight = mLoadView.getMeasuredHeight();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        
        final int y = (int) event.getY();
        
        switch (event.getAction()) {
            
            case MotionEvent.ACTION_DOWN:
                mLastMotionY = y;
                break;

            case MotionEvent.ACTION_UP :
                if(!isVerticalScrollBarEnabled()){
                    setVerticalScrollBarEnabled(true);
                }
                // Acts only when the last row is visible and no load is running or finished.
                // Example: with a list height of 800 and a footer height of 100, a footer top of
                // 650 in RELEASE_TO_LOAD starts a load. A top of 750 resets the footer and selects
                // the row after the first visible one, pushing the footer back.
                if ((getLastVisiblePosition() == getCount() - 1)
                        && (mLoadState != LOADING && mLoadState != LOAD_FINISH)) {
                    
                    if (mLoadView.getTop() <= getMeasuredHeight() - mLoadViewHeight
                            && mLoadState == RELEASE_TO_LOAD) {// 准备加载了
                        prepareForLoad();
                        onLoad();
                    } else if (mLoadView.getTop() > getMeasuredHeight() - mLoadViewHeight) {// 没有拉到底部
                        resetFooter();
                        setSelection(getFirstVisiblePosition() + 1);// 弹回去
                    }
                }
                break;
                
            case MotionEvent.ACTION_MOVE :
                // startProcess receives the upward drag since touch-down, which is positive when
                // the finger moved up.
                applyFooterPadding(event);
                startProcess(mLastMotionY - y);
                break;
            default :
                
        }
        return super.onTouchEvent(event);
    }

    private void applyFooterPadding(final MotionEvent ev) {
        
        // Zero counts are raised to one so the loops run at least once. Each pass overwrites the
        // padding, so the last history sample of the last pointer decides it.
        int historySize = ev.getHistorySize();
        historySize = historySize == 0 ? 1 : historySize;
        int pointerCount = ev.getPointerCount();
        pointerCount = pointerCount == 0 ? 1 : pointerCount;
        
        for (int h = 0; h < historySize; h++) {
            for (int p = 0; p < pointerCount; p++) {
                // Padding grows only in the pull states that startProcess sets. In any other state
                // the footer keeps its size.
                if (mLoadState == RELEASE_TO_LOAD || mLoadState == PULL_TO_LOAD) {
                    if(isVerticalFadingEdgeEnabled()){
                        setVerticalScrollBarEnabled(false);
                    }
                    try{
                        final int historicalY = (int) ev.getHistoricalY(p, h);
                        // Example: mLastMotionY 400, historicalY 300 give a 100 px drag; 100
                        // / 1.7 truncates to 58 px.
                        final int bottomPadding = (int) ((mLastMotionY - historicalY) / 1.7);
                        mLoadView.setPadding(mLoadView.getPaddingLeft(), mLoadView.getPaddingTop(),
                                mLoadView.getPaddingRight(), bottomPadding);
                    } catch(final IllegalArgumentException e){
                        e.printStackTrace();
                    }

                }
            }
        }
    }

    /**
     * Gives the footer its loading look: original padding, arrow removed, spinner and loading text
     * shown. It sets LOADING but does not call the listener; onLoad does both.
     */
    public void prepareForLoad() {
        resetFooterPadding();
        mLoadViewImage.setVisibility(GONE);
        mLoadViewImage.setImageDrawable(null);
        mLoadViewProgress.setVisibility(VISIBLE);
        mLoadViewText.setText(R.string.loading);
        mLoadState = LOADING;
    }

    private void resetFooter() {
        // If the footer is already idle there is nothing to redo. Otherwise it returns to its
        // tap-to-load look, with the arrow and spinner hidden and the inner part shown again after
        // onLoadFinish(true).
        if (mLoadState != CLICK_TO_LOAD) {
            mLoadState = CLICK_TO_LOAD;
            resetFooterPadding();
            mLoadViewText.setText(R.string.load_more);
            mLoadViewImage.setImageResource(R.drawable.ic_load_arrow);
            mLoadViewImage.clearAnimation();
            mLoadViewImage.setVisibility(View.GONE);
            mLoadViewProgress.setVisibility(View.GONE);
            if(mLoadHackView.getVisibility() != View.VISIBLE){
                mLoadHackView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * loadMore footer view 的padding设置为初始值
     */
    private void resetFooterPadding() {
        mLoadView.setPadding(mLoadView.getPaddingLeft(), mLoadView.getPaddingTop(),
                mLoadView.getPaddingRight(), mLoadOriginalBottomPadding);
    }

    public void onLoadComplete() {
        GlobalUtil.logD("onLoadComplete");
        resetFooter();
    }

    public void onLoadFinish(boolean hideView) {
        GlobalUtil.logD("onLoadFinish");
        // LOAD_FINISH stops further loads from taps and pulls. Only onLoadComplete, through
        // resetFooter, returns the footer to CLICK_TO_LOAD. With hideView, the inner footer part
        // is hidden as well.
        if(mLoadState != LOAD_FINISH){
            mLoadState = LOAD_FINISH;
            mLoadViewText.setText(R.string.load_no_more);
            mLoadViewImage.setImageResource(R.drawable.ic_load_arrow);
            mLoadViewImage.clearAnimation();
            mLoadViewImage.setVisibility(View.GONE);
            mLoadViewProgress.setVisibility(View.GONE);
            if(hideView){
                mLoadHackView.setVisibility(View.GONE);
            }
        }
    }

    public void onLoadFinish() {
        onLoadFinish(false);
    }

    public void onLoadError() {
        GlobalUtil.logD("onLoadError");
        // LOAD_ERROR keeps the footer with an error text, and a tap or a new pull starts another
        // load.
        mLoadState = LOAD_ERROR;
        mLoadViewText.setText(R.string.load_more_error);
        mLoadViewProgress.setVisibility(View.GONE);
    }

    /**
     * Shared entry point for taps and released pulls. The footer enters LOADING before the
     * listener is called, so taps and pulls during the request are ignored.
     */
    public void onLoad() {
        GlobalUtil.logD("onLoad");
        prepareForLoad();
        //请求数据开始
        if (mOnLoadMoreListener != null) {
            mOnLoadMoreListener.onLoadMore();
        }
    }

    private class OnClickLoadListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            // A tap starts a load only from the idle or error state. Taps while loading or
            // finished do nothing.
            if (mLoadState == CLICK_TO_LOAD) {
                mLoadState = LOADING;
                onLoad();
            }else if(mLoadState == LOAD_ERROR){
                mLoadState = LOADING;
                onLoad();
            }
        }
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener loadListener) {
        mOnLoadMoreListener = loadListener;
    }

    public interface OnLoadMoreListener {
        // Do the loadmore ;
        public void onLoadMore();
    }

    private void measureView(final View child) {
        
        ViewGroup.LayoutParams p = child.getLayoutParams();
        if (p == null) {
            p = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        final int childWidthSpec = ViewGroup.getChildMeasureSpec(0, 0, p.width);
        final int lpHeight = p.height;
        final int childHeightSpec;
        // A fixed positive height is measured exactly. MATCH_PARENT or WRAP_CONTENT gets
        // UNSPECIFIED, so the footer reports its natural height.
        if (lpHeight > 0) {
            childHeightSpec = MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY);
        } else {
            childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        child.measure(childWidthSpec, childHeightSpec);
    }

    public void startProcess(final int deltaY) {
        // Moves shorter than the system touch slop are ignored. Example: touch-down at y 500,
        // current y 480 and slop 16 give deltaY 20, so the footer logic runs.
        if(deltaY > mTouchSlop){
            final int firstVisibleItem = getFirstVisiblePosition();
            final int visibleItemCount = getChildCount();
            final int totalItemCount = getCount();
            // During a finger drag with the list's end on screen, the state follows the footer
            // position: fully shown gives RELEASE_TO_LOAD, partly shown gives PULL_TO_LOAD, and
            // each change starts one arrow animation.
            if (mCurrentScrollState == SCROLL_STATE_TOUCH_SCROLL && mLoadState != LOADING && mLoadState != LOAD_FINISH) {
                if (firstVisibleItem + visibleItemCount == totalItemCount) {
                    mLoadViewImage.setVisibility(VISIBLE);
                    if (mLoadView.getTop() <= getMeasuredHeight() - mLoadViewHeight
                            && mLoadState != RELEASE_TO_LOAD) {
                        // 滑到了底部
                        mLoadViewText.setText(R.string.load_release);
                        mLoadViewImage.clearAnimation();
                        mLoadViewImage.startAnimation(mFlipAnimation);
                        mLoadState = RELEASE_TO_LOAD;
                    } else if (mLoadView.getTop() > getMeasuredHeight() - mLoadViewHeight && mLoadState != PULL_TO_LOAD) {
                        mLoadViewText.setText(R.string.load_pull);
                        // Coming from the idle state, the arrow was never flipped, so there is
                        // nothing to turn back.
                        if (mLoadState != CLICK_TO_LOAD) {
                            mLoadViewImage.clearAnimation();
                            mLoadViewImage.startAnimation(mReverseFlipAnimation);
                        }
                        mLoadState = PULL_TO_LOAD;
                    }
                } else {
                    // When the end is not on screen, the pull is cancelled and the idle footer is
                    // restored.
                    mLoadViewImage.setVisibility(View.GONE);
                    resetFooter();
                }
            } else if (mCurrentScrollState == SCROLL_STATE_FLING && firstVisibleItem + visibleItemCount == totalItemCount &&
                    mLoadState != LOADING && mLoadState != LOAD_FINISH) {
                setSelection(getFirstVisiblePosition() + 1);// 弹回去
            }
        }
    }

    @Override
    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount,
            final int totalItemCount) {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, firstVisibleItem, visibleItemCount, totalItemCount);
        }
    }

    @Override
    public void onScrollStateChanged(final AbsListView view, final int scrollState) {
        mCurrentScrollState = scrollState;
        if (mOnScrollListener != null) {
            mOnScrollListener.onScrollStateChanged(view, scrollState);
        }
    }
    
    @Override
    public void onRestoreInstanceState(Parcelable state) {
        // Any throwable from restoring the given state is caught, and the list restores a snapshot
        // of its own current state instead.
        try{
            super.onRestoreInstanceState(state);
        }catch(Throwable e){
            Parcelable p = onSaveInstanceState();
            super.onRestoreInstanceState(p);
        }
    }

}
