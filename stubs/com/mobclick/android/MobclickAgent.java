package com.mobclick.android;

import android.content.Context;

/**
 * Stand-in for the outside analytics SDK's session agent, which is not served. It records nothing.
 */
public final class MobclickAgent {

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }
}
