package com.lorvavik.ibohao;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.lorvavik.device.PrefixChecker;

/**
 * What the screens do with a number: call it (with the IP prefix where the settings ask for it),
 * call it as it is, or write it a text message.
 */
final class ContactActions {
	/**
	 * When the last call went off hook, set by CallStateListener.
	 */
	static long offhookTime;

	static void call(Context context, String number) {
		dial(context, PrefixChecker.applyIpDialPrefix(context, number));
	}

	static void dial(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.fromParts("tel", number, null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * A number picked in SetPrimaryDialog is called.
	 */
	static void handleNumberClick(Context context, String number) {
		call(context, number);
	}

	/**
	 * The message icon beside a number in SetPrimaryDialog writes it a text message.
	 */
	static void handleNumberIconClick(Context context, String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The first raw contact of the contact, or -1 when it has none.
	 */
	static long getRawContactId(ContentResolver resolver, long contactId) {
		long rawId = -1;
		Cursor c = resolver.query(ContactsContract.RawContacts.CONTENT_URI,
				new String[] { ContactsContract.RawContacts._ID },
				ContactsContract.RawContacts.CONTACT_ID + "=?",
				new String[] { String.valueOf(contactId) }, null);
		if (c != null) {
			if (c.moveToFirst()) {
				rawId = c.getLong(0);
			}
			c.close();
		}
		return rawId;
	}
}
