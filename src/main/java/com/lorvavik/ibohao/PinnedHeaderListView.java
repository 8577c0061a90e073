package com.lorvavik.ibohao;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Draws a header view over the top rows; the adapter decides whether it shows and how far it is
 * pushed.
 */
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

    public final void setAdapter(ListAdapter listadapter) {
        super.setAdapter(listadapter);
        // The cast throws unless the adapter also implements PinnedHeaderAdapter.
        adapter = (PinnedHeaderAdapter)listadapter;
    }

    protected final void onMeasure(int i, int j) {
        super.onMeasure(i, j);
        if(headerView != null) {
            // The header is not a child, so it is measured with the list's specs and laid out by
            // hand.
            measureChild(headerView, i, j);
            headerWidth = headerView.getMeasuredWidth();
            headerHeight = headerView.getMeasuredHeight();
        }
    }

    protected final void onLayout(boolean flag, int i, int j, int k, int l) {
        super.onLayout(flag, i, j, k, l);
        if(headerView != null) {
            headerView.layout(0, 0, headerWidth, headerHeight);
            int i1 = getFirstVisiblePosition();
            updateHeader(i1);
        }
    }

    public final void updateHeader(int i) {
        if(headerView != null) {
        	// 0: hidden, 1: pinned at the top, 2: pushed up and faded by the first visible child
        	int j = adapter.getPinnedState(i);
        	switch(j) {
        	case 0:
        		headerVisible = false;
        		break;
        	case 1:
        		adapter.configurePinnedHeader(headerView, i, 255);
        		if(headerView.getTop() != 0)
        			headerView.layout(0, 0, headerWidth, headerHeight);
        		headerVisible = true;
        		break;
        	case 2:
        		// State 2 needs at least one visible child, since getChildAt(0) is null on an
        		// empty list.
        		int l = getChildAt(0).getBottom();
        		int i1 = headerView.getHeight();
        		int j1 = 0;
        		int k1 = 255;
        		// Header 40 tall, first child bottom 30: offset -10, alpha 30 * 255 / 40 = 191; at
        		// bottom 40 or more it stays at 0 and opaque.
        		if(l < i1) {
        			j1 = l - i1;
        			k1 = (i1 + j1) * 255/ i1;
        		}
        		adapter.configurePinnedHeader(headerView, i, k1);
        		if(headerView.getTop() != j1)
        			headerView.layout(0, j1, headerWidth, headerHeight + j1);
        		headerVisible = true;
        		break;
        	}
        }
    }

    /**
     * Drawn after the children so the header paints over them.
     */
    protected final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if(headerVisible) {
            long l = getDrawingTime();
            drawChild(canvas, headerView, l);
        }
    }

    protected PinnedHeaderListView(Context context) {
		super(context);
	}

    public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
