package com.lorvavik.ibohao;

import android.view.MotionEvent;
import android.view.View;

/**
 * Turns a touch of the digits field into a click and keeps the rest of the touch from it, so no
 * keyboard or selection comes up.
 */
final class ClickTouchListener implements View.OnTouchListener {
	final IbohaoActivity activity;

	ClickTouchListener(IbohaoActivity activity) {
		this.activity = activity;
	}

	public boolean onTouch(View view, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP) {
			view.performClick();
		}
		return true;
	}
}
