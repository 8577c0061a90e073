/*
 * One handler per activity. The contact cache, SearchEngine and UpdateChecker send their results
 * to it, and each message becomes a call on the activity or a dialog, on the main thread.
 */
package com.lorvavik.ibohao;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.lorvavik.contacts.SearchEngine;
import com.lorvavik.net.UpdateChecker;

/**
 * Takes the dialer's background results on the main thread: the contact cache's loads (0 loaded
 * or synced, 1 details merged, 4 reloaded), the end of a search and the update check's answer.
 */
final class UiHandler extends Handler {
	final IbohaoActivity activity;

	UiHandler(IbohaoActivity activity) {
		this.activity = activity;
	}

	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
		case 1:
			IbohaoActivity.dismissProgress(activity);
			break;
		case 4:
			IbohaoActivity.dismissProgress(activity);
			IbohaoActivity.refreshSearchResults(activity);
			break;
		// The search is marked ended and its results are shown before processQuery runs again, so
		// a query queued meanwhile can start.
		case SearchEngine.MSG_SEARCH_DONE:
			IbohaoActivity.endSearch(activity);
			activity.updateSearchResults();
			activity.processQuery();
			break;
		case UpdateChecker.MSG_UPDATE:
			AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(R.string.update_title);
			if (msg.arg1 == UpdateChecker.NEWER) {
				// UpdateChecker resolves newest[1] against the version file's URL, so the download
				// button opens an absolute link with ACTION_VIEW.
				final String[] newest = (String[]) msg.obj;
				builder.setMessage(activity.getString(R.string.update_newer, newest[0]))
						.setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newest[1])));
							}
						}).setNegativeButton(android.R.string.cancel, null);
			} else {
				// CURRENT and FAILED share a plain OK dialog, and any other arg1 also reads as
				// failed.
				builder.setMessage(msg.arg1 == UpdateChecker.CURRENT ? R.string.update_current
						: R.string.update_failed).setPositiveButton(android.R.string.ok, null);
			}
			builder.show();
			break;
		}
	}
}
