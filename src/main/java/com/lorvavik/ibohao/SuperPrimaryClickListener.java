/*
 * Handles a tap on a row's icon in the set-primary dialog. It passes the number to
 * ContactActions.handleNumberIconClick, dismisses the dialog, and then applies the super-primary
 * write if the checkbox is ticked.
 */
package com.lorvavik.ibohao;

import android.view.View;

import com.lorvavik.contacts.PhoneEntry;

final class SuperPrimaryClickListener implements android.view.View.OnClickListener {
    final ContactsAdapter adapter;
    private final PhoneEntry item;

    SuperPrimaryClickListener(ContactsAdapter adapter, PhoneEntry item) {
        this.adapter = adapter;
        this.item = item;
    }

    public final void onClick(View view) {
        ContactActions.handleNumberIconClick(adapter.context, item.number);
        adapter.owner.dialog.dismiss();
        adapter.owner.updateSuperPrimary(item);
    }

}
