/*
 * Checks when applyIpDialPrefix puts the stored IP prefix ("17951") in front of a number. It needs
 * use_ip_dial on, a myCity value, and a number whose looked-up place differs from myCity. All the
 * settings go through the default SharedPreferences, so each step builds on the previous one.
 */
package com.lorvavik.device;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvavik.location.PhoneLocation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefixCheckerTest {
    @Test
    public void ipPrefixOnlyWhenOnAndThePlaceDiffersFromMyCity() {
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putString("ip_dial_edittext", "17951").commit();
        // myCity is whatever lookupLocation gives for area code 010, so the city name is not
        // written into the test. use_ip_dial is still unset, so the next call leaves the number as
        // it is.
        prefs.edit().putString("myCity", PhoneLocation.lookupLocation(context, "010")).commit();
        assertEquals("075512345678", PrefixChecker.applyIpDialPrefix(context, "075512345678"));

        prefs.edit().putBoolean("use_ip_dial", true).commit();
        assertEquals("17951075512345678", PrefixChecker.applyIpDialPrefix(context, "075512345678"));
        // The +86 country code is dropped before the prefix goes on: +8615033334444 becomes
        // 15033334444, then 1795115033334444.
        assertEquals("1795115033334444", PrefixChecker.applyIpDialPrefix(context, "+8615033334444"));
        // 13800138000 resolves to the same place as 010 (北京 in the activity tests), so it gets no
        // prefix.
        assertEquals("13800138000", PrefixChecker.applyIpDialPrefix(context, "13800138000"));
        assertEquals("19900000000", PrefixChecker.applyIpDialPrefix(context, "19900000000"));

        // With myCity gone there is no place to compare with, so no prefix is added even though
        // use_ip_dial is on.
        prefs.edit().remove("myCity").commit();
        assertEquals("075512345678", PrefixChecker.applyIpDialPrefix(context, "075512345678"));
    }
}
