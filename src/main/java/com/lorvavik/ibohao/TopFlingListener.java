package com.lorvavik.ibohao;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class TopFlingListener extends GestureDetector.SimpleOnGestureListener {
	final IbohaoActivity activity;

	private TopFlingListener(final IbohaoActivity activity) {
		super();
		this.activity = activity;
	}

	// package-visible entry point; the extra parameter only tells it apart from the private constructor
	TopFlingListener(final IbohaoActivity activity, final byte marker) {
		this(activity);
	}

	@Override
	public final boolean onFling(final MotionEvent paramMotionEvent1,
			final MotionEvent paramMotionEvent2, final float paramFloat1,
			final float paramFloat2) {
		// Vertical velocity is in pixels per second, and negative means upward. A gentle upward
		// fling shows the dial pad, but hiding it needs a downward fling faster than 1000.
		if (paramFloat2 < -50.0F)
			activity.setDialpadVisible(true);
		else if (paramFloat2 > 1000.0F)
			activity.setDialpadVisible(false);
		return super.onFling(paramMotionEvent1, paramMotionEvent2, paramFloat1,
				paramFloat2);
	}

}
