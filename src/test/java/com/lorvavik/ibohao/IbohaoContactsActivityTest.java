/*
 * Robolectric tests of the contacts screen over the RECORDS provider. They cover list order,
 * letter sections and the pinned header, the starred tab, call buttons and the dialog for choosing
 * a number, view, edit and add intents, and confirmed deletion. start installs the fake phone, can
 * first fill the shared ContactCache and wait for that load, then launches the activity.
 * forgetCache empties the cache after each test. The helpers read visible rows as "name phone,"
 * text, click views, and pick context menu items by title.
 */
package com.lorvavik.ibohao;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorvavik.TestPhone;
import com.lorvavik.contacts.ContactCache;
import com.lorvavik.stubs.SampleData;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class IbohaoContactsActivityTest {
    // Ids 1..4 in this order; listed: 李明, Lily Brown, 张三 (王五 has no phone).
    static final String RECORDS = "contact 张三|张|三\nphone 010-62345678\nphone 13800138000 primary\nstarred\n"
            + "contact 李明|李|明\nphone 13912345678\ncontact Lily Brown\nphone 021-55556666\ncontact 王五\n";
    ContentResolver resolver;
    ActivityController<IbohaoContactsActivity> controller;
    IbohaoContactsActivity activity;

    /**
     * Tests that dial through the number dialog or check cache removal pass true. The loop waits
     * until loadCount changes, which marks a finished load.
     */
    void start(boolean loadCache) throws Exception {
        resolver = TestPhone.install(RECORDS);
        if (loadCache) {
            int loads = ContactCache.loadCount;
            ContactCache.getInstance().startLoad(RuntimeEnvironment.getApplication(), null, 2);
            while (ContactCache.loadCount == loads) TestPhone.settle(50);
        }
        controller = Robolectric.buildActivity(IbohaoContactsActivity.class).setup();
        activity = controller.get();
        TestPhone.settle(300);
    }

    @After
    public void forgetCache() {
        // The cache outlives the test: the next load must read its own provider.
        ContactCache.getInstance().getContacts().clear();
    }

    /**
     * Only rows that are laid out are listed, so rows past the screen are missing from the text.
     */
    String rows() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < activity.listView.getChildCount(); i++) {
            ContactListItemView row = (ContactListItemView) activity.listView.getChildAt(i);
            s.append(row.getNameView().getText()).append(' ').append(row.getPhoneView().getText()).append(',');
        }
        return s.toString();
    }

    void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        TestPhone.settle(200);
    }

    /** Long-presses a row and picks the context menu item with that title. */
    void menu(int row, int title) throws Exception {
        activity.listView.getChildAt(row).performLongClick();
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Items are matched by their resolved title rather than their position, so the test
            // does not depend on menu order.
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(activity.getString(title))) {
                items.performItemClick(null, i, i);
            }
        }
        TestPhone.settle(200);
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    int count(String selection) {
        return resolver.query(Uri.parse("content://com.android.contacts/contacts"), null, selection, null, null).getCount();
    }

    @Test
    public void listsContactsWithPhonesSortedInSections() throws Exception {
        start(false);
        // 王五 has no phone, so it is left out. The letters L, L and Z give the order 李明, Lily
        // Brown, 张三, and 张三 shows its primary number 13800138000.
        assertEquals("李明 13912345678,Lily Brown 021-55556666,张三 13800138000,", rows());
        ContactListItemView zhang = (ContactListItemView) activity.listView.getChildAt(2);
        assertEquals("北京", ((TextView) zhang.findViewById(R.id.label)).getText().toString());
        assertEquals(Integer.valueOf(2), zhang.findViewById(R.id.cbutton).getTag());
        SectionIndexer index = (SectionIndexer) activity.listView.getAdapter();
        // Two sections, L and Z. Z starts at position 2, where 张三 is.
        assertEquals("[L, Z]", Arrays.toString(index.getSections()));
        assertEquals(2, index.getPositionForSection(1));
        // The pinned header is a private field, so it is read through reflection.
        java.lang.reflect.Field f = PinnedHeaderListView.class.getDeclaredField("headerView");
        f.setAccessible(true);
        TextView header = (TextView) f.get(activity.listView);
        assertEquals("L", header.getText().toString());
        // Eight more under Z: the list follows the provider, and scrolled down the header is Z.
        StringBuilder more = new StringBuilder();
        // Adds 周0 to 周7 with numbers 13800138000 to 13800138007. All of them are under Z, so the
        // list grows from 3 to 11.
        for (int i = 0; i < 8; i++) more.append("contact 周" + i + "\nphone 1380013800" + i + "\n");
        SampleData.load(resolver, new StringReader(more.toString()));
        TestPhone.settle(200);
        assertEquals(11, activity.listView.getCount());
        activity.listView.setSelection(6);
        TestPhone.settle(50);
        assertEquals("Z", header.getText().toString());
    }

    @Test
    public void tabsStarsAndBack() throws Exception {
        start(false);
        // Stars 李明 in row 0. With 张三 already starred, 2 contacts are starred.
        menu(0, R.string.menu_star);
        assertEquals(2, count("starred=1"));
        click(R.id.starred_button);
        assertEquals("李明 13912345678,张三 13800138000,", rows());
        // Each unstar re-runs the query, so the next one is on top again.
        menu(0, R.string.menu_removeStar);
        menu(0, R.string.menu_removeStar);
        assertEquals(0, count("starred=1"));
        assertEquals(0, activity.listView.getCount());
        // Once the starred tab is empty, the empty view shows the noPhone text. The all-contacts
        // tab hides it again.
        TextView empty = (TextView) activity.findViewById(R.id.emptyText);
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(activity.getString(R.string.noPhone), empty.getText().toString());
        click(R.id.allcontacts_button);
        assertEquals(3, activity.listView.getCount());
        assertEquals(View.GONE, empty.getVisibility());
        click(R.id.back_button);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callsTheNumberOrAsksWhichOne() throws Exception {
        start(true);
        // 李明 has one number, so the call button dials it with no dialog.
        activity.listView.getChildAt(0).findViewById(R.id.cbutton).performClick();
        Intent call = started();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:13912345678", call.getData().toString());
        // The IP call: 李明's number is from 常州, not my city.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("use_ip_dial", true)
                .putString("myCity", "北京").putString("ip_dial_edittext", "17951").commit();
        menu(0, R.string.menu_ip_call);
        assertEquals("tel:1795113912345678", started().getData().toString());
        // 张三 has two numbers and neither is super primary.
        activity.listView.getChildAt(2).findViewById(R.id.cbutton).performClick();
        // No intent is started. Instead the dialog lists 张三's two numbers.
        assertNull(started());
        ListView phones = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_phones);
        assertEquals(2, phones.getCount());
        // Added while the screen is stopped (the service marks the cache dirty): its numbers are offered.
        Robolectric.buildService(IbohaoService.class).create();
        controller.pause().stop();
        // 王芳 sorts under W, ahead of 张三 under Z, so row 2 becomes the new contact with its two
        // numbers.
        SampleData.load(resolver, new StringReader("contact 王芳|王|芳\nphone 138 0021 0001\nphone 010-87654321\n"));
        TestPhone.settle(50);
        controller.restart().resume();
        TestPhone.settle(300);
        // Waits at most 100 × 50 ms for the service's sync to clear both dirty flags, so a sync
        // that never ends cannot hang the test.
        for (int i = 0; i < 100 && (ContactCache.contactsDirty || ContactCache.phonesDirty); i++) TestPhone.settle(50);
        activity.listView.getChildAt(2).findViewById(R.id.cbutton).performClick();
        phones = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list_phones);
        assertEquals(2, phones.getCount());
    }

    @Test
    public void opensViewsEditsAndAdds() throws Exception {
        start(false);
        // A row click views the contact by its lookup URI, which here carries the key stub1 and id
        // 1. The context items use plain id URIs instead.
        activity.listView.performItemClick(activity.listView.getChildAt(2), 2, 1);
        Intent view = started();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("content://com.android.contacts/contacts/lookup/stub1/1", view.getData().toString());
        menu(2, R.string.view_contact);
        assertEquals("content://com.android.contacts/contacts/1", started().getData().toString());
        menu(2, R.string.menu_editContact);
        Intent edit = started();
        assertEquals(Intent.ACTION_EDIT, edit.getAction());
        assertEquals("content://com.android.contacts/raw_contacts/1", edit.getData().toString());
        RoboMenu options = new RoboMenu(activity);
        activity.onCreateOptionsMenu(options);
        // Options item 0 starts an insert for a new contact.
        activity.onOptionsItemSelected(options.getItem(0));
        assertEquals(Intent.ACTION_INSERT, started().getAction());
    }

    @Test
    public void deletesAfterConfirmation() throws Exception {
        start(true);
        // Choosing delete only asks for confirmation. The contact stays in the provider and the
        // cache until the positive button is clicked.
        menu(2, R.string.menu_deleteContact);
        assertEquals(1, count("_id=1"));
        assertNotNull(ContactCache.getInstance().getContactsById().get(1L));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestPhone.settle(200);
        assertEquals(0, count("_id=1"));
        assertNull(ContactCache.getInstance().getContactsById().get(1L));
        assertEquals(2, activity.listView.getCount());
    }
}
