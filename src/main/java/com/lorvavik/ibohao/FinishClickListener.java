/*
 * Click listener that closes the RecommendAppActivity it was built with.
 */
package com.lorvavik.ibohao;

import android.view.View;

final class FinishClickListener implements android.view.View.OnClickListener {
	final RecommendAppActivity activity;
	
	FinishClickListener(RecommendAppActivity activity) {
		this.activity = activity;
	}

	public final void onClick(View view) {
		activity.finish();
	}
}
