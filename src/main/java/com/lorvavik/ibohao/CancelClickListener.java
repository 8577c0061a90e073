/*
 * Click listener on the SetPrimaryDialog cancel button; it cancels the owner's dialog.
 */
package com.lorvavik.ibohao;

import android.view.View;

final class CancelClickListener
implements android.view.View.OnClickListener {
    final SetPrimaryDialog owner;

    CancelClickListener(SetPrimaryDialog owner) {
        this.owner = owner;
    }

    public final void onClick(View view) {
        owner.dialog.cancel();
    }
}
