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

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

        assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, "http://localhost:9/download.html"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://localhost:9/download.html", view.getDataString());

        // every app link of the stand-in page opens its package's launcher activity
        String page = new String(Files.readAllBytes(Paths.get("stubs/server/recommend.html")), "UTF-8");
        Matcher link = Pattern.compile("href=\"([a-z]+):[^\"]*\"").matcher(page);
        int apps = 0;
        while (link.find()) {
            String pkg = (String) activity.appPackages.get(link.group(1));
            ComponentName main = new ComponentName(pkg, pkg + ".Main");
            shadowOf(activity.getPackageManager()).addActivityIfNotPresent(main);
            IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
            filter.addCategory(Intent.CATEGORY_LAUNCHER);
            shadowOf(activity.getPackageManager()).addIntentFilterForActivity(main, filter);
            shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, link.group(0).substring(6, link.group(0).length() - 1));
            assertEquals(main, shadowOf(activity).getNextStartedActivity().getComponent());
            apps++;
        }
        assertEquals(3, apps);

        activity.findViewById(R.id.finish_button).performClick();
        assertTrue(activity.isFinishing());
    }
}
