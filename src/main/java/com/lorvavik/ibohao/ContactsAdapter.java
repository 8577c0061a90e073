/*
 * Feeds one contact's phone candidates to the SetPrimaryDialog list. Each row shows a label and
 * number, carries its PhoneEntry as the view tag for the dialog's item click, and gives its icon a
 * SuperPrimaryClickListener.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavik.contacts.PhoneEntry;
import com.lorvavik.contacts.PinyinEntry;

final class ContactsAdapter extends BaseAdapter {
	final SetPrimaryDialog owner;
	Context context;
	private PinyinEntry contact;
	
	public ContactsAdapter(SetPrimaryDialog dialog, Context context, PinyinEntry contact) {
		this.owner = dialog;
		this.context = context;
		this.contact = contact;
	}

	public final View getView(int position, View view, ViewGroup parent) {
		// Inflates a new row on every call and ignores the recycled view, so ListViewHeightUtil
		// can pass null.
		view = owner.inflater.inflate(R.layout.setprimary_item, parent, false);
		TextView numberView = (TextView)view.findViewById(R.id.number);
		TextView labelView = (TextView)view.findViewById(R.id.label);
		ImageView primaryIcon = (ImageView)view.findViewById(R.id.set_primary_icon);
		PhoneEntry phoneEntry = contact.getCandidate(position);
		labelView.setText(phoneEntry.label);
		numberView.setText(phoneEntry.number);
		primaryIcon.setOnClickListener(new SuperPrimaryClickListener(this, phoneEntry));
		view.setTag(phoneEntry);
		return view;
	}

	public final int getCount() {
		// The contact must be non-null; the count comes straight from its candidates.
		return contact.getCandidateCount();
	}

	public final Object getItem(int position) {
		// Returns the boxed position, not the entry, so callers read the PhoneEntry from the row
		// tag.
		return Integer.valueOf(position);
	}

	public final long getItemId(int position) {
		return position;
	}
}
