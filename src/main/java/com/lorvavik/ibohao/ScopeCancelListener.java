package com.lorvavik.ibohao;

import android.content.DialogInterface;

import com.lorvavik.contacts.SearchEngine;

/**
 * The search scope dialog's cancel: the checks go back to the engine's flags.
 */
final class ScopeCancelListener implements DialogInterface.OnClickListener {
	final IbohaoActivity activity;

	ScopeCancelListener(IbohaoActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		System.arraycopy(SearchEngine.enabledFlags, 0, IbohaoActivity.dialogChecked, 0,
				IbohaoActivity.dialogChecked.length);
	}
}
