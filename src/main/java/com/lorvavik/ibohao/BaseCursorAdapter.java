package com.lorvavik.ibohao;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Shows the rows of a cursor, some of them grouped. A group shows as its head, the group's first
 * row with the group's size; an expanded group also shows its other rows as children below the
 * head. A row of no group shows as a header row. Subclasses find the groups in groupRows.
 */
abstract class BaseCursorAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_GROUP = 1;
	private static final int TYPE_CHILD = 2;

	private final Context context;
	private Cursor cursor;
	private final ContentObserver changeObserver;
	/**
	 * Group sizes keyed by the cursor row that starts the group.
	 */
	private final SparseIntArray groups = new SparseIntArray();
	/**
	 * Expanded groups, keyed by the cursor row that starts them.
	 */
	private final SparseBooleanArray expanded = new SparseBooleanArray();
	/**
	 * For each list position: its cursor row and its kind.
	 */
	private int[] rows = new int[0];
	private int[] kinds = new int[0];
	private int count;

	BaseCursorAdapter(Context context) {
		this.context = context;
		changeObserver = new ContentObserver(new Handler()) {
			@Override
			public boolean deliverSelfNotifications() {
				return true;
			}

			@Override
			public void onChange(boolean selfChange) {
				onChanged();
			}
		};
	}

	/**
	 * Calls addGroup for each run of rows that forms a group.
	 */
	protected abstract void groupRows(Cursor cursor);

	/**
	 * The cursor's content changed.
	 */
	protected abstract void onChanged();

	protected abstract View newChildView(Context context, ViewGroup parent);

	protected abstract void bindChildView(View view, Cursor cursor);

	protected abstract View newGroupView(Context context, ViewGroup parent);

	protected abstract void bindGroupView(View view, Cursor cursor, int groupSize, boolean expanded);

	protected abstract View newHeaderView(Context context, ViewGroup parent);

	protected abstract void bindHeaderView(View view, Cursor cursor);

	protected final void addGroup(int start, int size) {
		groups.put(start, size);
	}

	/**
	 * Takes the new cursor, closing the old one; null leaves the list empty.
	 */
	final void setCursor(Cursor newCursor) {
		if (newCursor == cursor) {
			return;
		}
		if (cursor != null) {
			cursor.unregisterContentObserver(changeObserver);
			cursor.close();
		}
		cursor = newCursor;
		groups.clear();
		if (cursor != null) {
			cursor.registerContentObserver(changeObserver);
			groupRows(cursor);
		}
		layoutRows();
		notifyDataSetChanged();
	}

	private void layoutRows() {
		int total = cursor == null ? 0 : cursor.getCount();
		rows = new int[total];
		kinds = new int[total];
		count = 0;
		for (int row = 0; row < total; row++) {
			int size = groups.get(row);
			if (size == 0) {
				place(row, TYPE_HEADER);
				continue;
			}
			place(row, TYPE_GROUP);
			if (expanded.get(row)) {
				for (int child = row + 1; child < row + size; child++) {
					place(child, TYPE_CHILD);
				}
			}
			row += size - 1;
		}
	}

	private void place(int row, int kind) {
		rows[count] = row;
		kinds[count] = kind;
		count++;
	}

	final boolean isGroupHead(int position) {
		return kinds[position] == TYPE_GROUP;
	}

	final int groupCount(int position) {
		return groups.get(rows[position]);
	}

	final void toggleGroup(int position) {
		int row = rows[position];
		expanded.put(row, !expanded.get(row));
		layoutRows();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return count;
	}

	/**
	 * The cursor, moved to the row shown at this position.
	 */
	@Override
	public Object getItem(int position) {
		cursor.moveToPosition(rows[position]);
		return cursor;
	}

	@Override
	public long getItemId(int position) {
		cursor.moveToPosition(rows[position]);
		return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
	}

	@Override
	public int getViewTypeCount() {
		return 3;
	}

	@Override
	public int getItemViewType(int position) {
		return kinds[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int row = rows[position];
		cursor.moveToPosition(row);
		View view = convertView;
		switch (kinds[position]) {
		case TYPE_GROUP:
			if (view == null) {
				view = newGroupView(context, parent);
			}
			bindGroupView(view, cursor, groups.get(row), expanded.get(row));
			break;
		case TYPE_CHILD:
			if (view == null) {
				view = newChildView(context, parent);
			}
			bindChildView(view, cursor);
			break;
		default:
			if (view == null) {
				view = newHeaderView(context, parent);
			}
			bindHeaderView(view, cursor);
			break;
		}
		return view;
	}
}
