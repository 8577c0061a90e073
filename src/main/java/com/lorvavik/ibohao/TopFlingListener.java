/*
 * Gesture listener for vertical flings: an upward fling faster than 50 pixels per second shows the
 * dialpad and a downward one faster than 1000 hides it, while slower flings change nothing.
 */
package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class TopFlingListener extends GestureDetector.SimpleOnGestureListener {
	final IbohaoActivity activity;

	TopFlingListener(final IbohaoActivity activity) {
		this.activity = activity;
	}

	@Override
	public final boolean onFling(final MotionEvent down,
			final MotionEvent up, final float velocityX,
			final float velocityY) {
		if (velocityY < -50.0F)
			activity.setDialpadVisible(true);
		else if (velocityY > 1000.0F)
			activity.setDialpadVisible(false);
		return super.onFling(down, up, velocityX,
				velocityY);
	}

}
