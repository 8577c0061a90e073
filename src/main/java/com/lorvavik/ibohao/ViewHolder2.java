/*
 * Plain holder for a title TextView, an icon Drawable and a ColorStateList tint.
 */
package com.lorvavik.ibohao;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

final class ViewHolder2 {
    public TextView titleView;
    public Drawable icon;
    public ColorStateList tintList;
}
