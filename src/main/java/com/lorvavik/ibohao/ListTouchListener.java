package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Watches touches on the list for flings (SwipeFlingListener); the list still scrolls.
 */
final class ListTouchListener implements View.OnTouchListener {
	final IbohaoActivity activity;
	private final GestureDetector detector;

	ListTouchListener(IbohaoActivity activity) {
		this.activity = activity;
		detector = new GestureDetector(new SwipeFlingListener(activity));
	}

	public boolean onTouch(View view, MotionEvent event) {
		detector.onTouchEvent(event);
		return false;
	}
}
