/*
 * Runs CallLogAdapter's messages on the handler's thread: message 1 refreshes the list after
 * contacts were resolved, message 2 starts the worker, and other codes are ignored.
 */
package com.lorvavik.ibohao;

import android.os.Handler;
import android.os.Message;

final class RefreshHandler extends Handler {
	final CallLogAdapter owner;

	RefreshHandler(final CallLogAdapter adapter) {
		owner = adapter;
	}

	@Override
	public final void handleMessage(final Message message) {
		switch (message.what) {
		case 1:
			owner.notifyDataSetChanged();
			break;
		case 2:
			owner.startWorker();
			break;
		}

	}
}
