/*
 * List row view that caches its child views once inflation finishes and hands them to the list's
 * adapter. The photo button keeps the row position in its tag, which
 * IbohaoContactsActivity.onClick reads to pick the cursor row to call.
 */
package com.lorvavik.ibohao;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.QuickContactBadge;
import android.widget.TextView;

public class ContactListItemView extends LinearLayout {

    private TextView nameView;
    private TextView phoneView;
    private QuickContactBadge quickBadge;
    private ImageView photoView;
    private TextView labelView;

    public ContactListItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactListItemView(Context context) {
        super(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children can be found by id only after inflation, so every field is null until this
        // runs.
        quickBadge = (QuickContactBadge) findViewById(R.id.badge);
        photoView = (ImageView) findViewById(R.id.cbutton);
        nameView = (TextView) findViewById(R.id.cname);
        phoneView = (TextView) findViewById(R.id.cphone);
        labelView = (TextView) findViewById(R.id.label);
    }

    /**
     * Null or empty text hides the label with GONE, so it takes no space in the row.
     */
    public void setLabel(String text) {
        if (!TextUtils.isEmpty(text)) {
            labelView.setText(text);
            labelView.setVisibility(View.VISIBLE);
        } else if (labelView != null) {
            labelView.setVisibility(View.GONE);
        }
    }

    public QuickContactBadge getQuickBadge() {
        return quickBadge;
    }

    public TextView getNameView() {
        return nameView;
    }

    public TextView getPhoneView() {
        return phoneView;
    }

    /**
     * The position is stored as an Integer tag, and the click handler casts it back to read the
     * row.
     */
    public void showPhoto(int position) {
        photoView.setTag(position);
        photoView.setVisibility(View.VISIBLE);
    }

    public void hidePhoto() {
        if (photoView != null) {
            photoView.setVisibility(View.GONE);
        }
    }
}
