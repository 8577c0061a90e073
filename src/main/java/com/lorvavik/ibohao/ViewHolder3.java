/*
 * Holds one contact row's views, its bound PinyinEntry and its contact URI; kept as the row's tag
 * and read back on reuse and scroll.
 */
package com.lorvavik.ibohao;

import android.net.Uri;
import android.widget.QuickContactBadge;
import android.widget.TextView;
import com.lorvavik.contacts.PinyinEntry;

final class ViewHolder3 {

	public PinyinEntry contact;
	public Uri contactUri;
	public QuickContactBadge photoBadge;
	public TextView titleView;
	public TextView subtitleView;
	public TextView detailView;
	public TextView sectionView;
		
}
