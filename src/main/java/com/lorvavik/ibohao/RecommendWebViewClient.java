/*
 * Handles every link clicked in the recommendation WebView. URLs starting with "http" go to an
 * outside viewer through ACTION_VIEW, tagged with this app's package. Other URLs are looked up in
 * activity.appPackages and start that package's launch intent.
 */
package com.lorvavik.ibohao;

import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class RecommendWebViewClient extends WebViewClient {
	final RecommendAppActivity activity;
	
	RecommendWebViewClient(RecommendAppActivity activity) {
		this.activity = activity;
	}

	public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
		// The prefix also matches https.
		if(url.startsWith("http")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
			activity.startActivity(intent);
		}
		else {
			// Other links name an app; launch its package
			int colon = url.lastIndexOf(":");
			// Such URLs must contain a colon, and the key is the text before the last one, so
			// "app:x:1" gives "app:x".
			String key = url.substring(0, colon);
			String packageName = (String)activity.appPackages.get(key);
			Intent launchIntent = packageName == null ? null : activity.getPackageManager().getLaunchIntentForPackage(packageName);
			// An app that is unknown or not installed is not launched.
			if (launchIntent != null)
				activity.startActivity(launchIntent);
		}
		// Returning true keeps the WebView from loading any URL itself.
		return true;
	}
}
