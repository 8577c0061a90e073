/*
 * Checks PhoneLocation on single numbers through lookupLocation, and on a list through
 * fillLocations after the list is keyed and sorted as the last test's comment describes.
 */
package com.lorvavik.location;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.lorvavik.contacts.PhoneEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PhoneLocationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private String place(String number) {
        return PhoneLocation.lookupLocation(context, number);
    }

    @Test
    public void lookupGivesThePlaceOfMobileFixedLineAndAreaCode() {
        // A +86 country code and separators are dropped, and fixed lines keep or regain their
        // leading 0, so +862368889999 gives 重庆. An area code alone is enough.
        assertEquals("北京", place("13800138000"));
        assertEquals("北京", place("01062345678"));
        assertEquals("深圳", place("0755"));
        assertEquals("常州", place("+8613912345678"));
        assertEquals("重庆", place("+862368889999"));
        assertEquals("深圳", place("+86075512345678"));
        assertEquals("唐山", place("1795115033334444"));
        assertEquals("上海", place("+86 138-0021-0001"));
    }

    @Test
    public void lookupGivesNoPlaceForNumbersOutsideTheData() {
        // Numbers with no place give an empty string, not null. These are a fixed line without its
        // leading 0, a number that is too short, and a number with a star among the digits.
        assertEquals("", place("19912345678"));
        assertEquals("", place("1062345678"));
        assertEquals("", place("138001"));
        assertEquals("", place("1380*0013"));
    }

    @Test
    public void fillLocationsLabelsEveryPhone() {
        // as ContactCache does: stripped numbers, sortKey from extractPrefix, sorted, then filled
        String[] numbers = {"15011112222", "8618612345678", "02368889999", "13700000000", "19900000000"};
        ArrayList phones = new ArrayList();
        for (int i = 0; i < numbers.length; i++) {
            PhoneEntry pe = new PhoneEntry();
            pe.number = numbers[i];
            pe.sortKey = PhoneLocation.extractPrefix(pe.number);
            phones.add(pe);
        }
        Collections.sort(phones);
        PhoneLocation.fillLocations(context, phones);
        String labels = "";
        for (int i = 0; i < phones.size(); i++) {
            PhoneEntry pe = (PhoneEntry) phones.get(i);
            labels += pe.number + "=" + pe.label + " ";
        }
        // The order shows that extractPrefix drops a leading 86, because 8618612345678 sorts
        // between the 150 and 199 numbers. The unknown number's label must be an empty string,
        // since a null label would print as null.
        assertEquals("02368889999=重庆 13700000000=沈阳 15011112222=北京 8618612345678=北京 19900000000= ",
                labels);
    }
}
