package com.lorvavik.location;

import android.content.Context;
import android.util.Log;

import com.lorvavik.contacts.PhoneEntry;
import com.lorvavik.device.PrefixChecker;
import com.lorvavik.ibohao.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Where a number is from, out of res/raw/phone_location.txt ("prefix<TAB>place" lines), read once.
 */
public final class PhoneLocation {
    private static HashMap places;

    /**
     * The place of a number, a mobile or fixed-line number or an area code alone; "" when unknown.
     */
    public static String lookupLocation(Context context, String number) {
        String place = (String) getPlaces(context).get(Integer.valueOf(extractPrefix(number)));
        return place == null ? "" : place;
    }

    /**
     * After the IP prefix and country code: the first 7 digits of a mobile number (1 and a digit
     * other than 0), else the area code without its 0 (2 digits for 010 and 02x, 3 for the rest);
     * 0 when there is none. After a country code the area code's 0 may be left out ("+86 10 ...").
     * Spaces and dashes are left out first.
     */
    public static int extractPrefix(String number) {
        number = number.replace(" ", "").replace("-", "");
        int index = PrefixChecker.getPrefixIndex(number);
        if (index != -1) {
            number = number.substring(PrefixChecker.zonePrefixes[index].length());
        }
        boolean country = false;
        for (int i = 0; i < PrefixChecker.countryCodes.length; i++) {
            if (number.startsWith(PrefixChecker.countryCodes[i])) {
                number = number.substring(PrefixChecker.countryCodes[i].length());
                country = true;
                break;
            }
        }

        int length;
        if (number.startsWith("1") && !number.startsWith("10")) {
            length = 7;
        } else {
            if (country && !number.startsWith("0")) {
                number = "0" + number;
            }
            if (number.startsWith("01") || number.startsWith("02")) {
                length = 3;
            } else if (number.startsWith("0")) {
                length = 4;
            } else {
                return 0;
            }
        }
        if (number.length() < length) {
            return 0;
        }
        try {
            return Integer.parseInt(number.substring(0, length));
        } catch (NumberFormatException e) {
            // '*', '#' or other marks of the dial pad
            return 0;
        }
    }

    /**
     * Sets each PhoneEntry's label to the place of its sortKey (extractPrefix of its number, as
     * ContactCache sets it), "" when unknown.
     */
    public static void fillLocations(Context context, ArrayList phones) {
        HashMap map = getPlaces(context);
        for (int i = 0; i < phones.size(); i++) {
            PhoneEntry pe = (PhoneEntry) phones.get(i);
            String place = (String) map.get(Integer.valueOf(pe.sortKey));
            pe.label = place == null ? "" : place;
        }
    }

    private static synchronized HashMap getPlaces(Context context) {
        if (places != null) {
            return places;
        }
        HashMap map = new HashMap();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(
                    context.getResources().openRawResource(R.raw.phone_location), "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.startsWith("#")) {
                    continue;
                }
                int tab = line.indexOf('\t');
                map.put(Integer.valueOf(line.substring(0, tab)), line.substring(tab + 1));
            }
            reader.close();
        } catch (IOException e) {
            Log.w("ibohao", "Cannot read the location data", e);
        }
        places = map;
        return places;
    }
}
