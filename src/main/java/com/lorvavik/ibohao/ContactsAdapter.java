package com.lorvavik.ibohao;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvavik.contacts.PhoneEntry;
import com.lorvavik.contacts.PinyinEntry;

/**
 * Rows are the contact's candidate phone entries, indexed by position.
 */
final class ContactsAdapter extends BaseAdapter {
	final SetPrimaryDialog owner;
	Context context;
	private PinyinEntry contacts;
	
	public ContactsAdapter(SetPrimaryDialog dialog, Context context, PinyinEntry pinyinentry) {
		this.owner = dialog;
		this.context = context;
		contacts = pinyinentry;
	}

	public final View getView(int i, View view, ViewGroup viewgroup) {
		// The recycled view is ignored; every call inflates a new row.
		view = owner.inflater.inflate(R.layout.setprimary_item, viewgroup, false);
		TextView textview = (TextView)view.findViewById(R.id.number);
		TextView textview1 = (TextView)view.findViewById(R.id.label);
		ImageView imageview = (ImageView)view.findViewById(R.id.set_primary_icon);
		PhoneEntry phoneentry = contacts.getCandidate(i);
		String s = phoneentry.number;
		textview1.setText(phoneentry.label);
		textview.setText(s);
		imageview.setOnClickListener(new SuperPrimaryClickListener(this, phoneentry));
		// The tag lets onItemClick recover the PhoneEntry from the clicked view.
		view.setTag(phoneentry);
		return view;
	}

	public final int getCount() {
		return contacts.getCandidateCount();
	}

	/**
	 * The item is just the boxed position; rows are reached through the view tag instead.
	 */
	public final Object getItem(int i) {
		return Integer.valueOf(i);
	}

	public final long getItemId(int i) {
		return i;
	}
}
