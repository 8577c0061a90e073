/*
 * Dialog click handler whose onClick ignores the dialog and the button and does nothing.
 */
package com.lorvavik.ibohao;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
	final IbohaoContactsActivity activity;

	NoOpClickListener(final IbohaoContactsActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
	}
}
