/*
 * Answers content URIs of both authorities from one SQLite database: UriMatcher picks a case, and
 * each case names a table or view and adds the URI's own condition. Every successful change ends
 * in notifyChanged. The views derive values that are not stored in the tables, such as
 * has_phone_number and the separator-free plain_number used by phone lookup.
 */
package com.lorvavik.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import net.sourceforge.pinyin4j.PinyinHelper;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the phone's own contacts provider (authority com.android.contacts) and call-log
 * provider (authority call_log), which do not exist outside a phone. One SQLite database in memory
 * holds contacts, raw contacts, their data rows and the calls; every URI the app queries, updates
 * or deletes is answered from it, and insert lets a test or the start command seed it. Each raw
 * contact gets a contact of its own; a name row sets that contact's display name and sort key,
 * a photo row its photo.
 * Selections are run as given inside parentheses, as the real providers do.
 */
public final class PhoneDataProvider extends ContentProvider {

    public static final String PHONE = "vnd.android.cursor.item/phone_v2";
    public static final String NAME = "vnd.android.cursor.item/name";
    public static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    public static final String EMAIL = "vnd.android.cursor.item/email_v2";
    public static final String PHOTO = "vnd.android.cursor.item/photo";

    private static final Uri CONTACTS_ROOT = Uri.parse("content://com.android.contacts");
    private static final Uri CALLS_ROOT = Uri.parse("content://call_log");

