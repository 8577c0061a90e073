package com.lorvavik.ibohao;

import android.content.ActivityNotFoundException;
import android.content.Intent;

import com.mobclick.android.StartListener;

/**
 * Starts the screens that the analytics SDK asks for (its feedback screen).
 */
final class ActivityStartListener implements StartListener {
	final IbohaoActivity activity;

	ActivityStartListener(IbohaoActivity activity) {
		this.activity = activity;
	}

	public void onStart(Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
		}
	}
}
