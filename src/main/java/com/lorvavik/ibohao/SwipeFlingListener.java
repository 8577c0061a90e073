package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class SwipeFlingListener extends GestureDetector.SimpleOnGestureListener {
	final IbohaoActivity activity;

	private SwipeFlingListener(final IbohaoActivity activity) {
		super();
		this.activity = activity;
	}

	// package-visible entry point; the extra parameter only tells it apart from the private constructor
	SwipeFlingListener(final IbohaoActivity activity, final byte marker) {
		this(activity);
	}

	@Override
	public final boolean onFling(final MotionEvent paramMotionEvent1,
			final MotionEvent paramMotionEvent2, final float paramFloat1,
			final float paramFloat2) {
		// A vertical fling faster than 100 pixels per second in either direction hides the dial
		// pad. Slower flings leave it unchanged.
		if (paramFloat2 < -100.0F)
			activity.setDialpadVisible(false);
		else if (paramFloat2 > 100.0F)
			activity.setDialpadVisible(false);
		return super.onFling(paramMotionEvent1, paramMotionEvent2, paramFloat1,
				paramFloat2);
	}

}
