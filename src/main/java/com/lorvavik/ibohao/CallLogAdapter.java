/*
 * Backs the call-log list: it groups consecutive calls to the same number, binds each row from the
 * call-log cursor, and fills in contact names, photos and number labels resolved off the UI
 * thread. Binding looks each number up in contactCache, and a missing or stale entry goes on
 * pendingQueue, which a low-priority worker thread drains through resolveContact. The worker
 * writes results into contactCache and, when the cached name or type differs, into the call log
 * itself. After each batch it sends message 1 to RefreshHandler, whose notifyDataSetChanged makes
 * rows rebind. The worker is first started by message 2, sent one second after the first pre-draw
 * that follows the first bind.
 */
package com.lorvavik.ibohao;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabaseCorruptException;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.lorvavik.contacts.ContactCache;
import com.lorvavik.contacts.PhoneEntry;
import com.lorvavik.contacts.PinyinEntry;
import com.lorvavik.location.PhoneLocation;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implements Runnable so the adapter itself is the body of the worker thread.
 */
final class CallLogAdapter extends BaseCursorAdapter implements View.OnClickListener,
		ViewTreeObserver.OnPreDrawListener, AbsListView.OnScrollListener,
		Runnable {
	final IbohaoActivity activity;
	/**
	 * False keeps the worker looping and true ends it. It is volatile because the UI thread sets it
	 * while the worker thread reads it.
	 */
	private volatile boolean stopped;
	/**
	 * Set on the first bind and cleared by the next onPreDraw, so only that one pre-draw schedules
	 * the worker start.
	 */
	private boolean preDrawPending;
	private Thread worker;
	/**
	 * While true, isEmpty reports false whatever the cursor holds; for example, a cursor with zero
	 * rows still counts as not empty.
	 */
	private boolean visible;
	/**
	 * Maps contact id to PinyinEntry; resolveContact reads it to find the label of a contact's
	 * number.
	 */
	HashMap contactsById;
	/**
	 * Scratch buffers for the number comparison in groupRows, whose roles swap as groups change.
	 */
	private CharArrayBuffer bufferA;
	private CharArrayBuffer bufferB;
	private Handler handler;
	/**
	 * Maps a call-log number string to its ContactInfo; the UI thread and the worker both use it,
	 * so every access synchronizes on the map itself.
	 */
	HashMap contactCache;
	/**
	 * ContactLookup requests from bindRow waiting for the worker; its monitor guards the list and
	 * also carries wait and notifyAll between the two threads.
	 */
	private final LinkedList pendingQueue;
	/**
	 * Stays null until the first bind registers this adapter, which keeps the pre-draw listener
	 * from being added more than once.
	 */
	ViewTreeObserver.OnPreDrawListener preDrawListener;

	public CallLogAdapter(IbohaoActivity activity) {
		super(activity);
		visible = true;
		contactsById = ContactCache.getInstance().getContactsById();
		bufferA = new CharArrayBuffer(128);
		bufferB = new CharArrayBuffer(128);
		handler = new RefreshHandler(this);
		contactCache = new HashMap();
		pendingQueue = new LinkedList();
		preDrawListener = null;
		this.activity = activity;

	}

	@Override
	public final void onClick(final View view) {
		// The tag is the row's number, set by bindRow on the row view; an empty or null tag does
		// nothing.
		String number = (String) view.getTag();
		if (!TextUtils.isEmpty(number)) {
			IntentHelper.prepare(activity, activity.getIntent());
			ContactActions.dial(activity, number);
		}
	}

	@Override
	public final boolean onPreDraw() {
		if (preDrawPending) {
			// RefreshHandler turns message 2 into startWorker, so the worker starts about 1000 ms
			// after the first frame.
			handler.sendEmptyMessageDelayed(2, 1000L);
			preDrawPending = false;
		}
		return true;
	}

	@Override
	protected final void onChanged() {
		// A data change is handled by asking the activity to load the call log again.
		activity.loadCallLog();
	}

	final void setVisible(final boolean visible) {
		this.visible = visible;
	}

	@Override
	public final boolean isEmpty() {
		return visible ? false : super.isEmpty();
	}

	public final ContactInfo getContact(final String key) {
		synchronized (contactCache) {
			return (ContactInfo) contactCache.get(key);
		}
	}

	public final void startWorker() {
		// The flag must be reset before start, or a worker started after stopWorker would exit at
		// once.
		stopped = false;
		worker = new Thread(this);
		worker.setPriority(Thread.MIN_PRIORITY);
		worker.start();
	}

	public final void stopWorker() {
		// The interrupt wakes the worker out of pendingQueue.wait, so it sees the flag at once
		// instead of after up to one second.
		stopped = true;
		if (worker != null)
			worker.interrupt();
	}

	public final void clearCache() {
		synchronized (contactCache) {
			contactCache.clear();
		}
	}

	/**
	 * Only numbers with no cache entry or a pending one are queried. The method always returns
	 * true. Cursor indices follow the order of CONTACT_PROJECTION.
	 */
	private boolean resolveContact(final ContactLookup info) {
		final ContactInfo cachedInfo = getContact(info.key);
		if (cachedInfo == null || cachedInfo.pending) {
			final ContactInfo contactInfo = new ContactInfo();
			// Looks the number up through the contacts phone-lookup filter; the number is
			// URI-encoded because it becomes a path segment.
			Cursor cursor = activity.getContentResolver().query(
					Uri.withAppendedPath(
							ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
							Uri.encode(info.key)),
					IbohaoActivity.CONTACT_PROJECTION, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					// Column 3 of the projection is not read here.
					contactInfo.contactId = cursor.getLong(0);
					contactInfo.name = cursor
							.getString(1);
					contactInfo.numberType = cursor.getInt(2);
					contactInfo.number = cursor
							.getString(4);
					contactInfo.photoId = cursor
							.getLong(5);
					contactInfo.pending = false;
					contactInfo.contactUri = ContentUris
							.withAppendedId(
									ContactsContract.Contacts.CONTENT_URI,
									contactInfo.contactId);
				}

					// keep the cached name and number type in the call log in step with the contact,
					// or clear them when no contact has the number
					if (!TextUtils.equals(info.cachedName,
							contactInfo.name)
							|| info.cachedNumberType != contactInfo.numberType) {

						// Written as the call log's cached name and number type on every call row
						// whose number equals the key exactly.
						ContentValues cv = new ContentValues(2);
						cv.put(
								"name",
								contactInfo.name);
						cv.put(
								"numbertype",
								Integer.valueOf(contactInfo.numberType));
						// Storage failures are only logged; the contact is still cached below.
						try {
							activity
									.getContentResolver()
									.update(
											CallLog.Calls.CONTENT_URI,
											cv,
											"number=?",
											new String[] { info.key });
						} catch (SQLiteDiskIOException e) {
							Log.w("ibohao",
									"Exception while updating call info",
									e);
						} catch (SQLiteFullException e) {
							Log.w("ibohao",
									"Exception while updating call info",
									e);
						} catch (SQLiteDatabaseCorruptException e) {
							Log.w("ibohao",
									"Exception while updating call info",
									e);
						}
					}
				cursor.close();
			}
			if (contactInfo.pending) {
				// not a known contact: show where the number is from instead
				contactInfo.numberLabel = PhoneLocation
						.lookupLocation(activity,
								info.key);
				contactInfo.pending = false;
			} else {
				// contactsById is keyed by contact id. The label comes from the first candidate whose
				// number equals the contact's number exactly; with no match it stays null.
				final PinyinEntry entry = (PinyinEntry) contactsById
						.get(contactInfo.contactId);
				if (entry != null) {
					Iterator it = entry.candidates.iterator();
					while (it.hasNext()) {
						PhoneEntry pe = (PhoneEntry) it.next();
						if (pe.number.equals(contactInfo.number)) {
							contactInfo.numberLabel = pe.label;
							break;
						}
					}
				}
			}

			// Replaces the placeholder or stale entry, which bindRow reads on the next refresh.
			synchronized (contactCache) {
				contactCache.put(info.key, contactInfo);
			}
		}
		return true;
	}

	@Override
	public final void run() {
		// resolves queued numbers one by one and asks for a refresh once the queue runs dry
		boolean dirty = false;
		// Checked once per pass, so a stop takes effect only after the current resolveContact
		// returns.
		while (!stopped) {
			ContactLookup entry = null;
			synchronized (pendingQueue) {
				if (!pendingQueue.isEmpty()) {
					entry = (ContactLookup) pendingQueue.removeFirst();
				} else {
					// One refresh per batch: dirty is set after each resolved entry and cleared
					// when the refresh is sent on finding the queue empty.
					if (dirty) {
						handler.sendEmptyMessage(1);
						dirty = false;
					}
					try {
						// Waits at most one second for the notifyAll from bindRow; the lock is
						// released while waiting.
						pendingQueue.wait(1000L);
					} catch (InterruptedException ex) {
						// woken up to check whether the worker was stopped
					}
				}
			}
			if (entry != null) {
				// Runs outside the queue lock so bindRow can keep queueing while the provider
				// query runs.
				resolveContact(entry);
				dirty = true;
			}
		}
	}

	@Override
	protected final void groupRows(final Cursor cursor) {
		// consecutive calls with the same number form a group; a missed call closes its group
		final int length = cursor.getCount();
		if (length == 0)
			return;
		// count is the size of the current group, bufferA holds the number of its first row and
		// type holds the type of that row.
		int count = 1;
		CharArrayBuffer bufferA = this.bufferA;
		CharArrayBuffer bufferB = this.bufferB;
		cursor.moveToFirst();
		cursor.copyStringToBuffer(1, bufferA);
		int type = cursor.getInt(4);
		for (int i = 1; i < length; i++) {
			cursor.moveToNext();
			cursor.copyStringToBuffer(1, bufferB);
			// PhoneNumberUtils.compare lets two numbers match despite differences in formatting.
			boolean match = PhoneNumberUtils.compare(new String(bufferB.data,
					0, bufferB.sizeCopied), new String(bufferA.data, 0,
					bufferA.sizeCopied));
			// A row after a missed head starts a new group and is treated as non-missed,
			// even if it is missed itself, so later equal rows can join it.
			if (match && type != CallLog.Calls.MISSED_TYPE) {
				count++;
			} else {
				// Example with rows A missed, A, A, B: row 1 only swaps buffers and clears type,
				// row 2 makes count 2, and row 3 calls addGroup(3 - 2, 2), grouping rows 1 and 2.
				if (count > 1)
					addGroup(i - count, count);
				count = 1;
				if (match && type == CallLog.Calls.MISSED_TYPE) {
					type = 0;
					final CharArrayBuffer temp = bufferA;
					bufferA = bufferB;
					bufferB = temp;
				} else {
					type = cursor.getInt(4);
					final CharArrayBuffer temp = bufferA;
					bufferA = bufferB;
					bufferB = temp;
				}
			}
		}
		// Flushes the trailing group; for example rows A, B, B, with neither B missed, give
		// addGroup(1, 2).
		if (count > 1)
			addGroup(length - count, count);
	}

	@Override
	protected final View newChildView(final Context context,
			final ViewGroup viewGroup) {
		// Child rows use calllog_row; group and header rows inflate their own layouts but share
		// ViewHolder and bindRow.
		final View calllogRowView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calllog_row,
				viewGroup, false);
		initViewHolder(calllogRowView);
		return calllogRowView;
	}

	@Override
	protected final void bindChildView(final View view,
			final Cursor cursor) {
		bindRow(view, cursor);
	}

	@Override
	protected final View newGroupView(final Context context,
			final ViewGroup viewGroup) {
		final View groupRowView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.calllog_mini_row, viewGroup, false);
		initViewHolder(groupRowView);
		return groupRowView;
	}

	@Override
	protected final void bindHeaderView(final View view,
			final Cursor cursor) {
		bindRow(view, cursor);
	}

	@Override
	protected final View newHeaderView(final Context context,
			final ViewGroup viewGroup) {
		final View headerRowView = ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.calllog_header_row,
				viewGroup, false);
		initViewHolder(headerRowView);
		return headerRowView;
	}

	@Override
	protected final void bindGroupView(final View view, final Cursor cursor,
			final int groupSize, final boolean expanded) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		// A group of three rows shows "(3)" before the shared row binding runs.
		viewHolder.countView.setText("(" + groupSize + ")");
		bindRow(view, cursor);
		if (expanded)
			view.setBackgroundResource(R.drawable.list_focused_holo);
		else
			view.setBackgroundResource(R.drawable.list_selected_holo);
		// Padding is reset after the background is set, because a background drawable can bring
		// its own padding.
		view.setPadding(0, 0, 0, 0);
	}

	/**
	 * Views missing from a layout are stored as null, which is why bindRow checks numberView,
	 * typeIcon and photoBadge.
	 */
	private static void initViewHolder(final View view) {
		final ViewHolder viewHolder = new ViewHolder();
		viewHolder.nameView = ((TextView) view.findViewById(R.id.line1));
		viewHolder.numberView = ((TextView) view.findViewById(R.id.line2));
		viewHolder.dateView = ((TextView) view.findViewById(R.id.date));
		viewHolder.typeIcon = ((ImageView) view.findViewById(R.id.type_icon));
		viewHolder.rowView = view.findViewById(R.id.call_row);
		viewHolder.photoBadge = ((QuickContactBadge) view
				.findViewById(R.id.photo_badge));
		viewHolder.countView = ((TextView) view.findViewById(R.id.count_text));
		view.setTag(viewHolder);
	}

	private void bindRow(final View view, final Cursor cursor) {
		final ViewHolder viewHolder = (ViewHolder) view.getTag();
		// Cursor columns read here are 1 number, 5 cached name, 6 cached number type and 7 label;
		// 2 and 4 are read further down for date and call type.
		String num = cursor.getString(1);
		final String name = cursor.getString(5);
		final int type = cursor.getInt(6);
		final String label = cursor.getString(7);
		viewHolder.rowView.setTag(num);
		ContactInfo info = getContact(num);

		if (info != null) {
			if (!info.pending) {
				// A resolved entry is stale when the call log's cached name or number type no
				// longer matches it.
				boolean availableInfo = TextUtils.equals(info.name, name)
						&& info.numberType == type;
				if (!availableInfo) {
					// Marked pending, so the worker looks the number up again and rebinding does
					// not queue it twice.
					info.pending = true;
					final int position = cursor.getPosition();
					final ContactLookup entry = new ContactLookup();
					entry.key = num;
					entry.position = position;
					entry.cachedName = name;
					entry.cachedNumberType = type;
					entry.label = label;
					synchronized (pendingQueue) {
						pendingQueue.add(entry);
						pendingQueue.notifyAll();
					}
				}
			}
		} else {
			// The placeholder is cached before queueing, so later binds of the same number take
			// the branch above instead of this one.
			info = new ContactInfo();
			synchronized (contactCache) {
				contactCache.put(num, info);
			}
			final int position = cursor.getPosition();
			final ContactLookup entry = new ContactLookup();
			entry.key = num;
			entry.position = position;
			entry.cachedName = name;
			entry.cachedNumberType = type;
			entry.label = label;
			synchronized (pendingQueue) {
				pendingQueue.add(entry);
				pendingQueue.notifyAll();
			}
		}
		// The resolved name wins; the call log's cached name is used only when nothing was
		// resolved.
		String newName = info.name;
		if (TextUtils.isEmpty(newName) && (!TextUtils.isEmpty(name)))
			newName = name;
		// Recycled rows may have been hidden by the "-1" branch, so visibility is reset on every
		// bind.
		viewHolder.rowView.setVisibility(View.VISIBLE);
		if (viewHolder.numberView != null) {
			if (!TextUtils.isEmpty(newName)) {
				viewHolder.nameView.setText(newName);
				viewHolder.numberView.setVisibility(View.VISIBLE);
				if (!TextUtils.isEmpty(info.numberLabel)) {
					viewHolder.numberView.setText(num + " (" + info.numberLabel + ")");
				} else {
					viewHolder.numberView.setText(num);
				}
			} else {
				if (num.equals("-1")) {
					num = activity.getString(R.string.unknown);
					viewHolder.rowView.setVisibility(View.INVISIBLE);
					viewHolder.numberView.setVisibility(View.GONE);
				} else {
					viewHolder.numberView.setVisibility(View.VISIBLE);
					// With no name, the number goes on the name line and the label alone, such as
					// a location, on the number line.
					if (!TextUtils.isEmpty(info.numberLabel)) {
						viewHolder.numberView.setText("(" + info.numberLabel + ")");
					} else {
						viewHolder.numberView.setText("");
					}
				}
				viewHolder.nameView.setText(num);
			}
		} else if (!TextUtils.isEmpty(newName)) {
			viewHolder.nameView.setText(newName);
		} else {
			viewHolder.nameView.setText(num);
		}
		if (viewHolder.photoBadge != null) {
			if (IbohaoActivity.showContactPictures) {
				// With pictures on, a tap on the row dials its number through onClick.
				viewHolder.rowView.setOnClickListener(this);
				viewHolder.photoBadge.setVisibility(View.VISIBLE);
				viewHolder.photoBadge.setTag(Long.valueOf(info.photoId));
				// A positive id means the lookup found a contact; otherwise the badge falls back
				// to the phone number, with one icon while the lookup is still pending and another
				// once it ended without a match.
				if (info.contactId > 0L) {
					viewHolder.photoBadge.assignContactUri(info.contactUri);
					activity.photoLoader.loadPhoto(
							viewHolder.photoBadge,
							info.photoId);
				} else {
					viewHolder.photoBadge.assignContactFromPhone(num,
							true);
					if (!info.pending) {
						viewHolder.photoBadge
								.setImageResource(R.drawable.ic_contact_holo_dark);
					} else {
						viewHolder.photoBadge
								.setImageResource(R.drawable.ic_emerg_holo_dark);
					}
				}
			} else {
				viewHolder.photoBadge.setVisibility(View.GONE);
			}
		}

		long date = cursor.getLong(2);//calllog_date
		String dateInfo = IbohaoActivity.formatCallTime(activity, date);
	
		viewHolder.dateView.setText(dateInfo);

		
		if(viewHolder.typeIcon != null)
		{
			// The icon is drawn to the right of the name.
			switch (cursor.getInt(4)) {//calllog_type
			case CallLog.Calls.INCOMING_TYPE:
				viewHolder.nameView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.call_in, 0);
				viewHolder.nameView.setCompoundDrawablePadding(5);
				break;
			case CallLog.Calls.OUTGOING_TYPE:
				viewHolder.nameView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.call_out, 0);
				viewHolder.nameView.setCompoundDrawablePadding(5);
				break;
			case CallLog.Calls.MISSED_TYPE:
				viewHolder.nameView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0,
								R.drawable.call_miss, 0);
				viewHolder.nameView.setCompoundDrawablePadding(5);
				break;
			default:
				viewHolder.nameView
						.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				break;
			}
		}
		// Registers for pre-draw on the first bind only, so the worker starts after the list is
		// first drawn.
		if (preDrawListener == null) {
			preDrawPending = true;
			preDrawListener = this;
			view.getViewTreeObserver().addOnPreDrawListener(this);
		}
	}

	@Override
	public final void onScroll(final AbsListView view, final int firstVisibleItem,
			final int visibleItemCount, final int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(final AbsListView view, final int scrollState) {
		activity.scrollState = scrollState;
		// Photo loading pauses only while flinging and resumes on any other state; a fling also
		// hides the dialpad.
		if (scrollState == SCROLL_STATE_FLING) {
			activity.photoLoader.pause();
			activity.setDialpadVisible(false);
		} else {
			activity.photoLoader.resume();
		}

	}

}
