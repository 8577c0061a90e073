package com.lorvavik.ibohao;

import android.content.DialogInterface;

final class DeleteCancelListener implements DialogInterface.OnClickListener {
	final IbohaoActivity activity;

	DeleteCancelListener(IbohaoActivity activity) {
		this.activity = activity;
	}

	/**
	 * Keeps the contact; the dialog closes by itself.
	 */
	public void onClick(DialogInterface dialog, int which) {
	}
}
