/*
 * Robolectric tests of the settings screen. They cover the city code setting myCity, the test
 * toast's vertical offset, the share SMS, the refresh_hot switch recounting calls, and the OK
 * result on back. JUnit builds a new instance for each test, so every test gets a fresh activity.
 * restore resets the static ContactCache state that the recount test fills.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvavik.TestPhone;
import com.lorvavik.contacts.ContactCache;
import com.lorvavik.contacts.PinyinEntry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class IbohaoPreferenceActivityTest {
    private final IbohaoPreferenceActivity activity =
            Robolectric.buildActivity(IbohaoPreferenceActivity.class).setup().get();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);

    @After
    public void restore() {
        ContactCache.getInstance().getContacts().clear();
        ContactCache.reloading = false;
        ContactCache.loadCount = 0;
        ContactCache.contactsDirty = false;
        ContactCache.phonesDirty = false;
    }

    private void click(String key) {
        // Simulates a tap on the preference within its screen.
        activity.getPreferenceScreen().findPreference(key).performClick(activity.getPreferenceScreen());
    }

    private int testDisplay(String offset) {
        prefs.edit().putString("attr_display_location", offset).commit();
        click("testdisplay");
        Toast toast = ShadowToast.getLatestToast();
        assertEquals(activity.getString(R.string.test_display_message),
                ((TextView) toast.getView()).getText().toString());
        // The offset the toast was shown at, read back from attr_display_location.
        return toast.getYOffset();
    }

    @Test
    public void cityCodeSetsMyCity() {
        EditTextPreference code = (EditTextPreference) activity.getPreferenceScreen()
                .findPreference("city_code_edittext");
        code.setText("010");
        assertEquals("北京", prefs.getString("myCity", null));
        // Entering 0123 leaves myCity at 北京, the value the 010 entry set.
        code.setText("0123");
        assertEquals("北京", prefs.getString("myCity", null));
    }

    @Test
    public void testDisplayShowsTheToastAtTheOffset() {
        assertEquals(150, testDisplay("150"));
        // A blank offset is shown at 0, and the preference is rewritten as "0". A non-numeric
        // value also gives 0.
        assertEquals(0, testDisplay("  "));
        assertEquals("0", prefs.getString("attr_display_location", null));
        assertEquals(0, testDisplay("abc"));
    }

    @Test
    public void shareOpensAnSmsWithTheText() {
        click("friends_share");
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:", sms.getDataString());
        assertEquals(activity.getString(R.string.setting_share_message), sms.getStringExtra("sms_body"));
    }

    @Test
    public void refreshHotRecountsCallsWhenTurnedOn() throws Exception {
        // Three calls in the log are to the same number, one written with dashes. A recount of 3
        // shows that the dashed form is counted too.
        TestPhone.install("contact 张三\nphone 13800138000\ncall 13800138000 in 5\ncall 13800138000 out 6\n"
                + "call 138-0013-8000 in 7\n");
        ContactCache.getInstance().startLoad(activity, null, 0);
        TestPhone.settle(500);
        PinyinEntry entry = (PinyinEntry) ContactCache.getInstance().getContacts().get(0);
        entry.priority = 0;
        // refresh_hot is a switch. The first click turns it on and recounts, and the second turns
        // it off without recounting, so the priority stays 0.
        click("refresh_hot");
        TestPhone.settle(500);
        assertEquals(3, entry.priority);
        entry.priority = 0;
        click("refresh_hot");
        TestPhone.settle(500);
        assertEquals(0, entry.priority);
    }

    @Test
    public void backReturnsOk() {
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
