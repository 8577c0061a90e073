package com.mobclick.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for the outside analytics and feedback SDK that the app calls as com.mobclick.android.b.
 * That SDK is not served anywhere; this stand-in sends nothing. Session calls do nothing, and the
 * feedback call hands a mail intent to the listener that the app registered.
 */
public final class b {

    private static StartListener listener;

    /** Registers the listener that starts the screens the SDK asks for. */
    public static void a(StartListener startListener) {
        listener = startListener;
    }

    /** Start of the SDK's session work. */
    public static void a() {
    }

    /** The app's screen was created. */
    public static void c(Context context) {
    }

    /** The app's screen was resumed. */
    public static void b(Context context) {
    }

    /** The app's screen was paused. */
    public static void a(Context context) {
    }

    /** Feedback: with no feedback server, the stand-in asks for a mail to be written. */
    public static void d(Context context) {
        if (listener != null) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Feedback");
            listener.onStart(intent);
        }
    }
}
