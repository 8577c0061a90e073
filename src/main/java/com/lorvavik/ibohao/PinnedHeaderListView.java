/*
 * ListView that draws a single header view over its rows, with the state for each first visible
 * position taken from a PinnedHeaderAdapter. setAdapter casts the adapter, so any adapter must
 * implement that interface. The header is measured with the list's specs in onMeasure, placed and
 * updated in onLayout, and drawn after the rows in dispatchDraw while headerVisible is set.
 * updateHeader is public, so it can also be driven with a new first visible position from outside.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class PinnedHeaderListView extends ListView {
    private PinnedHeaderAdapter adapter;
    private View headerView;
    private int headerWidth;
    private int headerHeight;
    private boolean headerVisible;

    public final void setHeaderView(View view) {
        headerView = view;
        if(headerView != null)
            setFadingEdgeLength(0);
        requestLayout();
    }

    public final void setAdapter(ListAdapter listAdapter) {
        super.setAdapter(listAdapter);
        adapter = (PinnedHeaderAdapter)listAdapter;
    }

    protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if(headerView != null) {
            // Uses the list's own measure specs; the measured size is cached for later layout
            // calls.
            measureChild(headerView, widthMeasureSpec, heightMeasureSpec);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if(headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            updateHeader(getFirstVisiblePosition());
        }
    }

    public final void updateHeader(int position) {
        if(headerView != null) {
        	// 0: hidden, 1: pinned at the top, 2: pushed up and faded by the first visible child
        	switch(adapter.getPinnedState(position)) {
        	case 0:
        		// The header keeps its layout and is only skipped when drawing.
        		headerVisible = false;
        		break;
        	case 1:
        		adapter.configurePinnedHeader(headerView, position, 255);
        		// The header is laid out again only when its top has moved.
        		if(headerView.getTop() != 0)
        			headerView.layout(0, 0, headerWidth, headerHeight);
        		headerVisible = true;
        		break;
        	case 2:
        		// Needs at least one visible child. Example: header height 40 and child bottom 30
        		// give offset -10 and alpha 30*255/40 = 191; a bottom of 40 or more keeps offset 0
        		// and alpha 255.
        		int childBottom = getChildAt(0).getBottom();
        		int height = headerView.getHeight();
        		int offset = 0;
        		int alpha = 255;
        		if(childBottom < height) {
        			offset = childBottom - height;
        			alpha = (height + offset) * 255/ height;
        		}
        		adapter.configurePinnedHeader(headerView, position, alpha);
        		if(headerView.getTop() != offset)
        			headerView.layout(0, offset, headerWidth, headerHeight + offset);
        		headerVisible = true;
        		break;
        	}
        }
    }

    protected final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if(headerVisible) {
            // Drawn after the children, so it covers the top rows.
            drawChild(canvas, headerView, getDrawingTime());
        }
    }

    protected PinnedHeaderListView(Context context) {
		super(context);
	}

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
