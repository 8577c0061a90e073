/*
 * Sets a ListView's height to the sum of all its rows plus the dividers between them, so every row
 * fits without scrolling.
 */
package com.lorvavik.ibohao;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class ListViewHeightUtil {
    public static void setListViewHeightToContent(ListView listView) {
        ListAdapter listAdapter = listView.getAdapter();
        // With no adapter, the height is left unchanged.
        if(listAdapter != null)
        {
            int count = listAdapter.getCount();
            int height = 0;
            for (int position = 0; position < count; position++)
            {
                View view = listAdapter.getView(position, null, listView);
                // Zero specs are UNSPECIFIED, so each row reports its natural height.
                view.measure(0, 0);
                height += view.getMeasuredHeight();
            }

            ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
            // For example, 3 rows of 40 px with 2 px dividers give 120 + 2*2 = 124; an empty list
            // gets 0.
            layoutParams.height = height + listView.getDividerHeight() * Math.max(count - 1, 0);
            listView.setLayoutParams(layoutParams);
        }
    }
}
