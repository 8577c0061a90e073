package com.lorvavik.ibohao;

import android.app.Activity;
import android.content.Intent;

/**
 * Hands the extras of the intent a screen was started with on, to a new intent or to the screen's
 * result, so that the screen that started it learns that a number was acted on.
 */
final class IntentHelper {

	static void copyExtras(Intent target, Intent source) {
		if (source != null && source.getExtras() != null) {
			target.putExtras(source);
		}
	}

	static void copyExtras(Activity activity, Intent source) {
		Intent result = new Intent();
		copyExtras(result, source);
		activity.setResult(Activity.RESULT_OK, result);
	}

	static void prepare(Activity activity, Intent source) {
		copyExtras(activity, source);
	}
}
