package com.lorvavik.ibohao;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;

import java.lang.ref.WeakReference;

final class QueryHandler extends AsyncQueryHandler {
    /**
     * Weak, so a pending query does not keep a finished activity alive.
     */
    protected final WeakReference activityRef;

    public QueryHandler(Context context) {
        super(context.getContentResolver());
        // The cast throws ClassCastException unless the context is an IbohaoContactsActivity.
        activityRef = new WeakReference((IbohaoContactsActivity)context);
    }

    protected final void onQueryComplete(int i, Object obj, Cursor cursor) {
        IbohaoContactsActivity ibohaoactivity = (IbohaoContactsActivity)activityRef.get();
        // With the activity gone or finishing, no adapter takes the cursor, so it is closed here.
        if(ibohaoactivity == null || ibohaoactivity.isFinishing()) {
            if(cursor != null)
                cursor.close();
            return;
        }
        ibohaoactivity.adapter.changeCursor(cursor);
        if(ibohaoactivity.savedListState != null) {
            ibohaoactivity.listView.onRestoreInstanceState(ibohaoactivity.savedListState);
            // Restored once, after the first result.
            ibohaoactivity.savedListState = null;
        }
    }
}
