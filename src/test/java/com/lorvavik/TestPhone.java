package com.lorvavik;

import android.content.ContentResolver;
import android.os.Looper;

import com.lorvavik.stubs.PhoneDataProvider;
import com.lorvavik.stubs.SampleData;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.StringReader;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Test helper: installs the provider stand-in for both authorities and seeds it. */
public final class TestPhone {

    public static ContentResolver install(String records) throws Exception {
        PhoneDataProvider provider = Robolectric.setupContentProvider(PhoneDataProvider.class,
                "com.android.contacts");
        ShadowContentResolver.registerProviderInternal("call_log", provider);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        SampleData.load(resolver, new StringReader(records));
        return resolver;
    }

    /**
     * Runs the main looper, its clock going along, until background work (such as cache loads)
     * has posted its results.
     */
    public static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
