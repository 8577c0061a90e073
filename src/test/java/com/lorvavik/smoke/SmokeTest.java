package com.lorvavik.smoke;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.lorvavik.TestPhone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void provider() throws Exception {
        ContentResolver r = TestPhone.install("contact 张三\nphone 138-0013 8000\ncall 13800138000 in 5\ncall 13800138000 in 6\ncall 139 out 7\n");
        Cursor c = r.query(Uri.parse("content://com.android.contacts/phone_lookup/%2B8613800138000"), new String[] {"_id", "display_name", "number"}, null, null, null);
        c.moveToFirst();
        assertEquals("张三", c.getString(1));
        c = r.query(Uri.parse("content://call_log/calls"), new String[] {"_id", "number", "COUNT(*) AS a"}, "date > ?) GROUP BY (number ", new String[] {"0"}, "date DESC");
        assertEquals(2, c.getCount());
        c = r.query(Uri.parse("content://com.android.contacts/contacts"), new String[] {"_id", "display_name", "sort_key", "has_phone_number"}, "has_phone_number=1", null, "sort_key");
        c.moveToFirst();
        assertEquals("ZHANG 张 SAN 三", c.getString(2));
    }
}