    private static final int CONTACTS = 1, CONTACT_ID = 2, CONTACT_LOOKUP = 3, CONTACT_DATA = 4,
            DATA = 5, DATA_ID = 6, PHONES = 7, POSTALS = 8, EMAILS = 9, RAW_CONTACTS = 10,
            PHONE_LOOKUP = 12, CALLS = 13, CALL_ID = 14;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("com.android.contacts", "contacts", CONTACTS);
        MATCHER.addURI("com.android.contacts", "contacts/#", CONTACT_ID);
        MATCHER.addURI("com.android.contacts", "contacts/lookup/*/#", CONTACT_LOOKUP);
        MATCHER.addURI("com.android.contacts", "contacts/#/data", CONTACT_DATA);
        MATCHER.addURI("com.android.contacts", "data", DATA);
        MATCHER.addURI("com.android.contacts", "data/#", DATA_ID);
        MATCHER.addURI("com.android.contacts", "data/phones", PHONES);
        MATCHER.addURI("com.android.contacts", "data/postals", POSTALS);
        MATCHER.addURI("com.android.contacts", "data/emails", EMAILS);
        MATCHER.addURI("com.android.contacts", "raw_contacts", RAW_CONTACTS);
        MATCHER.addURI("com.android.contacts", "phone_lookup/*", PHONE_LOOKUP);
        MATCHER.addURI("call_log", "calls", CALLS);
        MATCHER.addURI("call_log", "calls/#", CALL_ID);
    }

    /** A number with its separators taken out, as the phone-lookup filter compares numbers. */
    private static final String PLAIN_NUMBER =
            "replace(replace(replace(replace(replace(data1,' ',''),'-',''),'(',''),')',''),'+','')";

    private static final String[] SCHEMA = {
        "CREATE TABLE contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT,"
                + " photo_id INTEGER NOT NULL DEFAULT 0, times_contacted INTEGER NOT NULL DEFAULT 0,"
                + " starred INTEGER NOT NULL DEFAULT 0, lookup TEXT,"
                + " in_visible_group INTEGER NOT NULL DEFAULT 1, sort_key TEXT)",
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data15 BLOB,"
                + " is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE calls (_id INTEGER PRIMARY KEY AUTOINCREMENT, number TEXT, date INTEGER,"
                + " duration INTEGER NOT NULL DEFAULT 0, type INTEGER, name TEXT, numbertype INTEGER,"
                + " numberlabel TEXT, new INTEGER NOT NULL DEFAULT 1)",
        "CREATE VIEW view_contacts AS SELECT contacts.*, EXISTS (SELECT 1 FROM data"
                + " JOIN raw_contacts r ON r._id = data.raw_contact_id WHERE r.contact_id = contacts._id"
                + " AND data.mimetype = '" + PHONE + "') AS has_phone_number FROM contacts",
        "CREATE VIEW view_data AS SELECT data.*, r.contact_id AS contact_id,"
                + " r.account_type AS account_type, c.display_name AS display_name,"
                + " c.photo_id AS photo_id, c.starred AS starred, c.lookup AS lookup,"
                + " " + PLAIN_NUMBER + " AS plain_number"
                + " FROM data JOIN raw_contacts r ON r._id = data.raw_contact_id"
                + " JOIN contacts c ON c._id = r.contact_id",
        "CREATE VIEW view_phone_lookup AS SELECT contact_id AS _id, display_name, data2 AS type,"
                + " data3 AS label, data1 AS number, photo_id, lookup, plain_number FROM view_data"
                + " WHERE mimetype = '" + PHONE + "'",
    };

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        ArrayList<String> args = new ArrayList<String>();
        int match = MATCHER.match(uri);
        switch (match) {
            case CONTACTS:
                builder.setTables("view_contacts");
                break;
            case CONTACT_ID:
            // Only the trailing id is used and the lookup key segment is ignored; the real
            // contacts provider also checks the key and, when the id no longer matches it, finds
            // the contact by the key.
            case CONTACT_LOOKUP:
                builder.setTables("view_contacts");
                builder.appendWhere("_id = ?");
                args.add(idArg(uri)[0]);
                break;
            case CONTACT_DATA:
                builder.setTables("view_data");
                builder.appendWhere("contact_id = ?");
                args.add(uri.getPathSegments().get(1));
                break;
            case DATA:
                builder.setTables("view_data");
                break;
            case DATA_ID:
                builder.setTables("view_data");
                builder.appendWhere("_id = ?");
                args.add(idArg(uri)[0]);
                break;
            case PHONES:
            case POSTALS:
            case EMAILS:
                builder.setTables("view_data");
                builder.appendWhere("mimetype = ?");
                args.add(match == PHONES ? PHONE : match == POSTALS ? POSTAL : EMAIL);
                break;
            case RAW_CONTACTS:
                builder.setTables("raw_contacts");
                break;
            case PHONE_LOOKUP: {
                // Equal numbers match, and so do two numbers of seven digits or more where one
                // ends with the other ("+86 138..." and "138...").
                String number = uri.getLastPathSegment().replaceAll("[^0-9*#]", "");
                builder.setTables("view_phone_lookup");
                builder.appendWhere("plain_number = ?");
                args.add(number);
                if (number.length() >= 7) {
                    builder.appendWhere(" OR (length(plain_number) >= 7 AND (plain_number LIKE ?"
                            + " OR ? LIKE '%' || plain_number))");
                    args.add("%" + number);
                    args.add(number);
                }
                break;
            }
            case CALLS:
                builder.setTables("calls");
                break;
            case CALL_ID:
                builder.setTables("calls");
                builder.appendWhere("_id = ?");
                args.add(idArg(uri)[0]);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The URI's values come first, as their clause leads the caller's selection.
        if (selectionArgs != null) {
            args.addAll(Arrays.asList(selectionArgs));
        }
        Cursor cursor = builder.query(helper.getReadableDatabase(), projection, selection,
                args.toArray(new String[args.size()]), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), isCalls(match) ? CALLS_ROOT : CONTACTS_ROOT);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        long id;
        switch (match) {
            case RAW_CONTACTS: {
                ContentValues contact = new ContentValues();
                contact.put("lookup", "");
                long contactId = db.insertOrThrow("contacts", null, contact);
                contact.put("lookup", "stub" + contactId);
                db.update("contacts", contact, "_id = ?", new String[] {Long.toString(contactId)});
                ContentValues raw = new ContentValues(values);
                raw.put("contact_id", contactId);
                id = db.insertOrThrow("raw_contacts", null, raw);
                break;
            }
            case DATA:
                id = db.insertOrThrow("data", null, values);
                if (NAME.equals(values.getAsString("mimetype"))) {
                    String name = values.getAsString("data1");
                    ContentValues contact = new ContentValues();
                    contact.put("display_name", name);
                    contact.put("sort_key", sortKey(name));
                    db.update("contacts", contact, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                            new String[] {values.getAsString("raw_contact_id")});
                } else if (PHOTO.equals(values.getAsString("mimetype"))) {
                    ContentValues contact = new ContentValues();
                    contact.put("photo_id", id);
                    db.update("contacts", contact, "_id = (SELECT contact_id FROM raw_contacts WHERE _id = ?)",
                            new String[] {values.getAsString("raw_contact_id")});
                }
                break;
            case CALLS:
                id = db.insertOrThrow("calls", null, values);
                break;
            default:
                throw new IllegalArgumentException("Cannot insert into " + uri);
        }
        notifyChanged(match);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case CONTACTS:
                count = db.update("contacts", values, selection, selectionArgs);
                break;
            case CONTACT_ID:
            case CONTACT_LOOKUP:
                count = db.update("contacts", values, "_id = ?", idArg(uri));
                break;
            case DATA_ID: {
                String[] id = idArg(uri);
                if (Integer.valueOf(1).equals(values.getAsInteger("is_super_primary"))) {
                    // One super primary (and primary) row per contact and kind.
                    ContentValues clear = new ContentValues();
                    clear.put("is_super_primary", 0);
                    clear.put("is_primary", 0);
                    db.update("data", clear, "mimetype = (SELECT mimetype FROM data WHERE _id = ?)"
                            + " AND raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id ="
                            + " (SELECT contact_id FROM view_data WHERE _id = ?))", new String[] {id[0], id[0]});
                    values = new ContentValues(values);
                    values.put("is_primary", 1);
                }
                count = db.update("data", values, "_id = ?", id);
                break;
            }
            case CALLS:
                count = db.update("calls", values, selection, selectionArgs);
                break;
            case CALL_ID:
                count = db.update("calls", values, "_id = ?", idArg(uri));
                break;
            default:
                throw new IllegalArgumentException("Cannot update " + uri);
        }
        notifyChanged(match);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = helper.getWritableDatabase();
        int match = MATCHER.match(uri);
        int count;
        switch (match) {
            case CONTACT_ID:
            case CONTACT_LOOKUP: {
                String[] id = idArg(uri);
                // Rows are removed at once, whereas the real contacts provider marks raw contacts
                // of synced accounts as deleted (deleted = 1) until their sync adapter removes
                // them.
                db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE contact_id = ?)", id);
                db.delete("raw_contacts", "contact_id = ?", id);
                count = db.delete("contacts", "_id = ?", id);
                break;
            }
            case DATA_ID:
                count = db.delete("data", "_id = ?", idArg(uri));
                break;
            case CALLS:
                count = db.delete("calls", selection, selectionArgs);
                break;
            case CALL_ID:
                count = db.delete("calls", "_id = ?", idArg(uri));
                break;
            default:
                throw new IllegalArgumentException("Cannot delete " + uri);
        }
        notifyChanged(match);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while the real contacts and call-log providers return the MIME type of
        // the matched URI.
        return null;
    }

    private static boolean isCalls(int match) {
        return match == CALLS || match == CALL_ID;
    }

    private static String[] idArg(Uri uri) {
        return new String[] {Long.toString(ContentUris.parseId(uri))};
    }

    private void notifyChanged(int match) {
        android.content.ContentResolver resolver = getContext().getContentResolver();
        if (isCalls(match)) {
            resolver.notifyChange(Uri.withAppendedPath(CALLS_ROOT, "calls"), null);
            return;
        }
        for (String path : new String[] {"contacts", "raw_contacts", "data", "data/phones"}) {
            resolver.notifyChange(Uri.withAppendedPath(CONTACTS_ROOT, path), null);
        }
    }

    /** "张三 Li" gives "ZHANG 张 SAN 三 Li": ideographs are led by their first reading, as on a phone. */
    static String sortKey(String name) {
        if (name == null) {
            return null;
        }
        StringBuilder key = new StringBuilder();
        for (char c : name.toCharArray()) {
            String[] readings = c >= '\u4e00' && c <= '\u9fa5' ? PinyinHelper.toHanyuPinyinStringArray(c) : null;
            if (readings != null && readings.length > 0) {
                if (key.length() > 0 && key.charAt(key.length() - 1) != ' ') {
                    key.append(' ');
                }
                key.append(readings[0].replaceAll("[0-9]", "").toUpperCase()).append(' ').append(c).append(' ');
            } else {
                key.append(c);
            }
        }
        return key.toString().trim();
    }
}
