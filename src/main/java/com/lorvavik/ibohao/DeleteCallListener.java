/*
 * Dialog click handler that deletes the given URI through the content resolver, then removes from
 * ContactCache the contact whose id is the URI's last path segment.
 */
package com.lorvavik.ibohao;

import android.content.DialogInterface;
import android.net.Uri;

import com.lorvavik.contacts.ContactCache;

final class DeleteCallListener implements DialogInterface.OnClickListener {
	final IbohaoContactsActivity activity;
	private final Uri uri;
	private final ContactCache store;

	DeleteCallListener(final IbohaoContactsActivity activity,
			final Uri uri, final ContactCache store) {
		this.activity = activity;
		this.uri = uri;
		this.store = store;
	}

	@Override
	public final void onClick(final DialogInterface dialog,
			final int which) {
		activity.getApplicationContext().getContentResolver()
				.delete(uri, null, null);
		final String idString = uri.getLastPathSegment();
		// Long.valueOf throws if the last segment is not a number.
		store.removeContact(Long.valueOf(idString));
	}

}
