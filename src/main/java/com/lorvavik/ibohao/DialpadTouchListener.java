package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches touches on the dial pad for flings (TopFlingListener); the keys still get their clicks.
 */
final class DialpadTouchListener implements View.OnTouchListener {
	final IbohaoActivity activity;
	private final GestureDetector detector;

	DialpadTouchListener(IbohaoActivity activity) {
		this.activity = activity;
		detector = new GestureDetector(new TopFlingListener(activity));
	}

	public boolean onTouch(View view, MotionEvent event) {
		detector.onTouchEvent(event);
		return false;
	}
}
