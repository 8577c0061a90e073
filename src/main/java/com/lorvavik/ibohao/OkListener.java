package com.lorvavik.ibohao;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvavik.contacts.ContactCache;
import com.lorvavik.contacts.SearchEngine;

/**
 * The search scope dialog's OK: the checks become the engine's flags and are saved, and the
 * details of newly checked kinds are loaded.
 */
final class OkListener implements DialogInterface.OnClickListener {
	final IbohaoActivity activity;

	OkListener(IbohaoActivity activity) {
		this.activity = activity;
	}

	public void onClick(DialogInterface dialog, int which) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(activity).edit();
		for (int i = 0; i < IbohaoActivity.SEARCH_KEYS.length; i++) {
			SearchEngine.enabledFlags[i] = IbohaoActivity.dialogChecked[i];
			editor.putBoolean(IbohaoActivity.SEARCH_KEYS[i], IbohaoActivity.dialogChecked[i]);
		}
		editor.commit();
		if (ContactCache.needsReload()) {
			activity.showProgress();
			activity.contactCache.startLoad(activity, activity.uiHandler, 1);
		}
	}
}
