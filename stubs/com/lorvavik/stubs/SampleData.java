/*
 * load keeps the id of the last raw contact it inserted, so every record after a contact line
 * attaches to that contact until the next contact line. Call records need no contact: each is
 * dated back from one shared now by its minutes, with in giving type 1, out giving 2 and any other
 * word giving 3.
 */
package com.lorvavik.stubs;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * Part of the provider stand-in (see PhoneDataProvider): seeds it from a plain text file, one
 * record a line, '#' starting a comment.
 * <pre>
 * contact 张三|张|三          display name, then family and given name if known
 * phone 138 0013 8000 primary  a number of the last contact (mobile), "primary" optional
 * company 阿里巴巴|产品经理    company and title
 * nickname 小张 · email a@b.cn · address 北京市海淀区 · note text · im 4 12345 (protocol, account)
 * starred
 * call 13800138000 in 30 65   number, in/out/missed, minutes ago, seconds long
 * </pre>
 */
public final class SampleData {

    private static final Uri RAW_CONTACTS = Uri.parse("content://com.android.contacts/raw_contacts");
    private static final Uri DATA = Uri.parse("content://com.android.contacts/data");
    private static final Uri CONTACTS = Uri.parse("content://com.android.contacts/contacts");
    private static final Uri CALLS = Uri.parse("content://call_log/calls");

    public static void load(ContentResolver resolver, Reader source) throws IOException {
        BufferedReader reader = new BufferedReader(source);
        long rawId = -1;
        long now = System.currentTimeMillis();
        String line;
        while ((line = reader.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0 || line.startsWith("#")) {
                continue;
            }
            String[] words = line.split("\\s+", 2);
            String rest = words.length > 1 ? words[1] : "";
            String[] parts = rest.split("\\|");
            String kind = words[0];
            if (kind.equals("contact")) {
                rawId = ContentUris.parseId(resolver.insert(RAW_CONTACTS, new ContentValues()));
                ContentValues name = row(rawId, PhoneDataProvider.NAME, parts[0]);
                if (parts.length > 2) {
                    name.put("data3", parts[1]);
                    name.put("data2", parts[2]);
                }
                resolver.insert(DATA, name);
            } else if (kind.equals("phone")) {
                boolean primary = rest.endsWith(" primary");
                ContentValues phone = row(rawId, PhoneDataProvider.PHONE,
                        primary ? rest.substring(0, rest.length() - 8) : rest);
                phone.put("data2", 2);
                phone.put("is_primary", primary ? 1 : 0);
                resolver.insert(DATA, phone);
            } else if (kind.equals("company")) {
                ContentValues organization = row(rawId, "vnd.android.cursor.item/organization", parts[0]);
                if (parts.length > 1) {
                    organization.put("data4", parts[1]);
                }
                resolver.insert(DATA, organization);
            } else if (kind.equals("nickname")) {
                resolver.insert(DATA, row(rawId, "vnd.android.cursor.item/nickname", rest));
            } else if (kind.equals("email")) {
                resolver.insert(DATA, row(rawId, PhoneDataProvider.EMAIL, rest));
            } else if (kind.equals("address")) {
                resolver.insert(DATA, row(rawId, PhoneDataProvider.POSTAL, rest));
            } else if (kind.equals("note")) {
                resolver.insert(DATA, row(rawId, "vnd.android.cursor.item/note", rest));
            } else if (kind.equals("im")) {
                String[] fields = rest.split("\\s+", 2);
                ContentValues im = row(rawId, "vnd.android.cursor.item/im", fields[1]);
                im.put("data5", fields[0]);
                resolver.insert(DATA, im);
            } else if (kind.equals("starred")) {
                ContentValues starred = new ContentValues();
                starred.put("starred", 1);
                resolver.update(CONTACTS, starred, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                        new String[] {Long.toString(rawId)});
            } else if (kind.equals("call")) {
                String[] fields = rest.split("\\s+");
                ContentValues call = new ContentValues();
                call.put("number", fields[0]);
                call.put("type", fields[1].equals("in") ? 1 : fields[1].equals("out") ? 2 : 3);
                call.put("date", now - Long.parseLong(fields[2]) * 60000L);
                call.put("duration", fields.length > 3 ? Long.parseLong(fields[3]) : 0L);
                resolver.insert(CALLS, call);
            } else {
                throw new IOException("Unknown record: " + line);
            }
        }
    }

    private static ContentValues row(long rawId, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", rawId);
        values.put("mimetype", mimetype);
        values.put("data1", data1);
        return values;
    }
}
