/*
 * Decides whether a dialed number gets the user's configured dial prefix. A prefix is added only
 * when the use_ip_dial setting is on, the number's location is known, and that location differs
 * from the stored myCity. getPrefixIndex separately reports which entry of zonePrefixes a string
 * starts with.
 */
package com.lorvavik.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import com.lorvavik.location.PhoneLocation;

public final class PrefixChecker {
    public static String zonePrefixes[] =  {"12593", "17951", "17909", "17910", "17911", "17996", "17998"};
    public static String countryCodes[] =  {"86", "+86"};   
    
    
    /**
     * Returns -1 when nothing matches. Index 0 is tested first, and the others only for strings
     * that begin with 179, so "17910..." gives 3.
     */
    public static int getPrefixIndex(String str) {
        if (str.startsWith(zonePrefixes[0])) {
            return 0;
        }
        
        if (str.startsWith("179")) {
            int len = zonePrefixes.length;
            for (int i = 1; i < len; i++) {
                String pre = zonePrefixes[i];
                if (str.startsWith(pre)) {
                    return i;
                }
            }
        }
        
        return -1;
    }
    
    public static String applyIpDialPrefix(Context context, String phoneNumber) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        if (!prefs.getBoolean("use_ip_dial", false) ) {
            return phoneNumber;
        }
        
        String toCheckCode = phoneNumber;
        // The +86 is removed before the lookup and stays removed in the prefixed result, so prefix
        // 17951 with +8613800000000 gives 1795113800000000.
        if (phoneNumber.startsWith("+86")) {
            toCheckCode = phoneNumber.substring(3);
        }
        
        String loc =  PhoneLocation.lookupLocation(context, toCheckCode);
        if ( TextUtils.isEmpty(loc) ) {
            return phoneNumber;
        }

        String myCity = prefs.getString("myCity", "");
        // The number comes back unchanged when no home city is stored or the callee's location
        // equals it.
        if (TextUtils.isEmpty(myCity) || TextUtils.equals(loc, myCity)) {
            return phoneNumber;
        }
      
        // An empty prefix setting returns the number without any leading +86.
        String dialPrefix = prefs.getString("ip_dial_edittext", "");
        return dialPrefix + toCheckCode;

    }
 
}
