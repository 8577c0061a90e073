/*
 * Receives async query results for IbohaoContactsActivity and holds the activity only through a
 * weak reference. The context passed in must be that activity, or the cast throws.
 */
package com.lorvavik.ibohao;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;

final class QueryHandler extends AsyncQueryHandler {
    protected final WeakReference activityRef;

    public QueryHandler(Context context) {
        super(context.getContentResolver());
        activityRef = new WeakReference((IbohaoContactsActivity)context);
    }

    protected final void onQueryComplete(int token, Object cookie, Cursor cursor) {
        IbohaoContactsActivity activity = (IbohaoContactsActivity)activityRef.get();
        // When the activity is gone or finishing, nothing takes the cursor, so it is closed here.
        if(activity == null || activity.isFinishing()) {
            if(cursor != null)
                cursor.close();
            return;
        }
        activity.adapter.changeCursor(cursor);
        // The saved list state is applied after the data arrives, so the restored position refers
        // to loaded rows.
        if(activity.savedListState != null) {
            activity.listView.onRestoreInstanceState(activity.savedListState);
            // Restored once, after the first result.
            activity.savedListState = null;
        }
    }
}
