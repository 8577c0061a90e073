/*
 * Gesture listener that hides the dialpad on any vertical fling faster than 100 pixels per second,
 * up or down, then defers to the default fling handling.
 */
package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeFlingListener extends GestureDetector.SimpleOnGestureListener {
	final IbohaoActivity activity;

	SwipeFlingListener(final IbohaoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onFling(final MotionEvent down,
			final MotionEvent up, final float velocityX,
			final float velocityY) {
		if (velocityY < -100.0F)
			activity.setDialpadVisible(false);
		else if (velocityY > 100.0F)
			activity.setDialpadVisible(false);
		return super.onFling(down, up, velocityX,
				velocityY);
	}

}
