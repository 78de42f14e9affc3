/*
 * Limits a Gallery to one item per fling and holds its layout still during a drag. onFling turns a
 * horizontal swipe of more than 20 pixels into a single left or right key press. onTouchEvent
 * records touch and move flags before passing each event on, and onLayout reads the move flag.
 */
package com.sohu.store.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * Gallery that moves one item per fling and skips layout while the finger is moving.
 */
public class LowSpeedGallery extends Gallery{
	public LowSpeedGallery(Context context) {
		super(context);
	}

	public LowSpeedGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LowSpeedGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// The horizontal distance is e2 minus e1. A move from 100 to 130 gives 30, which is over
		// 20, so DPAD_LEFT is sent. A move from 130 to 100 gives -30, so DPAD_RIGHT is sent.
		// Within 20 either way the fling returns false and nothing moves.
		boolean isScrollingLeft = e2.getX() - e1.getX() > 20;
		boolean isScrollingRight = e2.getX() - e1.getX() < -20;
		boolean isScrolling = true;
		if(isScrollingLeft){
			onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null);
		}else if(isScrollingRight){
			onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
		}else{
			isScrolling = false;
		}
		return isScrolling;
	}

	public boolean IS＿TOUCHED = false;
	public boolean is_move = false;
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			IS＿TOUCHED = true;
			break;
		case MotionEvent.ACTION_MOVE:
			is_move = true;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			is_move = false;
			IS＿TOUCHED = false;
			break;
		}
		return super.onTouchEvent(event);
	}
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout is skipped from the first ACTION_MOVE until ACTION_UP or ACTION_CANCEL clears
		// is_move.
		if(! is_move ){
			super.onLayout(changed, l, t, r, b);
		}
	}
}
