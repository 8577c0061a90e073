/*
 * Forwards each change notification for the observed content to the given handler as a message
 * with what set to 6. deliverSelfNotifications returns true, so changes this process makes are
 * forwarded too.
 */
package com.lorvavik.observer;

import android.database.ContentObserver;
import android.os.Handler;
import android.os.Message;

public final class ContactsObserver extends ContentObserver {
    private Handler handler;

    public ContactsObserver(Handler handler) {
        super(handler);
        this.handler = handler;
    }

    @Override
    public void onChange(boolean selfChange) {
        Message message = new Message();
        message.what = 6;
        handler.sendMessage(message);
    }

    @Override
    public boolean deliverSelfNotifications() {
        return true;
    }

}
