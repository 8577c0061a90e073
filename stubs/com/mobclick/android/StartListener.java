package com.mobclick.android;

import android.content.Intent;

/**
 * Part of the analytics SDK stand-in (see b): the app's listener for the screens the SDK asks to
 * start.
 */
public interface StartListener {
    void onStart(Intent intent);
}
