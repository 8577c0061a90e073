/*
 * Binds contact entries to list rows and reacts to list scrolling. getView fills a recycled row
 * through its ViewHolder3 tag, reading the activity's scrollState, letterCounts, sectionIndexer
 * and photoLoader. onScrollStateChanged writes scrollState back and, when a fling ends, fills the
 * number text that getView left blank. Section lookups are passed on to the activity's
 * sectionIndexer, so row headers and the fast-scroll index use one mapping.
 */
package com.lorvavik.ibohao;

import android.content.ContentUris;
import android.content.Context;
import android.content.res.Resources;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.QuickContactBadge;
import android.widget.SectionIndexer;
import android.widget.TextView;
import com.lorvavik.contacts.PhoneEntry;
import com.lorvavik.contacts.PinyinEntry;

//通讯录联系人列表控件
final class ContactListAdapter extends ArrayAdapter implements AbsListView.OnScrollListener, SectionIndexer {
	
	/**
	 * This adapter and the activity share the scroll state, section counts, section indexer and
	 * photo loader: the adapter reads them from the activity and writes them back to it.
	 */
	final IbohaoActivity activity;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Prefix and suffix wrapped around the candidate count when a contact has more than one
     * number. Both are read once from string resources in the constructor.
     */
    private String countPrefix;
    private String countSuffix;
    
    
	public ContactListAdapter(IbohaoActivity activity, Context context) {
		super(context, R.layout.fast_scroller_item);
		this.activity = activity;
		this.context = context;
		inflater = (LayoutInflater) this.context.getSystemService(	Context.LAYOUT_INFLATER_SERVICE);  
		Resources resources = activity.getResources();		
		try{ countPrefix = resources.getString(R.string.countPrefix);
			 countSuffix = resources.getString(R.string.countSuffix); }catch (Exception e) { }
	}
	
	//绘制列表展示内容
	@Override
    public final View getView(final int position, View convertView, final ViewGroup parent) {
        PinyinEntry entry = (PinyinEntry) getItem(position);
        ViewHolder3 holder;
        // A new row is inflated only when no recycled view is offered. Its child views are looked
        // up once and kept in the holder tag, so reused rows skip findViewById.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.fast_scroller_item, parent, false);
            holder = new ViewHolder3();
            holder.titleView = (TextView) convertView.findViewById(R.id.title);
            holder.detailView = (TextView) convertView.findViewById(R.id.labelView);
            holder.subtitleView = (TextView) convertView.findViewById(R.id.numbers);
            holder.photoBadge = (QuickContactBadge) convertView.findViewById(R.id.photo);
            holder.sectionView = (TextView) convertView.findViewById(R.id.section);
            convertView.setTag(holder);
            // The activity is the click listener for every call button, and the row's holder is
            // stored as the button's tag.
            final View callButton = convertView.findViewById(R.id.call_button);
            callButton.setOnClickListener(activity);
            callButton.setTag(holder);
        } else {
            holder = (ViewHolder3) convertView.getTag();
        }      
        
        final TextView sectionView = holder.sectionView;
        int section = getSectionForPosition(position);
        // This is true only on the first row of a section. When sectionIndexer is null, both
        // lookups give -1, which no position matches, so no header is shown.
        if (getPositionForSection(section) == position) {
            String title = null;
            // A section header appears only on the first row of its section. Empty sections are
            // skipped, so the header shows the next section that has entries. Once the index
            // reaches the length of letterCounts, the title is taken without checking a count.
            int sectionCount = activity.letterCounts.length;
            // skip sections without entries
            do {
                if (section >= sectionCount || activity.letterCounts[section] != 0) {
                    title = (String) activity.sectionIndexer.getSections()[section];
                    break;
                }
                section++;
            } while (true);
            setTextOrHide(sectionView, title);
        } else {
            setTextOrHide(sectionView, null);
        }
        
        holder.titleView.setText(entry.text);
        holder.contact = entry;
        
