/*
 * Each tap writes its new state at the tapped row's index into a static array that OkListener
 * saves into the engine's flags and ScopeCancelListener resets from them.
 */
package com.lorvavik.ibohao;

import android.content.DialogInterface;

/**
 * Keeps the search scope dialog's checks in IbohaoActivity.dialogChecked.
 */
final class MultiChoiceListener implements DialogInterface.OnMultiChoiceClickListener {
	final IbohaoActivity activity;

	MultiChoiceListener(IbohaoActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		IbohaoActivity.dialogChecked[which] = isChecked;
	}
}
