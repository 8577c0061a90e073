/*
 * Gets the call log query's cursor to the activity's call log adapter, or closes it when the
 * activity is gone or finishing.
 */
package com.lorvavik.ibohao;

import android.content.AsyncQueryHandler;
import android.database.Cursor;

import java.lang.ref.WeakReference;

/**
 * Hands the call log query's cursor to the dialer's call log list.
 */
final class ActivityQueryHandler extends AsyncQueryHandler {
	/**
	 * Held weakly, so a query still running does not keep a destroyed activity in memory.
	 */
	private final WeakReference activityRef;

	ActivityQueryHandler(IbohaoActivity activity) {
		super(activity.getContentResolver());
		activityRef = new WeakReference(activity);
	}

	@Override
	protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
		IbohaoActivity activity = (IbohaoActivity) activityRef.get();
		if (activity == null || activity.isFinishing()) {
			// No adapter takes the cursor here, so it is closed to release it.
			if (cursor != null)
				cursor.close();
			return;
		}
		activity.callLogAdapter.setCursor(cursor);
	}
}
