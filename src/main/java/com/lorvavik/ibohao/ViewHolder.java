/*
 * Holds a row's child views, found once by CallLogAdapter and kept as the row's tag; a field is
 * null when the layout lacks that view.
 */
package com.lorvavik.ibohao;

import android.view.View;
import android.widget.ImageView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

public final class ViewHolder {
	TextView nameView;
	TextView numberView;
	TextView dateView;
	ImageView typeIcon;
	View rowView;
	QuickContactBadge photoBadge;
	TextView countView;

}
