/*
 * Robolectric tests that drive the main dial screen through its keys, list rows, menus and
 * dialogs. The data is a fake phone that TestPhone.install builds from the RECORDS script. start
 * resets the static ContactCache state, installs the records, adds a photo for raw contact 1 and
 * launches the activity. It then waits so the first contact load can finish. The helpers press
 * keys, read the typed digits, get the list and the started intents, and fire context items on
 * rows. restore puts back the static SearchEngine settings that some tests change.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavik.TestPhone;
import com.lorvavik.contacts.ContactCache;
import com.lorvavik.contacts.PinyinEntry;
import com.lorvavik.contacts.SearchEngine;
import com.lorvavik.net.UpdateChecker;
import com.lorvavik.stubs.SampleData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.util.Calendar;

/**
 * The qualifiers fix the screen at 480x800dp mdpi, so list().getChildAt finds the same laid-out
 * rows on every run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class IbohaoActivityTest {
    // The call log, newest first: 0755 alone, a missed 138 alone, then two 138 calls grouped, 139.
    private static final String RECORDS = "contact 张三|张|三\nphone 13800138000\nphone 010-62345678\n"
            + "contact 李明\nphone 13912345678\ncall 075512345678 missed 5\ncall 13800138000 missed 8\n"
            + "call 13800138000 in 10\ncall 13800138000 in 20\ncall 13912345678 out 3000\n";
    /**
     * A key's index in KEYS picks its view id in KEY_IDS. For example, '*' is at index 10, which
     * is R.id.star.
     */
    private static final String KEYS = "0123456789*#";
    private static final int[] KEY_IDS = {R.id.zero, R.id.one, R.id.two, R.id.three, R.id.four,
        R.id.five, R.id.six, R.id.seven, R.id.eight, R.id.nine, R.id.star, R.id.pound};
    /**
     * Snapshot taken when the test instance is built. The clone keeps it unchanged when a test
     * flips entries in the shared array, for example the scope test turning on flag 8.
     */
    private final boolean[] flags = SearchEngine.enabledFlags.clone();
    private ActivityController<IbohaoActivity> controller;
    private IbohaoActivity activity;
    private ContentResolver resolver;

    @Before
    public void start() throws Exception {
        // ContactCache is a singleton that outlives each test. Without this reset, the next
        // activity would see the previous test's contacts, and loadCount checks such as the
        // expected 1 would fail.
        ContactCache.getInstance().getContacts().clear();
        ContactCache.loadCount = 0;
        ContactCache.reloading = false;
        resolver = TestPhone.install(RECORDS);
        // A 4x4 PNG stored as photo data for raw contact 1 (张三). The call log test expects it to
        // appear as a BitmapDrawable badge on that contact's row.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        ContentValues photo = new ContentValues();
        photo.put("raw_contact_id", 1);
        photo.put("mimetype", "vnd.android.cursor.item/photo");
        photo.put("data15", png.toByteArray());
        resolver.insert(Uri.parse("content://com.android.contacts/data"), photo);
        controller = Robolectric.buildActivity(IbohaoActivity.class).setup();
        activity = controller.get();
        // setup has run create, start and resume. This wait lets the initial background load and
        // call log work finish before any assertion.
        TestPhone.settle(2000);
    }

    @After
    public void restore() {
        SearchEngine.enabledFlags = flags;
        // The options menu test turns matchStart off through set_hot_sort, so it is set back here.
        SearchEngine.matchStart = true;
    }

    private void press(String keys) throws Exception {
        for (char key : keys.toCharArray()) {
            // The character's position in KEYS selects the button. The 150 ms settle lets the work
            // posted by each key run before the next press.
            activity.findViewById(KEY_IDS[KEYS.indexOf(key)]).performClick();
            TestPhone.settle(150);
        }
    }

    private String typed() {
        return ((TextView) activity.findViewById(R.id.digits)).getText().toString();
    }

    private ListView list() {
        return activity.findViewById(R.id.call_log_list);
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Builds the menu info a real long-press would give for the row at this position, then hands
     * it to onContextItemSelected through a menu item that returns it. The child index equals the
     * position only while the list is unscrolled.
     */
    private void contextItem(int id, int position) {
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
                list().getChildAt(position), position, list().getAdapter().getItemId(position));
        activity.onContextItemSelected(new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /**
     * Counts every row in the fake call log. The context menu test uses it to see how many entries
     * a delete removed.
     */
    private int calls() {
        Cursor c = resolver.query(Uri.parse("content://call_log/calls"), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    @Test
    public void dialPadTypesDeletesHidesAndCalls() throws Exception {
        press("138");
        assertEquals("138", typed());
        assertTrue(activity.findViewById(R.id.callButton).isEnabled());
        // In a vibration pattern, element 0 is the delay and element 1 is the first on-time. So
        // key feedback vibrates for 30 ms.
        long[] pattern = shadowOf((Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        assertEquals(30, pattern[1]);
        activity.findViewById(R.id.deleteButton).performClick();
        assertEquals("13", typed());
        // Lets the short click's posted work run before the long-press, which clears all digits at
        // once.
        TestPhone.settle(150);
        activity.findViewById(R.id.deleteButton).performLongClick();
        assertEquals("", typed());
        assertFalse(activity.findViewById(R.id.callButton).isEnabled());
        assertTrue(list().getAdapter() instanceof CallLogAdapter);

        ((AbsListView.OnScrollListener) list().getAdapter()).onScrollStateChanged(list(),
                AbsListView.OnScrollListener.SCROLL_STATE_FLING);
        // A fling on the call log list hides the dial pad panel, and dialpad_btn shows it again.
        assertEquals(View.GONE, activity.findViewById(R.id.normal_panel).getVisibility());
        activity.findViewById(R.id.dialpad_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.normal_panel).getVisibility());

        press("13800138000");
        assertEquals("北京", text(activity.getWindow().getDecorView(), R.id.digits_loc));
        // The IP prefix applies because myCity 上海 differs from the 北京 shown for this number, so
        // 17951 is put in front of 13800138000.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_ip_dial", true)
                .putString("myCity", "上海").putString("ip_dial_edittext", "17951").commit();
        activity.findViewById(R.id.callButton).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:1795113800138000", call.getDataString());
        assertEquals("", typed());
    }

    @Test
    public void searchShowsMatchesCallsAndSetsPrimary() throws Exception {
        // On the phone keypad, 9, 4, 2 and 6 spell z, h, a and n. They match the start of
        // zhangsan, and only 张三 matches. The label gets four highlight spans, one for each key
        // pressed.
        press("9426");
        assertTrue(list().getAdapter() instanceof ContactListAdapter);
        assertEquals(1, list().getAdapter().getCount());
        View row = list().getChildAt(0);
        assertEquals("张三", text(row, R.id.title));
        TextView match = row.findViewById(R.id.labelView);
        assertEquals("zhangsan", match.getText().toString());
        assertEquals(4, ((Spanned) match.getText()).getSpans(0, 8, ForegroundColorSpan.class).length);
        row.findViewById(R.id.call_button).performClick();
        // The row's call button dials 13800138000 directly, with no dialog for choosing a number.
        assertEquals("tel:13800138000", started().getDataString());

        activity.findViewById(R.id.deleteButton).performLongClick();
        // "6234" matches inside the digits of 010-62345678. The number is shown without the dash
        // as 01062345678, where the match starts at index 3 (0,1,0 come first). That is the span
        // start checked below.
        press("6234");
        row = list().getChildAt(0);
        Spanned number = (Spanned) ((TextView) row.findViewById(R.id.numbers)).getText();
        assertEquals("01062345678 (北京)", number.toString());
        assertEquals(3, number.getSpanStart(number.getSpans(0, 20, ForegroundColorSpan.class)[0]));

        // 张三 has two numbers, so clicking the row opens a dialog to choose one. With the
        // super-primary box checked, picking item 1 (the 010 number) dials it and marks it super
        // primary in the provider. The provider keeps the dashed form.
        list().performItemClick(row, 0, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((CheckBox) dialog.findViewById(R.id.super_primary_checkbox)).setChecked(true);
        ListView phones = dialog.findViewById(R.id.list_phones);
        // The dialog list is never laid out, so getView builds the row view that is passed to
        // performItemClick.
        phones.performItemClick(phones.getAdapter().getView(1, null, phones), 1, 1);
        assertEquals("tel:01062345678", started().getDataString());
        Cursor c = resolver.query(Uri.parse("content://com.android.contacts/data/phones"),
                new String[] {"data1"}, "is_super_primary=1", null, null);
        assertTrue(c.moveToFirst());
        assertEquals("010-62345678", c.getString(0));
        c.close();

        activity.findViewById(R.id.deleteButton).performLongClick();
        assertTrue(list().getAdapter() instanceof CallLogAdapter);
        // The *#06# code shows the device id in an alert. The READ_PHONE_STATE grant and the
        // shadow's device id have to be set first.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860001");
        press("*#06#");
        assertEquals("860001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void callLogGroupsResolvesAndCalls() throws Exception {
        TestPhone.settle(1500);
        CallLogAdapter adapter = (CallLogAdapter) list().getAdapter();
        // There are 5 log entries but 4 rows. The two 13800138000 "in" calls fold into one group
        // whose head is at row 2. The missed call to the same number stays alone at row 1, so it
        // is not a head.
        assertEquals(4, adapter.getCount());
        assertFalse(adapter.isGroupHead(1));
        assertTrue(adapter.isGroupHead(2));
        assertEquals(2, adapter.groupCount(2));
        View unknown = list().getChildAt(0);
        assertEquals("075512345678", text(unknown, R.id.line1));
        // A number that no contact has shows its own digits in line1 and only its place in line2.
        assertEquals("(深圳)", text(unknown, R.id.line2));
        // A name left in the log for a number that no contact has is cleared.
        ContentValues stale = new ContentValues();
        stale.put("name", "老李");
        resolver.update(Uri.parse("content://call_log/calls"), stale, "number='075512345678'", null);
        // The changed log name triggers another resolve pass, which needs time before row 0 is
        // read again.
        TestPhone.settle(1500);
        assertEquals("075512345678", text(list().getChildAt(0), R.id.line1));
        // The group head shows the contact name, the size of the group, the number with its place,
        // and the photo stored in start.
        View group = list().getChildAt(2);
        assertEquals("张三", text(group, R.id.line1));
        assertEquals("(2)", text(group, R.id.count_text));
        assertEquals("13800138000 (北京)", text(group, R.id.line2));
        assertTrue(((ImageView) group.findViewById(R.id.photo_badge)).getDrawable() instanceof BitmapDrawable);
        // The resolve pass also wrote 张三 into the log's name column for this number. Row 1's date
        // text must equal formatCallTime for the first matching entry's date.
        Cursor c = resolver.query(Uri.parse("content://call_log/calls"), new String[] {"name", "date"},
                "number='13800138000'", null, null);
        c.moveToFirst();
        assertEquals("张三", c.getString(0));
        assertEquals(IbohaoActivity.formatCallTime(activity, c.getLong(1)), text(list().getChildAt(1), R.id.date));
        c.close();

        // Clicking a group head expands it (4 rows become 5), and clicking it again collapses it.
        // Clicking the single 139 row dials it.
        list().performItemClick(group, 2, adapter.getItemId(2));
        assertEquals(5, adapter.getCount());
        list().performItemClick(group, 2, adapter.getItemId(2));
        assertEquals(4, adapter.getCount());
        list().performItemClick(list().getChildAt(3), 3, adapter.getItemId(3));
        assertEquals("tel:13912345678", started().getDataString());
    }

    @Test
    public void callTimesAreTodayYesterdayTwoDaysAgoOrDate() {
        // Midnight of the current day. Milliseconds are left unset, but day + 500 is still within
        // 00:00.
        Calendar midnight = Calendar.getInstance();
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        long day = midnight.getTimeInMillis();
        assertEquals("00:00", IbohaoActivity.formatCallTime(activity, day + 500));
        // 3600000 ms is one hour before midnight, which gives yesterday 23:00. 90000000 ms is 25
        // hours before, which gives 23:00 two days ago. 180000000 ms is 50 hours before, which is
        // older and falls back to the full date format.
        assertEquals("Yesterday 23:00", IbohaoActivity.formatCallTime(activity, day - 3600000L));
        assertEquals("2 days ago 23:00", IbohaoActivity.formatCallTime(activity, day - 90000000L));
        assertEquals(activity.dateFormat.format(day - 180000000L),
                IbohaoActivity.formatCallTime(activity, day - 180000000L));
    }

    @Test
    public void contextMenusActOnTheRow() throws Exception {
        TestPhone.settle(1500);
        // Item ids act on row 2 (the 张三 group) or row 0 (the unknown number). Item 0 opens the
        // contact, 1 edits its raw contact, 2 passes the number as a "phone" extra, 4 texts it,
        // and 5 shares the name plus the number in sms_body.
        contextItem(0, 2);
        assertEquals("content://com.android.contacts/contacts/1", started().getDataString());
        contextItem(1, 2);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.android.contacts/raw_contacts/1", edit.getDataString());
        contextItem(2, 0);
        assertEquals("075512345678", started().getStringExtra("phone"));
        contextItem(4, 2);
        assertEquals("smsto:13800138000", started().getDataString());
        contextItem(5, 2);
        assertEquals("张三13800138000", started().getStringExtra("sms_body"));
        // Deleting the grouped row removes its two entries from the 5 in the log, which leaves 3.
        contextItem(6, 2);
        TestPhone.settle(500);
        assertEquals(3, calls());

        // After the search, row 0 is 张三 in the contact list. Item 7 asks for confirmation, and the
        // positive button removes contact 1 from the cache, from the list and from the provider.
        // Only 李明 is left.
        press("9426");
        contextItem(7, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.settle(500);
        assertEquals(null, ContactCache.getInstance().getContactsById().get(1L));
        assertEquals(0, list().getAdapter().getCount());
        Cursor c = resolver.query(Uri.parse("content://com.android.contacts/contacts"), null, null, null, null);
        assertEquals(1, c.getCount());
        c.close();
    }

    @Test
    public void optionsMenuOpensItsScreens() throws Exception {
        press("138");
        shadowOf(activity).clickMenuItem(0);
        // Item 0 passes the typed digits on as the "phone" extra.
        assertEquals("138", started().getStringExtra("phone"));
        // The array is indexed by menu id, and only ids 5, 6 and 8 open a screen checked here.
        Class[] screens = {null, null, null, null, null, IbohaoPreferenceActivity.class,
            QueryLocationActivity.class, null, RecommendAppActivity.class};
        for (int id : new int[] {5, 6, 8}) {
            shadowOf(activity).clickMenuItem(id);
            assertEquals(screens[id].getName(), started().getComponent().getClassName());
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("set_hot_sort", false).commit();
        // set_hot_sort is read again on restart and resume, and turning it off switches
        // SearchEngine.matchStart off.
        controller.pause().stop().restart().start().resume();
        assertFalse(SearchEngine.matchStart);
        shadowOf(activity).clickMenuItem(9);
        assertEquals("mailto:", started().getDataString());
        shadowOf(activity).clickMenuItem(7);
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.0", text(shadowOf(about).getView(), R.id.version));

        // Nothing listens on port 1 of localhost, so the check started by item 10 fails.
        // lastUpdateTime is written as soon as the item is clicked, before the result comes back.
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("update_server", "http://localhost:1/").commit();
        shadowOf(activity).clickMenuItem(10);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).contains("lastUpdateTime"));
        TestPhone.settle(1500);
        assertEquals("Update check failed.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // Posts a "newer version" result straight to the UI handler, with the version and download
        // link as the payload. The positive button of the dialog it shows opens that link.
        activity.uiHandler.sendMessage(Message.obtain(null, UpdateChecker.MSG_UPDATE, UpdateChecker.NEWER,
                0, new String[] {"1.1", "http://localhost/download.html"}));
        TestPhone.settle(100);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 1.1 is out.", shadowOf(update).getMessage());
        update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.settle(100);
        assertEquals("http://localhost/download.html", started().getDataString());
    }

    @Test
    public void scopeDialogSavesChecksAndLoadsDetails() throws Exception {
        // Clears the digits first so the menu acts on the idle screen.
        activity.findViewById(R.id.deleteButton).performLongClick();
        shadowOf(activity).clickMenuItem(1);
        AlertDialog scope = ShadowAlertDialog.getLatestAlertDialog();
        // The search scope dialog lists 11 choices. Clicking item 8 turns on email search, and the
        // positive button stores it both in SearchEngine.enabledFlags[8] and in the email_search
        // preference.
        assertEquals(11, scope.getListView().getCount());
        shadowOf(scope).clickOnItem(8);
        scope.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestPhone.settle(100);
        assertTrue(SearchEngine.enabledFlags[8]);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("email_search", false));
        // The scope change starts a cache reload behind a progress dialog. After a second of
        // settling the reload is done, the progress is hidden and nothing is left to reload.
        TestPhone.settle(1000);
        assertFalse(activity.progressShowing);
        assertFalse(ContactCache.needsReload());
    }

    @Test
    public void cacheLoadsOnceSyncsWhenDirtyAndRanksByCalls() throws Exception {
        // Launching starts IbohaoService and creates a ProgressDialog. By now the first load has
        // finished and the dialog is closed, after exactly one full load.
        assertEquals(IbohaoService.class.getName(),
                shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(1, ContactCache.loadCount);
        // Adds 王五 and marks the cache dirty. A pause and resume then syncs it in without a full
        // load: there are 3 contacts and loadCount is still 1.
        SampleData.load(resolver, new StringReader("contact 王五\nphone 13700000000\n"));
        ContactCache.contactsDirty = true;
        ContactCache.phonesDirty = true;
        ContactCache.reloading = false;
        controller.pause().resume();
        TestPhone.settle(1500);
        assertEquals(3, ContactCache.getInstance().getContacts().size());
        assertEquals(1, ContactCache.loadCount);
        PinyinEntry zhang = (PinyinEntry) ContactCache.getInstance().getContactsById().get(1L);
        // 张三's priority is the number of log entries for 13800138000: the missed call and the two
        // incoming calls make 3.
        assertEquals(3, zhang.priority);

        // Item 2 forces a full reload, so the progress dialog shows until it ends and loadCount
        // goes to 2.
        shadowOf(activity).clickMenuItem(2);
        assertTrue(activity.progressShowing);
        TestPhone.settle(1500);
        assertFalse(activity.progressShowing);
        assertEquals(2, ContactCache.loadCount);
        ContactCache.loadCount = 3;
        zhang = (PinyinEntry) ContactCache.getInstance().getContactsById().get(1L);
        zhang.priority = 0;
        controller.pause().resume();
        TestPhone.settle(500);
        // With nothing marked dirty, a resume leaves a priority set by hand as it is, so calls are
        // not recounted.
        assertEquals(0, zhang.priority);
    }
}