        // During a fling, the number and label text is left blank. The contact
        // id is stored in the subtitle tag so onScrollStateChanged can fill the row once the fling
        // ends.
        if (activity.scrollState != SCROLL_STATE_FLING) {
			PhoneEntry phoneEntry = entry.getCandidate(0);
			// Example: three candidates give countPrefix + "3" + countSuffix. One candidate
			// labelled "Work" gives its number followed by " (Work)". Without a label, only the
			// number is shown.
			if (entry.getCandidateCount() > 1) {
				String count = String.valueOf(entry.getCandidateCount());
				holder.subtitleView.setText(countPrefix + count + countSuffix);
			} else if (!TextUtils.isEmpty(phoneEntry.label)) {
				holder.subtitleView.setText(phoneEntry.number + " ("+ phoneEntry.label + ")");
			} else {
				holder.subtitleView.setText(phoneEntry.number);
			}
			IbohaoActivity.highlightMatch(activity, holder);
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
			// Clearing the tag marks the row as filled, so onScrollStateChanged skips it.
			holder.subtitleView.setTag(null); 
		} else {
			holder.subtitleView.setTag(Long.valueOf(entry.contactId));
			holder.subtitleView.setText("");
			holder.detailView.setText("");
			IbohaoActivity.highlightMatch(activity, holder);
			holder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		}

		// The URI is rebuilt on each bind, so a recycled holder does not keep another contact's
		// URI.
		holder.contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, entry.contactId);
		if (IbohaoActivity.showContactPictures) {
			holder.photoBadge.setVisibility(View.VISIBLE);
			// The photoId is always kept as the badge tag. The contact URI and photo load happen
			// only for positive contact ids.
			holder.photoBadge.setTag(Long.valueOf(entry.photoId));
			if (entry.contactId > 0) {
				holder.photoBadge.assignContactUri(holder.contactUri);
				activity.photoLoader.loadPhoto(holder.photoBadge, entry.photoId);
			}
		} else {
			holder.photoBadge.setVisibility(View.GONE);
		}
		return convertView;
    }

	@Override
	public final void onScroll(final AbsListView absListView, final int firstVisibleItem,
			               final int visibleItemCount, final int totalItemCount) {
	}

	@Override
	public final void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
		activity.scrollState = scrollState;
		// A fling hides the dialpad and pauses photo loading. Any other state resumes loading and
		// fills the visible rows that were left blank during the fling.
		if (scrollState == SCROLL_STATE_FLING) {			//手指不拖拽,滚动    
			activity.setDialpadVisible(false);
			activity.photoLoader.pause();
		} else {
			activity.photoLoader.resume(); 
			int childCount = absListView.getChildCount();
			for (int child = 0; child < childCount; child++) {
				final ViewHolder3 viewHolder = (ViewHolder3) absListView.getChildAt(child).getTag();
				// A null subtitle tag means the row was filled already.
				if (viewHolder != null && viewHolder.subtitleView.getTag() != null) {
					final long contactId = ((Long) viewHolder.subtitleView
						    		     .getTag()).longValue();
					// The stored id must match the holder's current contact. Otherwise the row was
					// rebound to another entry after the tag was set, and it is skipped.
					if (viewHolder.contact.contactId == contactId) {
						final PhoneEntry phoneEntry = viewHolder.contact.getCandidate(0);
						if (viewHolder.contact.getCandidateCount() > 1) {
							String count = String.valueOf(viewHolder.contact.getCandidateCount());
							viewHolder.subtitleView.setText(countPrefix + count + countSuffix);
						} else if (!TextUtils.isEmpty(phoneEntry.label)) {
							viewHolder.subtitleView.setText(phoneEntry.number + " ("+ phoneEntry.label + ")");
						} else {
							viewHolder.subtitleView.setText(phoneEntry.number);
						}
						viewHolder.titleView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
						IbohaoActivity.highlightMatch(activity, viewHolder);
						viewHolder.subtitleView.setTag(null);
					}
				}
			}
		}		
	}

    /**
     * Empty or null text hides the view instead of leaving a blank line.
     */
    private static void setTextOrHide(final TextView textView, final String text) {
        if(!TextUtils.isEmpty(text)) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        } else if(textView != null) {
        	textView.setVisibility(View.GONE);
        }
    }
	
	@Override     //索引位置
	public final int getPositionForSection(final int section) {
		return activity.sectionIndexer == null ? -1 : activity.sectionIndexer.getPositionForSection(section);  
	}
	
	@Override    //行所在的索引
	public final int getSectionForPosition(final int position) {
		return activity.sectionIndexer == null ? -1 : activity.sectionIndexer.getSectionForPosition(position);
	}
	
	@Override   //所有索引
	public final Object[] getSections() {
		// Without an indexer, one blank section is returned in place of an empty array.
		return activity.sectionIndexer == null ? new String[] { " " }: activity.sectionIndexer.getSections();
	}

}
