/*
 * Checks RecommendAppActivity: its WebView loads recommend.html under the update_server setting,
 * and its WebViewClient takes over link clicks. It sends http links to a VIEW intent and app links
 * to the launcher activity of a package named in appPackages.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class RecommendAppActivityTest {
    @Test
    public void pageFromTheSettingAndItsLinks() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("update_server", "http://localhost:9/").commit();
        RecommendAppActivity activity = Robolectric.setupActivity(RecommendAppActivity.class);
        WebView web = (WebView) activity.findViewById(R.id.recommend_web);
        ShadowWebView shadowWeb = shadowOf(web);
        assertEquals("http://localhost:9/recommend.html", shadowWeb.getLastLoadedUrl());

        // A return of true means the client handled the link itself, so the WebView does not load
        // it.
        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:9/download.html"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:9/download.html", view.getDataString());

        // an app link of the stand-in page opens its package's launcher activity, once installed
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "calendar:open");
        assertNull(shadowOf(activity).getNextStartedActivity());
        String pkg = (String) activity.appPackages.get("calendar");
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        // The link resolves only after the package manager knows both the activity and a MAIN and
        // LAUNCHER filter for it; the .Main class name is chosen by the test.
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "calendar:open");
        assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());

        // The finish button ends the activity.
        activity.findViewById(R.id.finish_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
