/*
 * Builds and runs a dialog that lists one cached contact's phone numbers. The constructor looks
 * the contact up in ContactCache by id, binds a ContactsAdapter, wires the checkbox, cancel button
 * and row clicks, makes the window 300 dp wide, and grows the list to fit all its rows. Tapping a
 * row or a row's icon hands the number to ContactActions and dismisses the dialog. If the checkbox
 * was ticked, that number's Data row is then written with is_super_primary = 1. The dialog and
 * inflater fields are shared with the adapter and listeners.
 */
package com.lorvavik.ibohao;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvavik.contacts.ContactCache;
import com.lorvavik.contacts.PhoneEntry;
import com.lorvavik.contacts.PinyinEntry;

public final class SetPrimaryDialog implements android.content.DialogInterface.OnClickListener,
							   android.widget.AdapterView.OnItemClickListener,
							   android.widget.CompoundButton.OnCheckedChangeListener  {
    private ListAdapter adapter;
    private Activity activity;
    Dialog dialog;
    LayoutInflater inflater;
    /**
     * Mirrors the checkbox; it starts false and is read only by updateSuperPrimary.
     */
    private boolean checked = false;

    public SetPrimaryDialog(Activity activity, long contactId, boolean showHint) {
        this.activity = activity;
        // The id must be in the cache, because contact is used below without a null check.
        PinyinEntry contact = (PinyinEntry)ContactCache.getInstance().getContactsById().get(contactId);
        adapter = new ContactsAdapter(this, activity, contact);
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.setprimary, null);
        ListView listview = (ListView)view.findViewById(R.id.list_phones);
        TextView textview = (TextView)view.findViewById(R.id.title);
        View hint = view.findViewById(R.id.super_primary_hint);
        ((CheckBox)view.findViewById(R.id.super_primary_checkbox)).setOnCheckedChangeListener(this);
        // CancelClickListener reads the dialog field only on click, after it has been assigned
        // below.
        view.findViewById(R.id.cancel_button).setOnClickListener(new CancelClickListener(this));
        textview.setText(contact.text);
        listview.setOnItemClickListener(this);
        // VISIBLE or GONE, so a hidden hint takes up no space.
        if(showHint)
            hint.setVisibility(View.VISIBLE);
        else
            hint.setVisibility(View.GONE);
        listview.setAdapter(adapter);
        dialog = new Dialog(activity, R.style.CustomDialog);
        dialog.setContentView(view);
        WindowManager.LayoutParams layoutparams = dialog.getWindow().getAttributes();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        // 300 dp converted to pixels, so density 2.0 gives 600 px.
        layoutparams.width = (int)(displaymetrics.density * 300F);
        layoutparams.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialog.getWindow().setAttributes(layoutparams);
        // Must come after setAdapter, because the helper does nothing while the list has no
        // adapter.
        ListViewHeightUtil.setListViewHeightToContent(listview);
    }

    public final void show() {
        dialog.show();
    }

    /**
     * Closes any DialogInterface that reports a button click to this object.
     */
    public final void onClick(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        checked = isChecked;
    }

    final void updateSuperPrimary(PhoneEntry phoneEntry) {
        // Writes only when the checkbox is ticked; phoneEntry.id is used as the Data row id.
        if(checked) {
            ContentValues contentvalues = new ContentValues(1);
            contentvalues.put("is_super_primary", Integer.valueOf(1));
            Uri uri = ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, phoneEntry.id);
            activity.getContentResolver().update(uri, contentvalues, null, null);
        }
    }

    public final void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The tag is the PhoneEntry that ContactsAdapter.getView set on the row.
        PhoneEntry phoneEntry = (PhoneEntry)view.getTag();
        ContactActions.handleNumberClick(activity, phoneEntry.number);
        dialog.dismiss();
        // Runs after dismiss, so the provider write happens even though the dialog is already
        // closed.
        updateSuperPrimary(phoneEntry);
    }

}
