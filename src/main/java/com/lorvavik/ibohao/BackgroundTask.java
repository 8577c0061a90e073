package com.lorvavik.ibohao;

/**
 * Run on its own thread at every resume of the dialer: refreshes the hot ranking when
 * IbohaoActivity.refreshHotIfNeeded says so.
 */
final class BackgroundTask implements Runnable {
	final IbohaoActivity activity;

	BackgroundTask(IbohaoActivity activity) {
		this.activity = activity;
	}

	public void run() {
		IbohaoActivity.refreshHotIfNeeded(activity);
	}
}
