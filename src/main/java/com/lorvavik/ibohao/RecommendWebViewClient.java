package com.lorvavik.ibohao;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

final class RecommendWebViewClient extends WebViewClient {
	final RecommendAppActivity activity;
	
	RecommendWebViewClient(RecommendAppActivity activity) {
		this.activity = activity;
	}

	public final boolean shouldOverrideUrlLoading(WebView webview, String s) {
		// http and https links go to an outside viewer; returning true stops the WebView loading
		// them.
		if(s.startsWith("http")) {
			Uri uri = Uri.parse(s);
			Intent intent = new Intent("android.intent.action.VIEW", uri);
			String s1 = activity.getPackageName();
			intent.putExtra("com.android.browser.application_id", s1);
			activity.startActivity(intent);
		}
		else {
			// Other links name an app; launch its package
			int i = s.lastIndexOf(":");
			// Non-http links must contain a colon; the text before the last one is the key into
			// appPackages.
			String s2 = s.substring(0, i);
			Map map = activity.appPackages;
			String s3 = (String)map.get(s2);
			PackageManager packagemanager = activity.getPackageManager();
			Intent intent1 = s3 == null ? null : packagemanager.getLaunchIntentForPackage(s3);
			// An app that is unknown or not installed is not launched.
			if (intent1 != null)
				activity.startActivity(intent1);
		}
		return true;
	}
}
