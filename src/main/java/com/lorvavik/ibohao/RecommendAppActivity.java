package com.lorvavik.ibohao;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.lorvavik.net.UpdateChecker;

import java.util.HashMap;

/**
 * Recommended apps: a page from the update server in a WebView. Its links that name an app
 * ("key:anything") open that app's package through appPackages; web links open outside.
 */
public class RecommendAppActivity extends Activity {
	final HashMap appPackages = new HashMap();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.recommend_app);
		appPackages.put("calendar", "com.android.calendar");
		appPackages.put("messaging", "com.android.mms");
		appPackages.put("contacts", "com.android.contacts");
		findViewById(R.id.finish_button).setOnClickListener(new FinishClickListener(this));
		WebView webView = (WebView) findViewById(R.id.recommend_web);
		webView.setWebViewClient(new RecommendWebViewClient(this));
		webView.loadUrl(UpdateChecker.getServerFile(this, UpdateChecker.RECOMMEND_PAGE));
	}
}
