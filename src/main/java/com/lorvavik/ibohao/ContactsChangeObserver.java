package com.lorvavik.ibohao;

import android.database.ContentObserver;
import android.os.Handler;
import android.provider.ContactsContract.Contacts;

/**
 * Re-runs the contacts screen's query whenever the contacts change, so the list follows them.
 */
final class ContactsChangeObserver extends ContentObserver {
	final IbohaoContactsActivity activity;

	ContactsChangeObserver(IbohaoContactsActivity activity) {
		super(new Handler());
		this.activity = activity;
	}

	/**
	 * Runs on every resume; dropping the previous registration first keeps one.
	 */
	void register() {
		activity.getContentResolver().unregisterContentObserver(this);
		activity.getContentResolver().registerContentObserver(Contacts.CONTENT_URI, true, this);
	}

	void unregister() {
		activity.getContentResolver().unregisterContentObserver(this);
	}

	@Override
	public void onChange(boolean selfChange) {
		activity.refreshList();
	}
}
