package com.lorvavik.ibohao;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.provider.ContactsContract;

/**
 * Deletes the contact once the user confirms, drops it from the cache and searches again so that
 * it leaves the results.
 */
final class DeleteConfirmListener implements DialogInterface.OnClickListener {
	final IbohaoActivity activity;
	private final long contactId;

	DeleteConfirmListener(IbohaoActivity activity, long contactId) {
		this.activity = activity;
		this.contactId = contactId;
	}

	public void onClick(DialogInterface dialog, int which) {
		activity.getContentResolver().delete(
				ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId), null, null);
		activity.contactCache.removeContact(Long.valueOf(contactId));
		activity.pendingQueries.add(activity.input.getText().toString());
		activity.processQuery();
	}
}
