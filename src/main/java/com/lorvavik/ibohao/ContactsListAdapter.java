package com.lorvavik.ibohao;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.lorvavik.contacts.ContactCache;
import com.lorvavik.location.PhoneLocation;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The contacts screen's list: one ContactListItemView a row of the activity's contactProjection
 * cursor, with the contact's number (super primary, then primary, first), its place and the call
 * button. Sections are the first letters of the sort key, '#' for any other start; the pinned
 * header shows the section of the top row.
 */
final class ContactsListAdapter extends CursorAdapter implements AbsListView.OnScrollListener,
		PinnedHeaderAdapter, SectionIndexer {
	final IbohaoContactsActivity activity;
	private final ContactPhotoLoader photoLoader;
	/**
	 * Contact id to the number its row shows (null when it has none), read once a refresh.
	 */
	private final HashMap numbers = new HashMap();
	private final ArrayList sections = new ArrayList();
	/**
	 * The first row of each section.
	 */
	private final ArrayList sectionStarts = new ArrayList();

	public ContactsListAdapter(Context context, IbohaoContactsActivity activity) {
		super(context, null, 0);
		this.activity = activity;
		photoLoader = new ContactPhotoLoader(context);
	}

	final boolean hasSectionIndex() {
		return true;
	}

	final void clearCache() {
		numbers.clear();
	}

	@Override
	public final Cursor swapCursor(Cursor cursor) {
		sections.clear();
		sectionStarts.clear();
		if (cursor != null) {
			cursor.moveToPosition(-1);
			while (cursor.moveToNext()) {
				String key = cursor.getString(7);
				char c = key == null || key.length() == 0 ? '#' : Character.toUpperCase(key.charAt(0));
				String section = c >= 'A' && c <= 'Z' ? String.valueOf(c) : "#";
				if (sections.isEmpty() || !section.equals(sections.get(sections.size() - 1))) {
					sections.add(section);
					sectionStarts.add(Integer.valueOf(cursor.getPosition()));
				}
			}
		}
		return super.swapCursor(cursor);
	}

	@Override
	public final View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.contact_list_item, parent, false);
		view.findViewById(R.id.cbutton).setOnClickListener(activity);
		return view;
	}

	@Override
	public final void bindView(View view, Context context, Cursor cursor) {
		ContactListItemView item = (ContactListItemView) view;
		long id = cursor.getLong(0);
		int section = getSectionForPosition(cursor.getPosition());
		TextView header = (TextView) view.findViewById(R.id.section);
		// The first row of a section carries its letter, under the pinned header at the top.
		header.setVisibility(getPositionForSection(section) == cursor.getPosition() ? View.VISIBLE : View.GONE);
		header.setText((String) sections.get(section));
		item.getNameView().setText(cursor.getString(1));
		String number = getNumber(context, id);
		item.getPhoneView().setText(number);
		item.setLabel(number == null ? null
				: PhoneLocation.lookupLocation(context, ContactCache.stripPhoneNumber(number)));
		item.getQuickBadge().assignContactUri(Contacts.getLookupUri(id, cursor.getString(5)));
		photoLoader.loadPhoto(item.getQuickBadge(), cursor.getLong(4));
		if (cursor.getInt(6) != 0) {
			item.showPhoto(cursor.getPosition());
		} else {
			item.hidePhoto();
		}
	}

	private String getNumber(Context context, long id) {
		Long key = Long.valueOf(id);
		if (!numbers.containsKey(key)) {
			String number = null;
			Cursor c = context.getContentResolver().query(Phone.CONTENT_URI,
					new String[] { Phone.NUMBER }, Phone.CONTACT_ID + "=?",
					new String[] { String.valueOf(id) },
					Phone.IS_SUPER_PRIMARY + " DESC, " + Phone.IS_PRIMARY + " DESC");
			if (c != null) {
				if (c.moveToFirst()) {
					number = c.getString(0);
				}
				c.close();
			}
			numbers.put(key, number);
		}
		return (String) numbers.get(key);
	}

	public final Object[] getSections() {
		return sections.toArray();
	}

	public final int getPositionForSection(int section) {
		if (sectionStarts.isEmpty()) {
			return 0;
		}
		return ((Integer) sectionStarts.get(Math.max(0, Math.min(section, sectionStarts.size() - 1)))).intValue();
	}

	public final int getSectionForPosition(int position) {
		int section = 0;
		while (section + 1 < sectionStarts.size()
				&& ((Integer) sectionStarts.get(section + 1)).intValue() <= position) {
			section++;
		}
		return section;
	}

	/**
	 * 0 with no rows, 2 when the row is the last of its section (the next header pushes this one
	 * up), else 1.
	 */
	public final int getPinnedState(int position) {
		if (position < 0 || position >= getCount()) {
			return 0;
		}
		int next = getSectionForPosition(position) + 1;
		if (next < sectionStarts.size() && ((Integer) sectionStarts.get(next)).intValue() == position + 1) {
			return 2;
		}
		return 1;
	}

	public final void configurePinnedHeader(View view, int position, int alpha) {
		TextView header = (TextView) view;
		header.setText((String) sections.get(getSectionForPosition(position)));
		header.setTextColor(activity.highlightColor);
		header.setAlpha(alpha / 255f);
	}

	public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (view instanceof PinnedHeaderListView) {
			((PinnedHeaderListView) view).updateHeader(firstVisibleItem);
		}
	}

	/**
	 * Photos wait while the list flings.
	 */
	public final void onScrollStateChanged(AbsListView view, int scrollState) {
		if (scrollState == SCROLL_STATE_FLING) {
			photoLoader.pause();
		} else {
			photoLoader.resume();
		}
	}
}
