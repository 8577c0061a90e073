/*
 * Drives IbohaoService under Robolectric by setting call states on the shadow TelephonyManager and
 * running or advancing the paused main looper, then judges the service by the toasts ShadowToast
 * recorded and by ContactCache's static dirty flags. ring and wait are the two steps the tests
 * combine: ring delivers a ringing number, and wait lets delayed posts fire.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavik.TestPhone;
import com.lorvavik.contacts.ContactCache;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IbohaoServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowTelephonyManager phone = shadowOf(
            (TelephonyManager) app.getSystemService(TelephonyManager.class));

    @After
    public void restore() {
        // The flags are static, so a value set in one test would still hold in the next; the
        // second test also calls this partway through to start clean.
        ContactCache.contactsDirty = false;
        ContactCache.phonesDirty = false;
    }

    private void ring(String number) {
        phone.setCallState(TelephonyManager.CALL_STATE_RINGING, number);
        // idle runs only tasks that are already due and does not move the clock, so delayed
        // repeats are left for wait.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void wait(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void bootStartsTheService() {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(IbohaoService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void changesMarkTheCacheDirtyUntilDestroyed() throws Exception {
        ServiceController<IbohaoService> controller = Robolectric.buildService(IbohaoService.class).create();
        TestPhone.install("contact 张三\nphone 13800138000\n");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ContactCache.contactsDirty);
        assertTrue(ContactCache.phonesDirty);

        controller.destroy();
        restore();
        // After destroy, neither a data change nor a ring may set a flag or show a toast.
        TestPhone.install("contact 李四\nphone 13912345678\n");
        ring("13800138000");
        assertFalse(ContactCache.contactsDirty || ContactCache.phonesDirty);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void ringingShowsThePlaceUntilAnsweredOrOver() {
        // The value is stored with spaces, and the expected y offset of 120 shows it is trimmed
        // before it is parsed.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("attr_display_location", " 120 ").commit();
        Robolectric.buildService(IbohaoService.class).create();
        ring("13800138000");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals("北京", ((TextView) toast.getView()).getText().toString());
        assertEquals(Gravity.TOP, toast.getGravity());
        assertEquals(120, toast.getYOffset());
        // Two seconds later the count is 2, so the place is shown again while the phone keeps
        // ringing.
        wait(2);
        assertEquals(2, ShadowToast.shownToastCount());

        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK, null);
        assertTrue(ContactActions.offhookTime > 0);
        // Going off-hook stops the repeats: six more seconds leave the count at 2.
        wait(6);
        assertEquals(2, ShadowToast.shownToastCount());

        ring("13800138000");
        assertEquals(3, ShadowToast.shownToastCount());
        phone.setCallState(TelephonyManager.CALL_STATE_IDLE, null);
        // Going idle must cancel the toast that was read at the first ring.
        assertTrue(shadowOf(toast).isCancelled());
        wait(6);
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test
    public void nothingShowsWithTheOptionOffOrAnUnknownPlace() {
        Robolectric.buildService(IbohaoService.class).create();
        ring("19912345678");
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("attr_incall_option", false).commit();
        ring("13800138000");
        // Four seconds give any repeat time to show, and none may appear, whether the place is
        // unknown or attr_incall_option is off.
        wait(4);
        assertEquals(0, ShadowToast.shownToastCount());
    }
}
